package jp.co.dalvozo.mcbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Consumer;

import jp.co.dalvozo.mcbook.provider.Contents;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.ViewerInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sun.misc.Unsafe;

/**
 * Test helper: tests begin behind the engine's licence check (GUIDE.md). The viewer is started as a
 * host starts it; step 3 prepares the book for real; step 4, whose engine the licence check refuses,
 * is taken off the queue, and the viewer goes on from step 5 with an engine made by MeCL's
 * 13-argument test constructor, held by a MeCLWrapper whose own constructor is not run.
 */
final class BehindCheck {

	private BehindCheck() {
	}

	/** A MeCLWrapper holding an engine made by MeCL's test constructor. */
	static MeCLWrapper wrapper(String contentDir, int width, int height, int dpi) throws Exception {
		return wrapper(contentDir, null, width, height, dpi);
	}

	/** The same for a book read through the AssetManager when one is given (assets mode). */
	static MeCLWrapper wrapper(String contentDir, AssetManager assets, int width, int height, int dpi) throws Exception {
		MeCLWrapper wrapper = (MeCLWrapper) unsafe().allocateInstance(MeCLWrapper.class);
		set(wrapper, "engine", new MeCL(contentDir, assets, width, height, dpi, 1, null, null, null, null, null, null, null));
		set(wrapper, "hasAssetManager", assets != null);
		set(wrapper, "contentDir", contentDir);
		set(wrapper, "displayWidth", width);
		set(wrapper, "displayHeight", height);
		set(wrapper, "displayDensity", dpi);
		return wrapper;
	}

	/** The Intent MCBookViewer.showViewer gives MainActivity for this book. */
	static Intent intent(File book, String contentId, boolean readFromTop) {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		MCBookViewer.showViewer(caller, 1, "shop", Uri.fromFile(book), contentId, "1", false, false, null, readFromTop, 0, 0);
		return shadowOf(caller).getNextStartedActivity();
	}

	/** Starts MainActivity from the Intent and brings it past the check to its first page. */
	static ActivityController<MainActivity> start(Intent intent) throws Exception {
		return start(intent, null);
	}

	/** As start(intent), handing the prepared book directory to prepare (to add files a book carries) before the engine opens. */
	static ActivityController<MainActivity> start(Intent intent, Consumer<File> prepare) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		long end = System.currentTimeMillis() + 60000;
		while (!activity.messageHandler.hasMessages(4)) {
			if (System.currentTimeMillis() > end || activity.isFinishing()) {
				throw new AssertionError("the viewer did not reach step 4");
			}
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		activity.messageHandler.removeMessages(4);
		if (prepare != null) {
			prepare.accept(new File(activity.contentPath));
		}
		openEngine(activity);
		settle();
		return controller;
	}

	/** What step 4 does once the engine is open: hands it to the application, saves the content row, goes on with step 5. */
	static void openEngine(MainActivity activity) throws Exception {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		MeCLWrapper wrapper = wrapper(activity.contentPath, activity.isAssetsMode() ? activity.getAssets() : null,
				metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
		wrapper.updateDisplaySize(metrics.widthPixels, metrics.heightPixels);
		MCBookApplication.getInstance().setMeclWrapper(wrapper);
		ViewerInfo viewerInfo = wrapper.getViewerInfo();
		Content info = new Content();
		ViewerUtils.copyViewerInfoToContent(viewerInfo, info);
		info.setRevision(activity.getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION"));
		String contentId = activity.getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
		Contents.setContentInfo(activity, contentId, info);
		activity.postStep(5);
	}

	/** Runs the main looper, its clock going at about the pace of real time so that background tasks keep up, until it stays idle for a second. */
	static void settle() throws InterruptedException {
		long quiet = 0;
		long end = System.currentTimeMillis() + 60000;
		while (quiet < 100 && System.currentTimeMillis() < end) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Writes a tiny two-chapter EPUB into the app's files directory. */
	static File epub(int version) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
		dir.mkdirs();
		return new TinyEpub(version).writeTo(new File(dir, "tiny" + version + "-" + SystemClock.uptimeMillis() + ".epub"));
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Unsafe unsafe() throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (Unsafe) field.get(null);
	}
}
