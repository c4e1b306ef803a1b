package jp.co.dalvozo.mcbook;

import android.view.MotionEvent;
import android.webkit.WebChromeClient;

public class ViewerUtils
{

	/**
	 * MotionEvent#getX(int) / getY(int) の有無をチェック。<br>
	 */
	public static boolean useCheckMotionTwoDown() {
		// Both getX(int) and getY(int) must resolve. A SecurityException counts the same as a
		// missing method.
		boolean ret = true;
		try {
			MotionEvent.class.getMethod("getX", int.class);
			MotionEvent.class.getMethod("getY", int.class);
		} catch (SecurityException e) {
			ret = false;
		} catch (NoSuchMethodException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * WebView追加APIのチェック。 <br>
	 */
	public static boolean checkWebChromeClient() {
		// Stays false unless getDefaultVideoPoster resolves; either exception leaves it false.
		boolean ret = false;
		try {
			WebChromeClient.class
					.getMethod("getDefaultVideoPoster");
			ret = true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return ret;
	}
}
