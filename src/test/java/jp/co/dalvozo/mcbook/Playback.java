package jp.co.dalvozo.mcbook;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.dalvozo.mcbook.widget.ISheetController;

import org.robolectric.RuntimeEnvironment;

/** Test helper for the playback jobs: books with Japanese text, the menu, the clock and the highlight on screen. */
final class Playback {
	/** The read-aloud highlight colour SheetView gives the engine (0x0080ff, opaque). */
	static final int HIGHLIGHT = 0xFF0080FF;

	private Playback() {
	}

	/** A TinyEpub whose two chapters hold the given XHTML bodies. */
	static TinyEpub epub(String body1, String body2) throws Exception {
		return new TinyEpub(3).put("OEBPS/ch1.xhtml", page(body1)).put("OEBPS/ch2.xhtml", page(body2));
	}

	static File write(TinyEpub epub, String name) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
		dir.mkdirs();
		return epub.writeTo(new File(dir, name));
	}

	private static String page(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><title>t</title></head>\n<body>\n" + body + "\n</body></html>";
	}

	/** A WAV file of silence: 16-bit mono 22050 Hz, ms long. */
	static byte[] wav(int ms) {
		int n = 22050 * ms / 1000 * 2;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		return b.array();
	}

	/** Opens the menu with the MENU key unless it is open. */
	static void menu(MainActivity activity) throws Exception {
		if (!activity.findViewById(R.id.mor_menu).isShown()) {
			key(activity, KeyEvent.KEYCODE_MENU);
		}
	}

	static void key(MainActivity activity, int code) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		BehindCheck.settle();
	}

	static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper at about the pace of real time until the condition holds; false after ms. */
	static boolean until(int ms, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return condition.getAsBoolean();
	}

	static ISheetController sheet(MainActivity activity) {
		return activity.sheetView.getController();
	}

	/** The number of pixels of the view drawn in the highlight colour. */
	static int highlighted(View view) {
		return highlighted(view, new Rect(0, 0, view.getWidth(), view.getHeight()));
	}

	/** The number of pixels of the view's area drawn in the highlight colour. */
	static int highlighted(View view, Rect area) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[area.width() * area.height()];
		bitmap.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
		int n = 0;
		for (int p : pixels) {
			n += p == HIGHLIGHT ? 1 : 0;
		}
		return n;
	}
}
