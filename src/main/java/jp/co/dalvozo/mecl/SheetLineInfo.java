/*
 * Immutable record of one line segment that SheetInfo unpacks from nine engine ints: width, text
 * number, start and end coordinates, color, style and draw order. The constructor adds 0xFF000000
 * to the color before storing it.
 */
package jp.co.dalvozo.mecl;

public class SheetLineInfo {
    /**
     * Number of ints SheetInfo consumes per line and uses to size its buffer; it must equal the
     * constructor's parameter count.
     */
    public static final int LINE_INFO_MEMBER_NUM   = 9;

    private int lineWidth;
    private int textNo;
    private int startPosX;
    private int startPosY;
    private int endPosX;
    private int endPosY;
    private int lineColor;
    private int lineStyle;
    private int drawOrder;

    public SheetLineInfo(int pLineWidth,
            int pTextNo,
            int pStartPosX,
            int pStartPosY,
            int pEndPosX,
            int pEndPosY,
            int pLineColor,
            int pLineStyle,
            int pDrawOrder) {
        lineWidth=pLineWidth;
        textNo=pTextNo;
        startPosX=pStartPosX;
        startPosY=pStartPosY;
        endPosX=pEndPosX;
        endPosY=pEndPosY;
        // Sets the top byte to FF when the passed value's top byte is zero; for example,
        // 0x00FF0000 becomes 0xFFFF0000.
        lineColor=pLineColor+0xFF000000;
        lineStyle=pLineStyle;
        drawOrder=pDrawOrder;
    }

    public int getLineWidth() {
        return lineWidth;
    }
    
    public int getTextNo() {
        return textNo;
    }
    
    public int getStartPosX() {
        return startPosX;
    }

    public int getStartPosY() {
        return startPosY;
    }
   
    public int getEndPosX() {
        return endPosX;
    }
    
    public int getEndPosY() {
        return endPosY;
    }
    
    public int getLineColor() {
        return lineColor;
    }
    
    public int getLineStyle() {
        return lineStyle;
    }
    
    public int getDrawOrder() {
        return drawOrder;
    }
}
