/*
 * Drives the viewer end to end under Robolectric. The library entry point runs from a throwaway
 * caller activity, and the only link to the MainActivity built next is the Intent recorded on that
 * caller. Everything after setup runs on the test thread, so settle must finish before the dialog,
 * toast, result and cache files are read; otherwise they would show a half-prepared state. Nothing
 * is asserted: the test reports only by printing and by the image file.
 */
package jp.co.dalvozo.mcbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host app. A caller Activity hands the book named by -Dbook=… to
 * MCBookViewer.showViewer, the started MainActivity runs from that Intent until its screen settles,
 * then what the screen shows is printed and target/start.png is written.
 * Run: mvn -q test -Dtest=StartViewer -Dbook=path/to/book.epub
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartViewer {

	@Test
	public void start() throws Exception {
		String book = System.getProperty("book", "");
		String contentId = System.getProperty("contentId", "start");
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty book property passes null instead of a path; any other value is made absolute
		// against the working directory Maven runs in.
		long ret = MCBookViewer.showViewer(caller, 1, "shop", book.isEmpty() ? null : new File(book).getAbsolutePath(),
				contentId, "1", false, false, null, false, 0);
		System.out.println("showViewer: " + ret);
		// Only a result of 0 goes on to read a started Intent; any other value ends the test right
		// after the print.
		if (ret != 0) {
			return;
		}
		Intent intent = shadowOf(caller).getNextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		settle(activity);

		// The latest dialog may already be dismissed, so only a showing one replaces the activity
		// window as the screenshot source.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View shown = activity.getWindow().getDecorView();
		if (dialog != null && dialog.isShowing()) {
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("dialog: " + (message != null ? message.getText() : dialog));
			shown = dialog.getWindow().getDecorView();
		}
		System.out.println("result code: " + shadowOf(activity).getResultCode());
		System.out.println("finishing: " + activity.isFinishing());
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		File cache = new File(activity.getFilesDir(), "mor_cache/" + contentId);
		System.out.println("cachecheck.dat: " + new File(cache, "cachecheck.dat").exists());
		File text = new File(cache, "0001/Text/aText.dat");
		System.out.println("0001/Text/aText.dat: " + (text.exists() ? text.length() + " bytes" : "missing"));
		screenshot(shown, new File("target/start.png"));
	}

	/** Runs the main looper and the book's preparation until nothing is left to do for a while. */
	static void settle(MainActivity activity) throws InterruptedException {
		// Exits once 2000 ms pass with the main looper idle and fileTask null, or 300000 ms after
		// the start; a task that finishes at 10 s ends the loop near 12 s.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 300000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || activity.fileTask != null) {
				quietSince = System.currentTimeMillis();
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The 50 ms pause gives background threads time to work between passes.
			Thread.sleep(50);
		}
	}

	static void screenshot(View view, File png) throws Exception {
		// createBitmap rejects zero sizes, so a view that was never laid out still gives a 1x1
		// image.
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getPath() + " (" + width + "x" + height + ")");
	}
}
