/*
 * Holds what was learned about one image: file path, a source string, format name, pixel size and
 * horizontal and vertical dpi. ImageHeaderParser fills it through the setters, and toString prints
 * every field.
 */
package jp.co.dalvozo.epub;

final class ImageInfo
{
    /**
     * Format names set in the static block and compared with equals by the header parser.
     */
    public static String FORMAT_BMP;
    public static String FORMAT_PNG;
    public static String FORMAT_JPG;
    public static String FORMAT_UNKNOWN;
    private String imageFile;
    private String imageSrc;
    private String format;
    private int width;
    private int height;
    private int dpiX;
    private int dpiY;
    
    /**
     * Size starts at 0 and dpi at 72, so any field the parser never reaches reports these values.
     */
    public ImageInfo() {
        this.imageFile = null;
        this.imageSrc = null;
        this.format = null;
        this.width = 0;
        this.height = 0;
        this.dpiX = 72;
        this.dpiY = 72;
    }
    
    public final String getImageFile() {
        return this.imageFile;
    }
    
    public final void setImageFile(final String imageFile) {
        this.imageFile = imageFile;
    }
    
    public final String getImageSrc() {
        return this.imageSrc;
    }
    
    public final void setImageSrc(final String imageSrc) {
        this.imageSrc = imageSrc;
    }
    
    public final void setFormat(final String format) {
        this.format = format;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final void setWidth(final int width) {
        this.width = width;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final void setHeight(final int height) {
        this.height = height;
    }
    
    public final int getDpiX() {
        return this.dpiX;
    }
    
    public final void setDpiX(final int dpiX) {
        this.dpiX = dpiX;
    }
    
    public final int getDpiY() {
        return this.dpiY;
    }
    
    public final void setDpiY(final int dpiY) {
        this.dpiY = dpiY;
    }
    
    /**
     * Prints each field in brackets, with null fields shown as null.
     */
    @Override
    public final String toString() {
        return "ImageData: " + "imageFile=[" + this.imageFile + "] " + "imageSrc=[" + this.imageSrc + "] " + "format=[" + this.format + "] " + "width=[" + this.width + "] " + "height=[" + this.height + "] " + "dpiX=[" + this.dpiX + "] " + "dpiY=[" + this.dpiY + "] ";
    }
    
    static {
        ImageInfo.FORMAT_BMP = "BMP";
        ImageInfo.FORMAT_PNG = "PNG";
        ImageInfo.FORMAT_JPG = "JPG";
        ImageInfo.FORMAT_UNKNOWN = "UNKOWN";
    }
}
