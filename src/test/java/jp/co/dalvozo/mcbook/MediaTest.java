/*
 * Drives the reader's media paths under Robolectric. A tap on an audio link in a generated EPUB
 * must raise the menu's audio strip, which its stop button hides again. startVideo on the sheet
 * controller must launch SimpleVideoActivity, which either plays a minimal MP4 to its end and
 * finishes, or shows an error dialog and finishes only once that is dismissed. Both tests start
 * MainActivity behind the licence check through BehindCheck. The two video cases share play's
 * launch sequence: ask the controller, read back the recorded intent, build the activity from it,
 * then fire the fake surface callbacks.
 */
package jp.co.dalvozo.mcbook;

import static jp.co.dalvozo.mcbook.Playback.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.dalvozo.mcbook.widget.SimpleVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Audio links (type 6, audio:) and the video activity. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void audioLinkPlaysWithTheMenuStripUntilItsStopButton() throws Exception {
		// The chapter links to a.wav; the WAV bytes and a manifest item declaring audio/wav are
		// added before the book is written, so the link resolves to a packaged audio file.
		TinyEpub epub = Playback.epub("<p>音声を<a href=\"a.wav\">聞く</a>。</p>", "<p>終わり。</p>");
		epub.files.put("OEBPS/a.wav", Playback.wav(3000));
		// The OPF is edited by plain string replacement of its closing manifest tag, so
		// content.opf must contain exactly that tag for the item to be added.
		epub.put("OEBPS/content.opf", new String(epub.files.get("OEBPS/content.opf"), StandardCharsets.UTF_8)
				.replace("</manifest>", "<item id=\"a\" href=\"a.wav\" media-type=\"audio/wav\"/></manifest>"));
		MainActivity activity = BehindCheck.start(BehindCheck.intent(Playback.write(epub, "link.epub"), "link", false)).get();
		// 聞 is at 2 + 2 x 3 + the length of <A HREF="audio:OEBPS/a.wav">.
		Rect link = MCBookApplication.getInstance().getMeclWrapper().getTextRangeArea(64, 64, null)[0];
		// Down and up share one downTime and land 50 ms apart at the centre of the link's
		// rectangle, so the sheet receives a tap on the link itself.
		long t = SystemClock.uptimeMillis();
		activity.sheetView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, link.centerX(), link.centerY(), 0));
		activity.sheetView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, link.centerX(), link.centerY(), 0));
		// Playback can begin after a delay, so the strip's visibility is polled for up to 1000 ms
		// instead of being checked once.
		assertTrue(until(1000, () -> activity.findViewById(R.id.mor_menu_ex_audio_layout).isShown()));

		// No wait follows this click: the stop button must hide the strip at once.
		activity.findViewById(R.id.mor_btn_audio_stop).performClick();
		assertFalse(activity.findViewById(R.id.mor_menu_ex_audio_layout).isShown());
	}

	@Test
	public void videoPlaysAndFinishesOrShowsItsErrorDialog() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(BehindCheck.epub(3), "video", false)).get();
		// The video files go under the viewer's content path in Temporary/0001/Html; mkdirs
		// creates that folder when the book has not.
		File dir = new File(activity.contentPath, "Temporary/0001/Html");
		dir.mkdirs();
		// An MP4 of 1.5 s: ftyp, then moov/mvhd with time scale 1000 and duration 1500.
		ByteBuffer mp4 = ByteBuffer.allocate(132);
		mp4.putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII))
				.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1500);
		File good = new File(dir, "v.mp4");
		Files.write(good.toPath(), mp4.array());
		File bad = new File(dir, "bad.mp4");
		Files.write(bad.toPath(), "not a video".getBytes(StandardCharsets.US_ASCII));

		// With a 1.5 s duration the activity should finish by itself, so the 2000 ms limit leaves
		// 500 ms of slack.
		SimpleVideoActivity video = play(activity, good);
		assertTrue(((SimpleVideoView) video.findViewById(R.id.mor_simple_video_view)).isPlaying());
		assertTrue(until(2000, video::isFinishing));

		// Plain text is not a valid MP4, so the activity shows mor_alert_mp_noplay and stays open
		// until the dialog's positive button is pressed.
		video = play(activity, bad);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(video.getString(R.string.mor_alert_mp_noplay), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(video.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition is never true, so this waits the full 100 ms for the dismissal's work to
		// run before finishing is checked.
		until(100, () -> false);
		assertTrue(video.isFinishing());
	}

	/** startVideo as the sheet's controller is asked, then the started activity with its surface made. */
	private static SimpleVideoActivity play(MainActivity activity, File file) throws Exception {
		// The controller records an intent on the activity's shadow rather than opening a real
		// activity; the next line reads that intent back.
		Playback.sheet(activity).startVideo(file.getPath());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SimpleVideoActivity.class.getName(), intent.getComponent().getClassName());
		SimpleVideoActivity video = Robolectric.buildActivity(SimpleVideoActivity.class, intent).setup().get();
		// Robolectric gives the view no real surface, so every registered SurfaceHolder.Callback
		// receives surfaceCreated by hand, as a device would send it once the surface exists.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SimpleVideoView) video.findViewById(R.id.mor_simple_video_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Waits out 100 ms so work posted by surfaceCreated has run before the caller asserts.
		until(100, () -> false);
		return video;
	}
}
