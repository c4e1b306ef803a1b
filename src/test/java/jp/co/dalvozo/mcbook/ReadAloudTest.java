package jp.co.dalvozo.mcbook;

import static jp.co.dalvozo.mcbook.Playback.click;
import static jp.co.dalvozo.mcbook.Playback.highlighted;
import static jp.co.dalvozo.mcbook.Playback.menu;
import static jp.co.dalvozo.mcbook.Playback.sheet;
import static jp.co.dalvozo.mcbook.Playback.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Read-aloud with the speech stand-in: the content has Sound/tts_param.tbl (the EPUB import writes
 * it) and the raw voice data loads, so MainActivity reads through ReadAloudPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
	/** aText.dat: 今 at 2, 明 at 18, the second chapter (page 2) from 38. */
	private static ActivityController<MainActivity> start(String id) throws Exception {
		return start(id, "<p>今日は晴れです。明日は雨でしょう。</p>");
	}

	private static ActivityController<MainActivity> start(String id, String body1) throws Exception {
		return BehindCheck.start(BehindCheck.intent(Playback.write(Playback.epub(body1, "<p>終わりの言葉です。</p>"), id + ".epub"), id, false));
	}

	@Test
	public void readsFromThePageHeadWithPauseResumeAndStop() throws Exception {
		MainActivity activity = start("tts1").get();
		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(5000, () -> highlighted(activity.sheetView) > 0));

		click(activity, R.id.mor_btn_read_aloud_play_pause);
		BehindCheck.settle();
		assertTrue(activity.findViewById(R.id.mor_read_aloud_text_paused).isShown());
		int paused = highlighted(activity.sheetView);
		BehindCheck.settle();
		assertEquals(paused, highlighted(activity.sheetView));

		// Resumed, the highlight runs on and the page follows it into the second chapter.
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertFalse(activity.findViewById(R.id.mor_read_aloud_text_paused).isShown());
		assertTrue(until(15000, () -> sheet(activity).getPageNumber() == 2 && highlighted(activity.sheetView) > 0));

		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_stop);
		// The highlight may also be gone between sentences: the stop ends when the play button is bright again.
		ImageButton play = activity.findViewById(R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(3000, () -> play.getImageAlpha() == 255 && highlighted(activity.sheetView) == 0));
	}

	@Test
	public void speedBarBackAndActivityPause() throws Exception {
		ActivityController<MainActivity> controller = start("tts2", "<p>" + "今日は晴れです。".repeat(8) + "</p>");
		MainActivity activity = controller.get();
		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(5000, () -> highlighted(activity.sheetView) > 0));

		// The speed button opens the bar; dragging it to its end sets 1.5 and pauses until play.
		View speed = activity.findViewById(R.id.mor_btn_read_aloud_speed);
		touch(speed, 5, 5, 5, 5);
		SeekBar bar = activity.findViewById(R.id.mor_menu_audiobook_speed_seekbar);
		assertTrue(bar.isShown());
		touch(bar, bar.getWidth() / 2, bar.getWidth() - 1, bar.getHeight() / 2, bar.getHeight() / 2);
		TextView value = activity.findViewById(R.id.mor_menu_audiobook_speed_value);
		assertEquals(String.format("%3.1fx", 1.5), value.getText().toString());
		assertTrue(until(1000, () -> activity.findViewById(R.id.mor_read_aloud_text_paused).isShown()));
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		int before = highlighted(activity.sheetView);
		assertTrue(until(5000, () -> highlighted(activity.sheetView) > before));

		// BACK closes the menu, then stops the reading.
		Playback.key(activity, KeyEvent.KEYCODE_BACK);
		Playback.key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(until(1000, () -> highlighted(activity.sheetView) == 0));
		assertFalse(activity.isFinishing());

		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(5000, () -> highlighted(activity.sheetView) > 0));
		controller.pause();
		assertTrue(until(1000, () -> highlighted(activity.sheetView) == 0));
	}

	@Test
	public void readsTheSelectionOnlyOrFromIt() throws Exception {
		MainActivity activity = start("tts3").get();
		MeCLWrapper wrapper = MCBookApplication.getInstance().getMeclWrapper();
		Rect first = wrapper.getTextRangeArea(2, 2, null)[0];
		Rect from = wrapper.getTextRangeArea(18, 18, null)[0];
		Rect to = wrapper.getTextRangeArea(26, 26, null)[0];
		ImageButton play = activity.findViewById(R.id.mor_btn_read_aloud_play_pause);

		// A selection read on its own can't be paused and ends by itself; nothing is highlighted.
		// (The menu is opened once first: it takes the controller only when shown.)
		menu(activity);
		Playback.key(activity, KeyEvent.KEYCODE_BACK);
		longPress(activity.sheetView, from, to);
		click(activity, R.id.mor_select_menu_audiobook);
		assertTrue(until(1000, () -> play.getImageAlpha() == 128));
		menu(activity);
		play.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.mor_read_aloud_selected_area_dialog_text),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, highlighted(activity.sheetView));
		assertTrue(until(5000, () -> play.getImageAlpha() == 255));

		// From a point: reading starts there and goes on.
		Playback.key(activity, KeyEvent.KEYCODE_BACK);
		touch(activity.sheetView, first.centerX(), first.centerX(), first.centerY(), first.centerY());
		longPress(activity.sheetView, from, from);
		click(activity, R.id.mor_select_menu_audiobook_here);
		assertTrue(until(5000, () -> highlighted(activity.sheetView, from) > 0));
		assertEquals(0, highlighted(activity.sheetView, first));
	}

	/** The engine's sentences end at "。"; one it refuses (-102 nothing to read, -103 a character it can't read) is skipped. */
	@Test
	public void skipsTheSentencesTheEngineRefuses() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(Playback.write(Playback.epub(
				"<p>一つ目。……。丂の字。最後です。</p>", "<p>終わり。</p>"), "tts4.epub"), "tts4", false)).get();
		ReadAloudPlayer player = new ReadAloudPlayer(activity, "0001", false);
		List<Integer> positions = new ArrayList<>();
		boolean[] stopped = { false };
		player.setReadAloudListener(new ReadAloudListener() {
			public void onReadAloudStart() {
			}

			public void onReadAloudPosition(int start, int current) {
				positions.add(current);
			}

			public void onReadAloudRange(int start, int end) {
			}

			public void onReadAloudPause() {
			}

			public void onReadAloudStop() {
				stopped[0] = true;
			}
		});
		player.play(2, -1, false);
		assertTrue(until(20000, () -> stopped[0]));
		player.close();
		// 一つ目 at 2.., …… at 10.., 丂の字 at 16.., 最後です at 24.., 終わり (second chapter) at 52..
		assertTrue(positions.stream().anyMatch(p -> p >= 24 && p <= 32));
		assertTrue(positions.stream().anyMatch(p -> p >= 52));
		assertFalse(positions.stream().anyMatch(p -> p > 16 && p < 24));
	}

	/** A press and a move from (x0, y0) to (x1, y1), then the release. */
	private static void touch(View view, int x0, int x1, int y0, int y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
		BehindCheck.settle();
	}

	/** A long press on one character, dragged to another, then released: the select menu opens. */
	private static void longPress(View view, Rect from, Rect to) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
		until(800, () -> false);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, now + 10, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
		BehindCheck.settle();
	}
}
