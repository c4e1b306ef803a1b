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
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Recorded audio (AudioSync): a .mcc book whose 0001/Sound/sound.tbl lists two segments, the two
 * sentences of its second page (今 at 32.., 明 at 48..; the first page holds 前書き at 2..), each with
 * a timing table and a WAV file (encoded .dat entries, decoded into Temporary/0001/Sound/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioSyncTest {

	/** The EPUB converted by the viewer's own import, zipped with the recorded audio as a .mcc. */
	private static File book(String id) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File epub = Playback.write(Playback.epub("<p>前書きです。</p>", "<p>今日は晴れです。明日は雨でしょう。</p>"), id + ".epub");
		int[] result = { -1 };
		new MCBookCacheManager(context).createCache(Uri.fromFile(epub), id + "-src", r -> result[0] = r);
		until(30000, () -> result[0] != -1);
		File dir = new File(context.getFilesDir(), "mor_cache/" + id + "-src");
		File mcc = new File(epub.getParentFile(), id + ".mcc");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mcc))) {
			for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
				put(zip, dir.toURI().relativize(f.toURI()).getPath(), Files.readAllBytes(f.toPath()));
			}
			put(zip, "0001/Sound/sound.tbl", "\uFEFF2.0.400.200\r\nタイミング\t音声\t開始\t終了\r\ns1.dat\ta1.dat\t32\t48\r\ns2.dat\ta2.dat\t48\t66\r\n"
					.getBytes(StandardCharsets.UTF_16LE));
			// Timing rows: text bytes, 0, start and duration (10 ms), offset from the segment start.
			put(zip, "0001/Sound/s1.dat", ints(4, 0, 0, 30, 0, 4, 0, 30, 30, 4, 4, 0, 60, 30, 8, 4, 0, 90, 30, 12));
			put(zip, "0001/Sound/s2.dat", ints(6, 0, 0, 40, 0, 6, 0, 40, 40, 6, 6, 0, 80, 40, 12));
			put(zip, "0001/Sound/a1.dat", Playback.wav(1200));
			put(zip, "0001/Sound/a2.dat", Playback.wav(1200));
		}
		return mcc;
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		if (!name.equals("cachecheck.dat")) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
			zip.closeEntry();
		}
	}

	private static byte[] ints(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			buffer.putInt(v);
		}
		return buffer.array();
	}

	@Test
	public void playsTheRecordedSegmentWithHighlightPauseAndStop() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(book("snd1"), "snd1", false)).get();
		// The first page has no recorded audio: the dialog offers the next segment and goes to its page.
		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.mor_read_aloud_out_of_area_dialog_text),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BehindCheck.settle();
		assertEquals(2, sheet(activity).getPageNumber());

		menu(activity);
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(2000, () -> highlighted(activity.sheetView) > 0));
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(activity.findViewById(R.id.mor_read_aloud_text_paused).isShown());
		int paused = highlighted(activity.sheetView);
		BehindCheck.settle();
		assertEquals(paused, highlighted(activity.sheetView));
		click(activity, R.id.mor_btn_read_aloud_play_pause);
		assertTrue(until(2000, () -> highlighted(activity.sheetView) > paused));
		click(activity, R.id.mor_btn_read_aloud_stop);
		assertTrue(until(2000, () -> highlighted(activity.sheetView) == 0));
		assertFalse(activity.findViewById(R.id.mor_read_aloud_text_paused).isShown());
	}

	/** sound.tbl lookup: a position plays the segment holding it; outside all, the next segment is offered. */
	@Test
	public void findsTheSegmentOfAPosition() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(book("snd2"), "snd2", false)).get();
		AudioSync sync = new AudioSync(activity, "0001", false);
		List<Integer> positions = new ArrayList<>();
		int[] range = { -1, -1 };
		sync.setReadAloudListener(new ReadAloudListener() {
			public void onReadAloudStart() {
			}

			public void onReadAloudPosition(int start, int current) {
				positions.add(current);
			}

			public void onReadAloudRange(int start, int end) {
				range[0] = start;
				range[1] = end;
			}

			public void onReadAloudPause() {
			}

			public void onReadAloudStop() {
			}
		});
		assertFalse(sync.canPlay(2, 12));
		assertTrue(sync.canPlay(50, 50));
		sync.play(50, 50, false);
		until(600, () -> false);
		sync.stop();
		assertFalse(positions.isEmpty());
		assertTrue(positions.stream().allMatch(p -> p >= 48 && p <= 64));

		sync.play(2, 12, false);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(100, () -> false);
		assertEquals(2, range[0]);
		assertEquals(32, range[1]);

		// A selected range in the first segment stops at its end and goes on to no other segment.
		sync.play(34, 38, true);
		assertTrue(until(300, () -> sync.isPlaying()));
		until(900, () -> false);
		assertFalse(sync.isPlaying());
		sync.release();
	}
}
