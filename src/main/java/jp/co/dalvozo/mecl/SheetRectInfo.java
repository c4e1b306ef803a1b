/*
 * Immutable record of one rectangle from SheetInfo's nine-int-per-entry buffer: line width, text
 * number, four edges, color, style and a type code. getRect builds a fresh android.graphics.Rect
 * from the stored edges on each call.
 */
package jp.co.dalvozo.mecl;

import android.graphics.Rect;

public class SheetRectInfo {
    /**
     * The type values fit one bit per side with L=1, T=2, R=4 and B=8; for example, LTB is
     * 1+2+8=11 and LTRB is 15.
     */
    public static final int MECL_RECT_TB           = 10;
    public static final int MECL_RECT_LRB          = 13;
    public static final int MECL_RECT_LR           = 5;
    public static final int MECL_RECT_LTRB         = 15;
    public static final int MECL_RECT_LTB          = 11;
    public static final int MECL_RECT_LTR          = 7;
    public static final int MECL_RECT_TRB          = 14;
    /**
     * Ints consumed per rectangle by SheetInfo; it must equal the constructor's nine parameters.
     */
    public static final int RECT_INFO_MEMBER_NUM   = 9;

    private int lineWidth;
    private int textNo;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int lineColor;
    private int lineStyle;
    private int rectType;

    public SheetRectInfo(int pLineWidth,
            int pTextNo,
            int pLeft,
            int pTop,
            int pRight,
            int pBottom,
            int pLineColor,
            int pLineStyle,
            int pRectType) {
        lineWidth=pLineWidth;
        textNo=pTextNo;
        left=pLeft;
        top=pTop;
        right=pRight;
        bottom=pBottom;
        // Same top-byte handling as SheetLineInfo; for example, 0x000000FF becomes 0xFF0000FF.
        lineColor=pLineColor+0xFF000000;
        lineStyle=pLineStyle;
        rectType=pRectType;
    }

    public int getLineWidth() {
        return lineWidth;
    }
    
    public int getTextNo() {
        return textNo;
    }

    public Rect getRect() {
        Rect r;
        // A new Rect each call, so a caller changing it does not alter the stored edges.
        r=new Rect(left,top,right,bottom);
        return (r);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }
    
    public int getRight() {
        return right;
    }
    
    public int getBottom() {
        return bottom;
    }
    
    public int getLineColor() {
        return lineColor;
    }
    
    public int getLineStyle() {
        return lineStyle;
    }
    
    public int getRectType() {
        return rectType;
    }
}
