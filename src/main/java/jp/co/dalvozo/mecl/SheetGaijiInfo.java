package jp.co.dalvozo.mecl;

import android.graphics.Rect;

/**
 * One gaiji (an external character drawn as an image) of a sheet or of an image caption. It is
 * built from its file name and seven ints, which the engine writes per gaiji into the
 * createGaijiInfo buffer in this order:
 * <ol start="0">
 * <li>textNo: text position of the gaiji's character, as for the other sheet records</li>
 * <li>left</li>
 * <li>top</li>
 * <li>right</li>
 * <li>bottom: the four edges of the drawing rectangle, in the same sheet coordinates as
 * SheetBgInfo and SheetRectInfo</li>
 * <li>anchorID: nonzero when the gaiji is a link, 0 otherwise</li>
 * <li>capIndex: the caption index the record was asked for (the createGaijiInfo argument), -1
 * for the sheet body</li>
 * </ol>
 * Only the rectangle and the anchor id are kept; textNo and capIndex are not read on this side.
 */
public class SheetGaijiInfo {
    private MeCL mecl;
    private String fileName;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int anchorID;

    public SheetGaijiInfo(MeCL m,
            String pFileName,
            int pTextNo,
            int pLeft,
            int pTop,
            int pRight,
            int pBottom,
            int pAnchorID,
            int pCapIndex) {
        mecl=m;
        fileName=pFileName;
        left=pLeft;
        top=pTop;
        right=pRight;
        bottom=pBottom;
        anchorID=pAnchorID;
    }

    /**
     * Builds a new Rect on every call, so callers can change it without affecting this object.
     */
    public Rect getGaijiRect() {
        return new Rect(left,top,right,bottom);
    }

    public int getAnchorID() {
        return anchorID;
    }

    /**
     * Reads the gaiji image of the current content with the same size-then-fill protocol as
     * MeCL.getImage: null when the size query gives 0 or less, or when the fill call fails.
     */
    public byte[] getGaijiImgFile() {
        byte[] data = null;
        int size = mecl.readGaijiImage(mecl.getDataSource(), fileName, null);
        if (size > 0) {
            data = new byte[size];
            if (mecl.readGaijiImage(mecl.getDataSource(), fileName, data) <= 0) {
                data = null;
            }
        }
        return data;
    }
}
