package jp.co.dalvozo.epub;

import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ImageSizeReader
{
    /**
     * Returns {width, height} from a bounds-only decode. Any failure or zero dimension gives {0,
     * 0}. Calls are serialized, and disconnect runs after every call.
     */
    public static synchronized int[] readImageDimensions(final String s) {
        final int[] array = { 0, 0 };
        InputStream stream = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            stream = new BufferedInputStream(EPUBFileUtil.openStream(s));
            BitmapFactory.decodeStream(stream, null, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                array[0] = options.outWidth;
                array[1] = options.outHeight;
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
            EPUBFileUtil.disconnect();
        }
        return array;
    }
}
