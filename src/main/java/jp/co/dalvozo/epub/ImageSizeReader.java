/*
 * Gets an image's pixel width and height by having BitmapFactory decode only the bounds from a
 * stream opened through EPUBFileUtil, so no bitmap is allocated.
 */
package jp.co.dalvozo.epub;

import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ImageSizeReader
{
    /**
     * Returns {width, height}, or {0, 0} when opening or decoding fails or either size is not
     * positive; exceptions are swallowed.
     */
    public static synchronized int[] readImageDimensions(final String path) {
        final int[] dimensions = { 0, 0 };
        InputStream stream = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            stream = new BufferedInputStream(EPUBFileUtil.openStream(path));
            BitmapFactory.decodeStream(stream, null, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                dimensions[0] = options.outWidth;
                dimensions[1] = options.outHeight;
            }
        }
        catch (Exception ex) {}
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex2) {}
            }
            // Called after every attempt, whether it succeeded or failed.
            EPUBFileUtil.disconnect();
        }
        return dimensions;
    }
}
