/*
 * Keeps cache directories marked by a cachecheck.dat file, and builds regex alternation groups.
 * prepareCacheDirectory() makes sure the directory exists, removing the oldest sibling when the
 * parent holds three or more entries, and empties a directory that has no marker;
 * writeCacheStatus() then stores a status byte behind a key, and readCacheStatus() returns that
 * status only while the key still matches. The key mixes the device's ANDROID_ID with the size of
 * 0001/Text/aText.dat, so another ANDROID_ID or a size change in its low 16 bits makes the status
 * read back as -1.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PreparationUtils {
    
    public static final String TEMPORARY_DIRECTORY = "Temporary";

    
    /**
     * Components go in as raw regex, not quoted: {"abc", "d.f"} gives (abc|d.f), whose dot matches
     * any character. At least one component is needed, since components[0] is read unchecked.
     */
    static Pattern buildAlternationPattern(String[] components) {
        StringBuilder builder = new StringBuilder();
        
        // 各要素を | でつないだグループの正規表現を作る
        builder.append("(");
        builder.append(components[0]);
        for (int i = 1; i < components.length; ++i) {
            builder.append("|");
            builder.append(components[i]);
        }
        builder.append(")");
        
        return Pattern.compile(builder.toString());
    }
    
    static boolean prepareCacheDirectory(File directory) {
        // False only when the path exists as a non-directory or mkdirs() fails; otherwise the
        // directory exists on return.
        if (directory.exists() == false || directory.isDirectory()) {
            if (directory.exists() == false) {
                // キャッシュが3つ以上あれば最も古いものを削除する
                File[] directories = directory.getParentFile().listFiles();
                if (directories != null && directories.length >= 3) {
                    int deleteIndex = 0;
                    // Finds the entry with the smallest lastModified, files included; on a tie the
                    // earlier one in the listing wins because the test is strict. With three
                    // entries, one goes and the new directory makes three again.
                    for (int i = 0; i < directories.length; ++i) {
                        if (directories[i].lastModified() < directories[deleteIndex].lastModified()) {
                            deleteIndex = i;
                        }
                    }
                    ViewerUtils.deleteRecursively(directories[deleteIndex]);
                }
                
                if (directory.mkdirs() == false) {
                    return false;
                }
            }
            
            // A directory without cachecheck.dat is deleted with its contents, even one just
            // created, and is then created again empty.
            File checkfile = new File(directory, "cachecheck.dat");
            if (checkfile.exists() == false) {
                ViewerUtils.deleteRecursively(directory);
                if (directory.mkdirs() == false) {
                    return false;
                }
            }
            
            return true;
        }
        else {
            return false;
        }
    }
    
    static int readCacheStatus(Context context, File directory) {
        File checkfile = new File(directory, "cachecheck.dat");
        if (checkfile.exists()) {
            FileInputStream in = null;
            ByteArrayOutputStream out = null;
            
            try {
                in = new FileInputStream(checkfile);
                out = new ByteArrayOutputStream();
                // Reads in 1 MiB chunks until end of stream, keeping the whole file in memory.
                byte[] buffer = new byte[1048576];
                
                int bytesread = 0;
                while ((bytesread = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesread);
                }
                
                // 末尾1バイトが状態、それより前がキー
                byte[] data = out.toByteArray();
                // computeCacheKey() never returns an empty array, so a one-byte file has an empty
                // key and never matches; status values other than 0, 1 and 2 also fall through to
                // -1.
                if (data.length > 0) {
                    byte[] key = new byte[data.length - 1];
                    System.arraycopy(data, 0, key, 0, data.length - 1);
                    if (Arrays.equals(key, computeCacheKey(context, directory))) {
                        switch (data[data.length - 1]) {
                        case 0:
                        case 1:
                        case 2:
                            return data[data.length - 1];
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {}
            catch (NumberFormatException e) {}
            catch (IOException e) {}
            finally {
                try {
                    if (in != null) { in.close(); }
                    if (out != null) { out.close(); }
                }
                catch (IOException e) {}
            }
        }
        
        return -1;
    }
    
    /**
     * Rewrites cachecheck.dat as the key bytes followed by one status byte, keeping only the low 8
     * bits of status. Returns 0 on success, 204 when the message holds "No space left on device",
     * and 203 for other write failures.
     */
    static int writeCacheStatus(Context context, File directory, int status) {
        int ret = 0;
        
        File checkfile = new File(directory, "cachecheck.dat");
        if (checkfile.exists()) {
            // The old marker is removed first, so if the new file cannot be opened no marker
            // remains and the next prepareCacheDirectory() empties the directory.
            checkfile.delete();
        }
        
        byte[] key = computeCacheKey(context, directory);
        byte[] data = new byte[key.length + 1];
        System.arraycopy(key, 0, data, 0, key.length);
        // readCacheStatus() accepts only 0, 1 and 2 in this byte, so status 3 reads back as -1
        // while 258 reads back as 2.
        data[data.length - 1] = (byte) status;
        
        FileOutputStream out = null;            
        try {
            out = new FileOutputStream(checkfile);
            out.write(data);
        }
        catch (IOException e) {
            if (ViewerUtils.isNoSpaceLeft(e)) {
                ret = 204;
            }
            else {
                ret = 203;
            }
        }
        finally {
            try {
                if (out != null) { out.close(); }
            }
            catch (IOException e) {}
        }
        
        return ret;
    }
    
    /**
     * XORs the ANDROID_ID bytes, or a one-byte array when it is null or empty, in turn with the
     * complemented low and high bytes of the file size. E.g. size 0x0123 gives 0xDC and 0xFE, so
     * bytes 0, 2, 4 take 0xDC and bytes 1, 3, 5 take 0xFE. Sizes equal in their low 16 bits give
     * the same key.
     */
    private static byte[] computeCacheKey(Context context, File directory) {
        byte[] key = null;
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId) == false) {
            key = deviceId.getBytes();
        }
        else {
            key = new byte[]{0};
        }
        
        long size = 0;
        // A missing file counts as size 0, giving the complemented bytes 0xFF and 0xFF.
        File sizeCheckFile = new File(directory, "0001/Text/aText.dat");
        if (sizeCheckFile.exists()) {
            size = sizeCheckFile.length();
        }
        byte[] sizebuffer = new byte[2];
        sizebuffer[0] = (byte) ~(size & 0x000000FF);
        sizebuffer[1] = (byte) ~((size & 0x0000FF00) >>> 8);
        
        for (int i = 0; i < key.length; ++i) {
            key[i] ^= sizebuffer[i % sizebuffer.length];
        }
        
        return key;
    }
}
