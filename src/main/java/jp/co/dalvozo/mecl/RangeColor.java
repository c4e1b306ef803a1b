package jp.co.dalvozo.mecl;

/**
 * One coloured text range for rasterising. MeCL.rasterizeChar sends each range to the engine as
 * the triple mStart, mEnd, mColor.
 */
public class RangeColor {
    public int mStart;
    public int mEnd;
    /**
     * RGB colour, 0xRRGGBB.
     */
    public int mColor;

    public RangeColor() {
    }
}
