package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mecl.ViewerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloadable fonts, behind the licence check: a book whose style sheet names 中ゴシックBBB (font 6)
 * is prompted for it; the font zip comes from a server on 127.0.0.1 that the JVM's http proxy
 * setting points the code's URLs (http://fonts.example/Fonts/...) at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontDownloadTest {

	private HttpServer server;
	private String[] proxy;
	/** What the server answers: a status, and for 200 the body, sent in two halves. */
	private volatile int status = 200;
	private volatile byte[] body;
	/** When set, the server waits on gate after the first half, and counts half down. */
	private volatile CountDownLatch gate;
	private volatile CountDownLatch half;
	/** When set, the body is sent deflate-encoded, in HTTP's zlib format. */
	private volatile boolean deflate;

	@Before
	public void serve() throws Exception {
		// Each viewer runs in a new process; earlier tests in this sandbox left SheetPainter's
		// used-font report marked as done.
		Field ready = Class.forName("jp.co.dalvozo.mcbook.widget.SheetPainter").getDeclaredField("ready");
		ready.setAccessible(true);
		ready.setBoolean(null, false);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Fonts/", exchange -> {
			byte[] body = this.body;
			if (deflate) {
				ByteArrayOutputStream zlib = new ByteArrayOutputStream();
				try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
					out.write(body);
				}
				body = zlib.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "deflate");
			}
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			if (status == 200) {
				out.write(body, 0, body.length / 2);
				out.flush();
				if (gate != null) {
					half.countDown();
					await(gate);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			}
			exchange.close();
		});
		server.start();
		proxy = new String[] { System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort") };
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		if (gate != null) {
			gate.countDown();
		}
		server.stop(0);
		String[] keys = { "http.proxyHost", "http.proxyPort" };
		for (int i = 0; i < 2; i++) {
			if (proxy[i] == null) {
				System.clearProperty(keys[i]);
			} else {
				System.setProperty(keys[i], proxy[i]);
			}
		}
	}

	@Test
	public void aPageInAFontNotInstalledPromptsItsDownloadOrOfflineANotice() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		start().finish();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("このコンテンツには「中ゴシック BBB」が使われています。ネットワークにつながるとダウンロードできます。", shadowOf(notice).getMessage());

		shadowOf(cm).setActiveNetworkInfo(online);
		body = fontZip();
		deflate = true;
		MainActivity activity = start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("追加フォント", shadowOf(prompt).getTitle());
		assertEquals("このコンテンツには「中ゴシック BBB」が使われています。ダウンロードしますか？", shadowOf(prompt).getMessage());
		expectMd5(activity, body);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("「中ゴシック BBB」のダウンロードを開始しました", ShadowToast.getTextOfLatestToast());
		BehindCheck.settle();
		assertTrue(new File(fontDir(6), "mor_006").isFile());
		assertEquals("中ゴシック BBB", label(6));
	}

	@Test
	public void theDownloadListFetchesUnzipsAndRegistersWithProgressAndCancelStops() throws Exception {
		body = fontZip();
		MainActivity activity = start();
		answer(AlertDialog.BUTTON_NEGATIVE);
		expectMd5(activity, body);
		gate = new CountDownLatch(1);
		half = new CountDownLatch(1);
		activity.findViewById(R.id.mor_btn_config).performClick();
		activity.configView.findViewById(R.id.mor_config_font).performClick();
		activity.configView.findViewById(R.id.mor_config_font_download).performClick();
		button(activity, R.id.mor_config_font_download_not_layout, 6).performClick();
		// The pair dialog offers 太ゴ B101 as well: no.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(half.await(20, TimeUnit.SECONDS));
		BehindCheck.settle();
		int percent = body.length / 2 * 100 / 5456057;
		assertTrue(percent > 0);
		View during = row(activity, R.id.mor_config_font_download_during_layout, 6);
		assertEquals("ダウンロード中 " + percent + "%", text(during, R.id.mor_font_item_percentage));
		assertEquals("フォントをダウンロード中 1/1 (" + percent + "%)", text(activity.findViewById(R.id.mor_menu_download_font_layout), R.id.mor_menu_download_font_text));
		gate.countDown();
		BehindCheck.settle();
		assertEquals("「中ゴシック BBB」のダウンロードが完了しました", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(fontDir(6), "mor_006").isFile());
		assertTrue(new File(fontDir(6), "mor_006_000.dat").isFile());
		assertFalse(new File(fontDir(6), "mor_006.zip").exists());
		assertEquals(View.VISIBLE, row(activity, R.id.mor_config_font_download_done_layout, 6).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.mor_menu_download_font_layout).getVisibility());
		assertEquals("中ゴシック BBB", label(6));
		assertNotNull(activity.configView.findViewById(R.id.mor_config_font_kanji_radio).findViewById(6));

		gate = new CountDownLatch(1);
		half = new CountDownLatch(1);
		button(activity, R.id.mor_config_font_download_not_layout, 7).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(half.await(20, TimeUnit.SECONDS));
		BehindCheck.settle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		button(activity, R.id.mor_config_font_download_during_layout, 7).performClick();
		gate.countDown();
		BehindCheck.settle();
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(fontDir(7).exists());
		assertEquals(View.VISIBLE, row(activity, R.id.mor_config_font_download_not_layout, 7).getVisibility());
		assertEquals(null, label(7));
	}

	@Test
	public void aWrongMd5AServerErrorAndABrokenZipAreRefusedAndCleanedUp() throws Exception {
		body = fontZip();
		MainActivity activity = start();
		// Downloaded from the prompt against the fixed MD5 of the real font zip.
		answer(AlertDialog.BUTTON_POSITIVE);
		BehindCheck.settle();
		assertEquals("ダウンロードしたファイルが壊れています。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(fontDir(6).exists());

		activity.findViewById(R.id.mor_btn_config).performClick();
		activity.configView.showFontDownloadView();
		// A server error, then a zip that is none (its MD5 expected): both fail with error 4.
		status = 500;
		for (int i = 0; i < 2; i++) {
			button(activity, R.id.mor_config_font_download_not_layout, 6).performClick();
			answer(AlertDialog.BUTTON_NEGATIVE);
			BehindCheck.settle();
			assertEquals("ダウンロードに失敗しました（エラー 4）", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertFalse(fontDir(6).exists());
			assertEquals(null, label(6));
			status = 200;
			body = "not a zip".getBytes("UTF-8");
			expectMd5(activity, body);
		}
	}

	@Test
	public void anInstalledFontDeletedIsRemovedWhenTheViewerFinishes() throws Exception {
		File dir = fontDir(6);
		dir.mkdirs();
		Files.write(new File(dir, "mor_006_000.dat").toPath(), chunk());
		new File(dir, "mor_006").createNewFile();
		ActivityController<MainActivity> controller = BehindCheck.start(BehindCheck.intent(book(), "id", false));
		MainActivity activity = controller.get();
		assertEquals("中ゴシック BBB", label(6));
		activity.findViewById(R.id.mor_btn_config).performClick();
		activity.configView.showFontDownloadView();
		View delete = button(activity, R.id.mor_config_font_download_done_layout, 6);
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("このフォントを削除しますか？", shadowOf(confirm).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(delete.isEnabled());
		assertEquals("終了時に削除", ((TextView) delete).getText().toString());
		assertTrue(dir.exists());
		controller.pause().stop().destroy();
		assertFalse(dir.exists());
	}

	/** A book whose style sheet names 中ゴシックBBB (font 6). */
	private static File book() throws Exception {
		return new TinyEpub(3).put("OEBPS/style.css", "body { font-family: \"中ゴシックBBB\" }\n")
				.writeTo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "fonts.epub"));
	}

	private static MainActivity start() throws Exception {
		return BehindCheck.start(BehindCheck.intent(book(), "id", false)).get();
	}

	private static File fontDir(int number) {
		return new File(Environment.getExternalStorageDirectory(), String.format("Android/data/jp.co.dalvozo.mcbook/mor_data/mor_%03d", number));
	}

	/** A font chunk: the bundled one's bytes. */
	private static byte[] chunk() throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.mor_001_000_dat)) {
			return in.readAllBytes();
		}
	}

	/** The font zip: one chunk, mor_006_000.dat. */
	private static byte[] fontZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("mor_006_000.dat"));
			zip.write(chunk());
		}
		return bytes.toByteArray();
	}

	/**
	 * Test side only: the DownloadFontInfo of font 6 carries the fixed MD5 of the real font zip,
	 * which a zip made here can't match; for the paths past the MD5 check it is set to this zip's.
	 */
	@SuppressWarnings("unchecked")
	private static void expectMd5(MainActivity activity, byte[] zip) throws Exception {
		Field fonts = MainActivity.class.getDeclaredField("downloadFonts");
		fonts.setAccessible(true);
		for (MainActivity.DownloadFontInfo info : (List<MainActivity.DownloadFontInfo>) fonts.get(activity)) {
			if (info.getFontNumber() == 6) {
				Field md5 = MainActivity.DownloadFontInfo.class.getDeclaredField("md5");
				md5.setAccessible(true);
				md5.set(info, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))));
			}
		}
	}

	/** The label of the font numbered number in the engine's font list, null when it is not listed. */
	private static String label(int number) {
		ViewerInfo info = MCBookApplication.getInstance().getMeclWrapper().getViewerInfo();
		for (int i = 0; i < info.getFontCount(); i++) {
			if (info.getFontInfo(i).getFontNo() == number) {
				return info.getFontInfo(i).getFontLabel();
			}
		}
		return null;
	}

	/** The button of font number in a section (done, during, not) of the download list. */
	private static View button(MainActivity activity, int section, int number) {
		return ((ViewGroup) activity.configView.findViewById(section)).findViewWithTag(Integer.valueOf(number));
	}

	/** The row of font number in a section of the download list. */
	private static View row(MainActivity activity, int section, int number) {
		View view = button(activity, section, number);
		while (view.getParent() != activity.configView.findViewById(section)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Clicks a button of the latest alert; its listener runs from the main looper. */
	private static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
