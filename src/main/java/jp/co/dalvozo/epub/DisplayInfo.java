/*
 * Reports the screen density in dpi from the default display of a context kept in a static field.
 * setContext must run before getDensityDpi, which reads the display metrics again on every call.
 */
package jp.co.dalvozo.epub;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

final class DisplayInfo
{
    private static Context context;
    
    static {
        DisplayInfo.context = null;
    }
    
    public static void setContext(final Context context) {
        DisplayInfo.context = context;
    }
    
    public static synchronized int getDensityDpi() {
        final Display defaultDisplay = ((WindowManager)DisplayInfo.context.getSystemService("window")).getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outMetrics);
        int densityDpi = outMetrics.densityDpi;
        // A density of zero or below falls back to 160.
        if (densityDpi <= 0) {
            densityDpi = 160;
        }
        return densityDpi;
    }
}
