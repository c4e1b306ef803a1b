/*
 * Reads pixel size and resolution from the headers of PNG, JPEG or BMP files without decoding
 * pixels. The format is chosen by comparing the leading bytes with the signature constants. PNG is
 * walked chunk by chunk for IHDR and pHYs, JPEG segment by segment for the JFIF APP0 and SOF0
 * markers, and BMP fields are read at fixed offsets. A walk stops when two wanted parts have been
 * read or the data runs short, and values it never reaches keep the ImageInfo defaults.
 */
package jp.co.dalvozo.epub;

import java.util.Arrays;

final class ImageHeaderParser
{
    /**
     * Signature and marker constants, compared byte for byte with Arrays.equals.
     */
    private static byte[] PNG_SIGNATURE;
    private static String IHDR_TYPE;
    private static String PHYS_TYPE;
    private static byte[] JPEG_SOI;
    private static byte[] JPEG_APP0;
    private static byte[] JFIF_ID;
    private static byte[] JPEG_SOF0;
    private static byte[] JPEG_SOS;
    private static byte[] BMP_MAGIC;
    
    public ImageHeaderParser() {
    }
    
    /**
     * Throws when the file reads as null or empty; an unrecognised format returns size 0 and 72
     * dpi.
     */
    public static ImageInfo readImageInfo(final String imageFile) throws Exception {
        final byte[] readBytes = EPUBFileUtil.readBytes(imageFile);
        if (readBytes == null || readBytes.length == 0) {
            throw new Exception(String.format("Image data is null. - [%s]", imageFile));
        }
        final ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageFile(imageFile);
        String format = null;
        // PNG is tested first, then JPEG, then BMP; the first match wins.
        if (Arrays.equals(copyBytes(readBytes, 0L, 8L), ImageHeaderParser.PNG_SIGNATURE)) {
            format = ImageInfo.FORMAT_PNG;
        }
        if (format == null && Arrays.equals(copyBytes(readBytes, 0L, 2L), ImageHeaderParser.JPEG_SOI)) {
            format = ImageInfo.FORMAT_JPG;
        }
        if (format == null && Arrays.equals(copyBytes(readBytes, 0L, 2L), ImageHeaderParser.BMP_MAGIC)) {
            format = ImageInfo.FORMAT_BMP;
        }
        if (format == null) {
            format = ImageInfo.FORMAT_UNKNOWN;
        }
        imageInfo.setFormat(format);
        if (format.equals(ImageInfo.FORMAT_PNG)) {
            parsePng(readBytes, imageInfo);
        }
        else if (format.equals(ImageInfo.FORMAT_JPG)) {
            parseJpeg(readBytes, imageInfo);
        }
        else if (format.equals(ImageInfo.FORMAT_BMP) && Arrays.equals(copyBytes(readBytes, 0L, 2L), ImageHeaderParser.BMP_MAGIC) && readBytes.length >= 46) {
            final int width = (int)readLittleEndian(readBytes, 18L, 4L);
            final int height = (int)readLittleEndian(readBytes, 22L, 4L);
            final int xPixelsPerMetre = (int)readLittleEndian(readBytes, 38L, 4L);
            final int yPixelsPerMetre = (int)readLittleEndian(readBytes, 42L, 4L);
            imageInfo.setWidth(width);
            imageInfo.setHeight(height);
            // Pixels per metre to dpi: 2835 / 39.37008 is 72.009, truncated to 72.
            imageInfo.setDpiX((int)(xPixelsPerMetre / 39.37008f));
            imageInfo.setDpiY((int)(yPixelsPerMetre / 39.37008f));
        }
        return imageInfo;
    }
    
    /**
     * Each chunk is length, type, data and CRC; only IHDR and pHYs are read, and any other chunk
     * is skipped by its length.
     */
    private static void parsePng(final byte[] data, final ImageInfo imageInfo) throws Exception {
        int next = 0;
        if (!Arrays.equals(copyBytes(data, 0L, 8L), ImageHeaderParser.PNG_SIGNATURE)) {
            return;
        }
        int offset = 8;
        int found = 0;
        while (next < data.length) {
            // chunk length, chunk type and CRC must fit in the data
            if (offset < 0 || data.length - offset < 12) {
                return;
            }
            // Read as an unsigned 32-bit value and cast to int, so lengths of 2^31 or more turn
            // negative and end the walk in the skip branch.
            final int chunkLength = (int)readBigEndian(data, offset, 4L);
            offset += 4;
            final byte[] typeBytes = copyBytes(data, offset, 4L);
            String chunkType = null;
            if (typeBytes != null) {
                if ("ISO-8859-1".equalsIgnoreCase("java")) {
                    chunkType = new String(typeBytes);
                }
                else {
                    chunkType = new String(typeBytes, "ISO-8859-1");
                }
            }
            // Chunk data starts after the 4-byte type.
            final int dataOffset = offset + 4;
            if (chunkType.equalsIgnoreCase(ImageHeaderParser.IHDR_TYPE)) {
                // IHDR width and height need 8 bytes.
                if (data.length - dataOffset < 8) {
                    return;
                }
                final int width = (int)readBigEndian(data, dataOffset, 4L);
                final int heightOffset = dataOffset + 4;
                final int height = (int)readBigEndian(data, heightOffset, 4L);
                imageInfo.setWidth(width);
                imageInfo.setHeight(height);
                // skip bit depth, color type, compression, filter and interlace
                next = heightOffset + 4 + 1 + 1 + 1 + 1 + 1;
                ++found;
            }
            else if (chunkType.equalsIgnoreCase(ImageHeaderParser.PHYS_TYPE)) {
                // pHYs holds two 4-byte densities and a 1-byte unit, 9 bytes in all.
                if (data.length - dataOffset < 9) {
                    return;
                }
                int dpiX = (int)readBigEndian(data, dataOffset, 4L);
                final int yOffset = dataOffset + 4;
                int dpiY = (int)readBigEndian(data, yOffset, 4L);
                final int unitOffset = yOffset + 4;
                final int unit = (int)readBigEndian(data, unitOffset, 1L);
                next = unitOffset + 1;
                // Unit 1 means per metre; any other unit stores the raw values as dpi.
                if (unit == 1) {
                    // pixels per metre to dots per inch
                    dpiX = (int)(dpiX / 39.37008f);
                    dpiY = (int)(dpiY / 39.37008f);
                }
                imageInfo.setDpiX(dpiX);
                imageInfo.setDpiY(dpiY);
                ++found;
            }
            else {
                // A negative or overrunning length ends the walk.
                if (chunkLength < 0 || chunkLength > data.length - dataOffset) {
                    return;
                }
                next = dataOffset + chunkLength;
            }
            // skip the chunk CRC
            next += 4;
            // Stops once two IHDR or pHYs chunks have been read.
            if (found == 2) {
                return;
            }
            offset = next;
        }
    }
    
    /**
     * The walk starts after SOI; at each step offset points at a marker and, after adding 2, at
     * the segment length field.
     */
    private static void parseJpeg(final byte[] data, final ImageInfo imageInfo) {
        int next = 0;
        if (!Arrays.equals(copyBytes(data, 0L, 2L), ImageHeaderParser.JPEG_SOI)) {
            return;
        }
        int found = 0;
        int offset = 2;
        while (next < data.length) {
            // marker and segment length must fit in the data
            if (offset < 0 || data.length - offset < 4) {
                return;
            }
            final byte[] marker = copyBytes(data, offset, 2L);
            offset += 2;
            final int segmentLength = (int)readBigEndian(data, offset, 2L);
            // the segment length includes its own two bytes
            if (segmentLength < 2) {
                return;
            }
            // An APP0 segment needs 7 bytes from the length field to hold the 5-byte identifier.
            if (Arrays.equals(marker, ImageHeaderParser.JPEG_APP0)) {
                if (data.length - offset < 7) {
                    return;
                }
                final int idOffset = offset + 2;
                final byte[] identifier = copyBytes(data, idOffset, 5L);
                next = idOffset + 5;
                if (Arrays.equals(identifier, ImageHeaderParser.JFIF_ID)) {
                    // The JFIF density fields end 14 bytes after the length field.
                    if (data.length - offset < 14) {
                        return;
                    }
                    // skip the JFIF version
                    next += 2;
                    final int units = (int)readBigEndian(data, next, 1L);
                    final int xOffset = next + 1;
                    int densityX = (int)readBigEndian(data, xOffset, 2L);
                    final int yOffset = xOffset + 2;
                    int densityY = (int)readBigEndian(data, yOffset, 2L);
                    final int afterDensity = yOffset + 2;
                    // Only unit 2, per centimetre, is converted: 118 / 0.39370078 is 299.7,
                    // truncated to 299; other units are stored unchanged.
                    if (units != 1 && units == 2) {
                        // dots per centimetre to dots per inch
                        densityX = (int)(densityX / 0.39370078f);
                        densityY = (int)(densityY / 0.39370078f);
                    }
                    imageInfo.setDpiX(densityX);
                    imageInfo.setDpiY(densityY);
                    // skip the thumbnail size and the rest of the segment
                    next = afterDensity + 1 + 1 + (segmentLength - 16);
                    ++found;
                }
                else {
                    // Non-JFIF APP0 segments are skipped by their length.
                    next = offset + segmentLength;
                }
            }
            else if (Arrays.equals(marker, ImageHeaderParser.JPEG_SOF0)) {
                // SOF0 needs 7 bytes from the length field for precision, height and width.
                if (data.length - offset < 7) {
                    return;
                }
                // skip the segment length and sample precision
                final int heightOffset = offset + 2 + 1;
                final int height = (int)readBigEndian(data, heightOffset, 2L);
                final int widthOffset = heightOffset + 2;
                imageInfo.setWidth((int)readBigEndian(data, widthOffset, 2L));
                imageInfo.setHeight(height);
                // This sums to offset + segmentLength, so a 17-byte SOF0 leaves next at offset +
                // 17.
                next = widthOffset + 2 + 1 + (segmentLength - 8);
                ++found;
            }
            else {
                // Start of scan ends the walk, because image data follows it.
                if (Arrays.equals(marker, ImageHeaderParser.JPEG_SOS)) {
                    return;
                }
                next = offset + segmentLength;
            }
            // Stops once two APP0-JFIF or SOF0 segments have been read.
            if (found == 2) {
                return;
            }
            offset = next;
        }
    }
    
    /**
     * Returns null when the range is negative or runs past the end, for example offset 4 with
     * length 8 on 10 bytes.
     */
    private static byte[] copyBytes(final byte[] data, final long offset, final long length) {
        if (offset < 0L || length < 0L || offset + length > data.length) {
            return null;
        }
        int sourceIndex = (int)(0L + offset);
        final byte[] copy = new byte[(int)length];
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = data[sourceIndex++];
        }
        return copy;
    }
    
    /**
     * Reads length bytes most significant first, e.g. 00 00 0B 13 gives 2835.
     */
    private static long readBigEndian(final byte[] data, final long offset, final long length) {
        // Callers must keep the range within data, because a null from copyBytes is not handled
        // here.
        final byte[] bytes = copyBytes(data, offset, length);
        long value = 0L;
        for (int i = 0; i < bytes.length; ++i) {
            value = (value << 8 | (long)(bytes[i] & 0xFF));
        }
        return value;
    }
    
    /**
     * Reads length bytes least significant first, e.g. 13 0B 00 00 gives 2835.
     */
    private static long readLittleEndian(final byte[] data, final long offset, final long length) {
        final byte[] bytes = copyBytes(data, offset, length);
        long value = 0L;
        for (int i = bytes.length - 1; i >= 0; --i) {
            value = (value << 8 | (long)(bytes[i] & 0xFF));
        }
        return value;
    }
    
    static {
        ImageHeaderParser.PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        ImageHeaderParser.IHDR_TYPE = "IHDR";
        ImageHeaderParser.PHYS_TYPE = "pHYs";
        ImageHeaderParser.JPEG_SOI = new byte[] { -1, -40 };
        ImageHeaderParser.JPEG_APP0 = new byte[] { -1, -32 };
        ImageHeaderParser.JFIF_ID = new byte[] { 74, 70, 73, 70, 0 };
        ImageHeaderParser.JPEG_SOF0 = new byte[] { -1, -64 };
        ImageHeaderParser.JPEG_SOS = new byte[] { -1, -38 };
        ImageHeaderParser.BMP_MAGIC = new byte[] { 66, 77 };
    }
}
