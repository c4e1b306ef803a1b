/*
 * Wraps one sheet reported by a MeCL engine. The constructor takes a 15-slot summary array and an
 * error code. When the code is zero, it copies the per-kind counts and sheet numbers. Then, for
 * each kind with a nonzero count, it allocates a flat int buffer, has mecl fill it, and unpacks it
 * into typed entry objects. Callers then read counts and fetch entries by index, and an index at
 * or past the count gives null. Reference-image strings are fetched on first use and cached, while
 * pixel, caption and font queries are forwarded to the same mecl instance.
 */
package jp.co.dalvozo.mecl;

public class SheetInfo {
    // データ・静的
    public static final int DATA_NUM_INFO_NUM         = 15;

    // データ・シート情報
    public static final int DATA_INFO_CHAR_NO         =  0;
    public static final int DATA_INFO_LINE_NO         =  1;
    public static final int DATA_INFO_FRAME_LINE_NO   =  2;
    public static final int DATA_INFO_RECT_NO         =  3;
    public static final int DATA_INFO_CHAR_BG_NO      =  4;
    public static final int DATA_INFO_FRAME_BG_NO     =  5;
    public static final int DATA_INFO_IMG_NO          =  6;
    public static final int DATA_INFO_GAIJI_NO        =  7;
    public static final int DATA_INFO_WPAGE_NO        =  8;
    public static final int DATA_INFO_SHEET_NO        =  9;
    public static final int DATA_INFO_TOP_TEXT_NO     = 10;
    public static final int DATA_INFO_LAST_TEXT_NO    = 11;
    public static final int DATA_INFO_REF_INDEX       = 12;
    public static final int DATA_INFO_LAST_PAGE_FLG_NO= 13;
    public static final int DATA_INFO_MIHIRAKI_FLG_NO = 14;

    // エラー・静的
    public static final int MECL_ERR_NO_MEMORY            =  -1;
    public static final int MECL_ERR_NO_DATA              =  -2;

    // エラー・データ
    public static final int MECL_ERR_NO_PAGE_DATA         =  -3;

    // エラー・変換データ
    public static final int MECL_CERR_NO_SPACE            = -100;
    public static final int MECL_CERR_INVALID_CONSTRUCTION= -101;
    public static final int MECL_CERR_INVALID_RUBYFMT     = -102;
    public static final int MECL_CERR_INVALID_IMGSIZE     = -103;
    public static final int MECL_CERR_INVALID_IMGFMT      = -104;
    public static final int MECL_CERR_INVALID_IMGPUT      = -105;
    public static final int MECL_CERR_INVALID_EXCMAIN     = -106;
    public static final int MECL_CERR_COMMANDPROC         = -107;
    public static final int MECL_CERR_FAILURE             = -108;

    /**
     * Kept after construction because reference-image lookups and every pixel, caption and font
     * call are forwarded to it.
     */
    private MeCL mecl = null;
    /**
     * Zero means the sheet loaded. Any other value leaves every count at 0 and the numbers below
     * at their defaults, and makes the ref and pixel methods return null, 0 or do nothing.
     */
    private int errorCode = 0;
    private int sheetNo = -1;
    private int topTextNo = -1;
    private int lastTextNo = -1;
    private int refIndex = -1;
    private int lastPageFlg = -1;
    private int mihirakiFlg = 0;
    private int charCount = 0;
    /**
     * Each array is paired with the count after it. It is filled only when that count is nonzero
     * and the matching mecl create call returns 0, and its length then equals the count.
     */
    private SheetLineInfo[] lines = null;
    private int lineCount = 0;
    private SheetLineInfo[] frameLines = null;
    private int frameLineCount = 0;
    private SheetRectInfo[] rects = null;
    private int rectCount = 0;
    private SheetBgInfo[] charBgs = null;
    private int charBgCount = 0;
    private SheetBgInfo[] frameBgs = null;
    private int frameBgCount = 0;
    private SheetImgInfo[] imgs = null;
    private int imgCount = 0;
    private SheetGaijiInfo[] gaijis = null;
    private int gaijiCount = 0;
    private SheetWPageInfo[] wPages = null;
    private int wPageCount = 0;
    /**
     * Three strings from mecl.getRefImageInfo. Slot 0 is passed back as the group-image key, slot
     * 1 is returned as the title and slot 2 as the caption. The array is null until the first ref
     * lookup.
     */
    private String[] refImageStrings = null;

    /**
     * When error is 0, rInt must have at least DATA_NUM_INFO_NUM entries. Kinds are loaded in a
     * fixed order, images first and page-style entries last, each only if its count is nonzero. A
     * nonzero return from a create call leaves that kind's array unset.
     */
    public SheetInfo(MeCL m,int[] rInt,int error) {
        int iAmari;
        mecl=m;
        errorCode=error;
        if (errorCode==0) {
            charCount=rInt[DATA_INFO_CHAR_NO];
            lineCount=rInt[DATA_INFO_LINE_NO];
            frameLineCount=rInt[DATA_INFO_FRAME_LINE_NO];
            rectCount=rInt[DATA_INFO_RECT_NO];
            charBgCount=rInt[DATA_INFO_CHAR_BG_NO];
            frameBgCount=rInt[DATA_INFO_FRAME_BG_NO];
            imgCount=rInt[DATA_INFO_IMG_NO];
            gaijiCount=rInt[DATA_INFO_GAIJI_NO];
            wPageCount=rInt[DATA_INFO_WPAGE_NO];
            sheetNo=rInt[DATA_INFO_SHEET_NO];
            topTextNo=rInt[DATA_INFO_TOP_TEXT_NO];
            lastTextNo=rInt[DATA_INFO_LAST_TEXT_NO];
            refIndex=rInt[DATA_INFO_REF_INDEX];
            lastPageFlg=rInt[DATA_INFO_LAST_PAGE_FLG_NO];
            mihirakiFlg=rInt[DATA_INFO_MIHIRAKI_FLG_NO];
            if (imgCount!=0) {
                // Seventeen ints per image, the number loadImgs consumes per entry; for example, 3
                // images need a 51-int buffer.
                iAmari=imgCount*17;
                int[] rImgInfos=new int[iAmari];
                if (mecl.createImgInfo(rImgInfos)==0) loadImgs(rImgInfos);
            }
            if (lineCount!=0) {
                // The buffer holds count times values per line, so 4 lines of 9 values need 36
                // ints, which loadLines walks 9 at a time.
                iAmari=lineCount*SheetLineInfo.LINE_INFO_MEMBER_NUM;
                int[] rLineInfos=new int[iAmari];
                if (mecl.createLineInfo(-1,rLineInfos)==0) loadLines(rLineInfos);
            }
            if (frameLineCount!=0) {
                iAmari=frameLineCount*SheetLineInfo.LINE_INFO_MEMBER_NUM;
                int[] rFrameLineInfos=new int[iAmari];
                if (mecl.createFrameLineInfo(rFrameLineInfos)==0) loadFrameLines(rFrameLineInfos);
            }
            if (rectCount!=0) {
                iAmari=rectCount*SheetRectInfo.RECT_INFO_MEMBER_NUM;
                int[] rRectInfos=new int[iAmari];
                if (mecl.createRectInfo(-1,rRectInfos)==0) loadRects(rRectInfos);
            }
            if (charBgCount!=0) {
                // Seven ints per background entry, matching the seven values loadCharBgs passes to
                // each SheetBgInfo. Frame backgrounds and gaiji use the same per-entry size.
                iAmari=charBgCount*7;
                int[] rCharBgInfos=new int[iAmari];
                if (mecl.createCharBgInfo(-1,rCharBgInfos)==0) loadCharBgs(rCharBgInfos);
            }
            if (frameBgCount!=0) {
                iAmari=frameBgCount*7;
                int[] rFrameBgInfos=new int[iAmari];
                if (mecl.createFrameBgInfo(rFrameBgInfos)==0) loadFrameBgs(rFrameBgInfos);
            }
            if (gaijiCount!=0) {
                iAmari=gaijiCount*7;
                int[] rGaijiInfos=new int[iAmari];
                if (mecl.createGaijiInfo(-1,rGaijiInfos)==0) loadGaijis(rGaijiInfos);
            }
            if (wPageCount!=0) {
                // With one int per page-style entry, the buffer is exactly wPageCount long.
                iAmari=wPageCount*SheetWPageInfo.WPAGE_INFO_MEMBER_NUM;
                int[] rWPageInfos=new int[iAmari];
                if (mecl.createWPageInfo(rWPageInfos)==0) loadWPages(rWPageInfos);
            }
        }
    }

    public int getErrorCode() {
        return (errorCode);
    }

    /**
     * Stays at -1 when construction had a nonzero error code, as do getTopTextNo, getLastTextNo
     * and getRefIndex.
     */
    public int getSheetNo() {
        return (sheetNo);
    }

    public int getTopTextNo() {
        return (topTextNo);
    }

    public int getLastTextNo() {
        return (lastTextNo);
    }

    public int getRefIndex() {
        return (refIndex);
    }

    /**
     * Returns 0 without asking mecl when errorCode is nonzero. Otherwise it makes sure the ref
     * strings are cached and passes slot 0 as the group key with the engine's data source.
     */
    public int getRefGroupImageCount() {
        int ret=0;
        if (errorCode==0) {
            loadRefStrings();
            ret=mecl.getGroupImageCount(mecl.getDataSource(),refImageStrings[0]);
        }
        return (ret);
    }

    public byte[] getRefGroupImageBytes(int index) {
        byte[] ret;
        if (errorCode!=0) ret=null;
        else {
            loadRefStrings();
            // Uses the cached slot-0 key with the fixed argument 3 and the caller's index.
            ret=mecl.getGroupImage(mecl.getDataSource(),refImageStrings[0],3,index);
        }
        return (ret);
    }

    public byte[] getRefImageBytes() {
        byte[] ret;
        if (errorCode!=0) ret=null;
        else {
            loadRefStrings();
            // Differs from getRefGroupImageBytes only in passing the fixed arguments 0 and 0
            // instead of 3 and index.
            ret=mecl.getGroupImage(mecl.getDataSource(),refImageStrings[0],0,0);
        }
        return (ret);
    }

    public String getRefImageTitle() {
        String ret;
        if (errorCode!=0) ret=null;
        else {
            loadRefStrings();
            // Slot 1 of the cache. The first call of any ref method triggers the single mecl
            // lookup.
            ret=refImageStrings[1];
        }
        return (ret);
    }

    public String getRefImageCaption() {
        String ret;
        if (errorCode!=0) ret=null;
        else {
            loadRefStrings();
            // Slot 2 of the same cache, filled by that same lookup.
            ret=refImageStrings[2];
        }
        return (ret);
    }

    /**
     * Fetches only once. After the first call, refImageStrings is non-null, so every later ref
     * getter reuses the same three strings obtained for refIndex.
     */
    private void loadRefStrings() {
        if (refImageStrings==null) {
            refImageStrings=new String[3];
            mecl.getRefImageInfo(mecl.getDataSource(),refIndex,refImageStrings);
        }
    }

    /**
     * Any nonzero flag counts as last page. After a failed construction, lastPageFlg keeps its -1
     * default, so this returns true. isMihiraki returns false in that case because mihirakiFlg
     * defaults to 0.
     */
    public boolean isLastPage() {
        boolean ret;
        ret=(lastPageFlg!=0);
        return (ret);
    }

    public boolean isMihiraki() {
        boolean ret;
        ret=(mihirakiFlg!=0);
        return (ret);
    }

    /**
     * Renders the whole engine area at origin 0,0 and dpi 256, with no range colors and non-CMYK
     * output. The buffer must hold at least area width times area height ints, or nothing is
     * drawn.
     */
    public void getPixels(int[] rPixels) {
        getPixels(rPixels,mecl.getAreaWidth(),mecl.getAreaHeight(),0,0,256,null,false);
    }

    /**
     * ピクセル情報を作成します。
     */
    @Deprecated
    public int[] getPixels(RangeColor[] rangeColors,boolean cmykImg) {
        int areaWidth,areaHeight;
        int[] ret;
        if (errorCode!=0) ret=null;
        else {
            areaWidth=mecl.getAreaWidth();
            areaHeight=mecl.getAreaHeight();
            // Allocates width times height ints; for example, 600 by 800 gives 480000. Unlike the
            // eight-argument overload, it passes zero width, height and offsets with dpi 256 to
            // rasterizeChar.
            ret=new int[areaWidth*areaHeight];
            mecl.rasterizeChar(ret,0,0,0,0,256,rangeColors,cmykImg);
        }
        return (ret);
    }

    /**
     * ピクセル情報を作成します。
     * @param rPixels 作成先
     * @param areaWidth 領域の幅
     * @param areaHeight 領域の高さ
     * @param left 基準位置
     * @param top 基準位置
     * @param dpi 出力解像度
     * @param rangeColors 文字色
     * @param cmykImg CMYK画像
     */
    public void getPixels(int[] rPixels,int areaWidth,int areaHeight,int left,int top,int dpi,RangeColor[] rangeColors,boolean cmykImg) {
        // Silently skips rendering on a load error or when the buffer is too small. A 100 by 50
        // area needs at least 5000 ints, so a 4999-int buffer is left untouched.
        if (errorCode==0 && rPixels.length>=areaWidth*areaHeight) {
            mecl.rasterizeChar(rPixels,areaWidth,areaHeight,left,top,dpi,rangeColors,cmykImg);
        }
    }

    /**
     * The caption, character-id and font-list calls here are forwarded to mecl directly, without
     * consulting errorCode.
     */
    public void getCaptionPixels(int[] rCapBuf,int gaijiCount) {
        mecl.rasterizeCaptionChar(rCapBuf,gaijiCount);
    }
    public int getCaptionHeight(int gaijiCount) {
        return mecl.getCaptionHeight(gaijiCount);
    }
    public int getSheetCharCID(int gid) {
        return mecl.getSheetCharId(gid);
    }
    public int getUsedFontNoList(int[] dst) {
        return mecl.getSheetUsedFontNoList(dst);
    }

    /**
     * Only a count: unlike the kinds below, per-character data is not unpacked into objects here.
     */
    public int getCharCount() {
        return (charCount);
    }

    public int getLineCount() {
        return (lineCount);
    }

    /**
     * Returns null when index is at or past lineCount. Every other get...Info method below applies
     * the same rule against its own count.
     */
    public SheetLineInfo getLineInfo(int index) {
        SheetLineInfo sli;

        if (index<lineCount) sli=lines[index];
        else sli=null;
        return (sli);
    }

    public int getFrameLineCount() {
        return (frameLineCount);
    }

    public SheetLineInfo getFrameLineInfo(int index) {
        SheetLineInfo sli;

        if (index<frameLineCount) sli=frameLines[index];
        else sli=null;
        return (sli);
    }

    public int getRectCount() {
        return (rectCount);
    }

    public SheetRectInfo getRectInfo(int index) {
        SheetRectInfo sri;

        if (index<rectCount) sri=rects[index];
        else sri=null;
        return (sri);
    }

    public int getCharBgCount() {
        return (charBgCount);
    }

    public SheetBgInfo getCharBgInfo(int index) {
        SheetBgInfo sbi;

        if (index<charBgCount) sbi=charBgs[index];
        else sbi=null;
        return (sbi);
    }

    public int getFrameBgCount() {
        return (frameBgCount);
    }

    public SheetBgInfo getFrameBgInfo(int index) {
        SheetBgInfo sbi;

        if (index<frameBgCount) sbi=frameBgs[index];
        else sbi=null;
        return (sbi);
    }

    public int getImgCount() {
        return (imgCount);
    }

    public SheetImgInfo getImgInfo(int index) {
        SheetImgInfo sii;

        if (index<imgCount) sii=imgs[index];
        else sii=null;
        return (sii);
    }

    public int getGaijiCount() {
        return (gaijiCount);
    }

    public SheetGaijiInfo getGaijiInfo(int index) {
        SheetGaijiInfo sii;

        if (index<gaijiCount) sii=gaijis[index];
        else sii=null;
        return (sii);
    }

    public int getWPageCount() {
        return (wPageCount);
    }

    public SheetWPageInfo getWPageInfo(int index) {
        SheetWPageInfo sii;

        if (index<wPageCount) sii=wPages[index];
        else sii=null;
        return (sii);
    }

    /**
     * Unpacks nine ints per line in SheetLineInfo's argument order, so line ii starts at offset
     * 9*ii; for example, the third line reads offsets 18 to 26. A null buffer or zero count leaves
     * lines null and reports true.
     */
    private boolean loadLines(int[] pInts) {
        boolean ret=false;
        int iRead;
        if (pInts==null) {
            lines=null;
            ret=true;
        }
        else if (lineCount==0) {
            lines=null;
            ret=true;
        }
        else {
            lines=new SheetLineInfo[lineCount];
            if (lines!=null) {
                iRead=0;
                for (int ii=0;ii<lineCount;ii++) {
                    lines[ii]=new SheetLineInfo(pInts[iRead++], // lineWidth
                            pInts[iRead++],                     // textNo
                            pInts[iRead++],                     // startPosX
                            pInts[iRead++],                     // startPosY
                            pInts[iRead++],                     // endPosX
                            pInts[iRead++],                     // endPosY
                            pInts[iRead++],                     // lineColor
                            pInts[iRead++],                     // lineStyle
                            pInts[iRead++]);                    // drawOrder
                    if (lines[ii]==null) return (false);
                }
                ret=true;
            }
        }
        return (ret);
    }

    /**
     * Same layout and rules as loadLines, writing frameLines and bounded by frameLineCount.
     */
    private boolean loadFrameLines(int[] pInts) {
        boolean ret=false;

        int iRead;
        if (pInts==null) {
            frameLines=null;
            ret=true;
        }
        else if (frameLineCount==0) {
            frameLines=null;
            ret=true;
        }
        else {
            frameLines=new SheetLineInfo[frameLineCount];
            if (frameLines!=null) {
                iRead=0;
                for (int ii=0;ii<frameLineCount;ii++) {
                    frameLines[ii]=new SheetLineInfo(pInts[iRead++], // lineWidth
                            pInts[iRead++],                          // textNo
                            pInts[iRead++],                          // startPosX
                            pInts[iRead++],                          // startPosY
                            pInts[iRead++],                          // endPosX
                            pInts[iRead++],                          // endPosY
                            pInts[iRead++],                          // lineColor
                            pInts[iRead++],                          // lineStyle
                            pInts[iRead++]);                         // drawOrder
                    if (frameLines[ii]==null) return (false);
                }
                ret=true;
            }
        }
        return (ret);
    }

    private boolean loadRects(int[] pInts) {
        boolean ret=false;
        int iRead;
        // Reset before the checks, so a null buffer or zero count leaves no earlier array behind.
        rects=null;
        if (pInts==null) ret=true;
        else if (rectCount==0) ret=true;
        else {
            rects=new SheetRectInfo[rectCount];
            if (rects!=null) {
                iRead=0;
                for (int ii=0;ii<rectCount;ii++) {
                    // Nine ints per rectangle in SheetRectInfo's argument order, the same count as
                    // RECT_INFO_MEMBER_NUM, which sized the buffer.
                    rects[ii]=new SheetRectInfo(pInts[iRead++], // lineWidth
                            pInts[iRead++],                     // textNo
                            pInts[iRead++],                     // left
                            pInts[iRead++],                     // top
                            pInts[iRead++],                     // right
                            pInts[iRead++],                     // bottom
                            pInts[iRead++],                     // lineColor
                            pInts[iRead++],                     // lineStyle
                            pInts[iRead++]);                    // rectType
                    if (rects[ii]==null) return (false);
                }
                ret=true;
            }
        }
        return (ret);
    }

    private boolean loadCharBgs(int[] pInts) {
        boolean ret=false;

        int iRead;
        charBgs=null;
        if (pInts==null) ret=true;
        else if (charBgCount==0) ret=true;
        else {
            charBgs=new SheetBgInfo[charBgCount];
            if (charBgs!=null) {
                iRead=0;
                for (int ii=0;ii<charBgCount;ii++) {
                    // Seven ints per entry consumed in order, so entry ii starts at offset 7*ii.
                    charBgs[ii]=new SheetBgInfo(pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++]);
                    if (charBgs[ii]==null) return (false);
                }
                ret=true;
            }
        }
        return (ret);
    }
    /**
     * Same unpacking as loadCharBgs, for frame backgrounds bounded by frameBgCount.
     */
    private boolean loadFrameBgs(int[] pInts) {
        boolean ret=false;
        int iRead;

        frameBgs=null;
        if (pInts==null) ret=true;
        else if (frameBgCount==0) ret=true;
        else {
            frameBgs=new SheetBgInfo[frameBgCount];
            if (frameBgs!=null) {
                iRead=0;
                for (int ii=0;ii<frameBgCount;ii++) {
                    frameBgs[ii]=new SheetBgInfo(pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++],
                            pInts[iRead++]);
                    if (frameBgs[ii]==null) return (false);
                }
                ret=true;
            }
        }
        return (ret);
    }

    /**
     * Returns false when errorCode is nonzero. Besides its 17 buffer ints, each image gets its
     * index, the engine, and a file name and caption string that mecl returns for that same index.
     * Buffer order and mecl's image indexes must therefore line up.
     */
    private boolean loadImgs(int[] pInts) {
        int iRead;
        boolean ret=false;
        if (errorCode!=0) ret=false;
        else {
            imgs=null;
            if (pInts==null) {
                ret=true;
            } else if (imgCount==0) {
                ret=true;
            } else {
                imgs=new SheetImgInfo[imgCount];
                if (imgs != null) {
                    iRead=0;
                    // Image i reads offsets 17*i to 17*i+16; for example, the second image reads
                    // 17 to 33.
                    for (int i=0; i < imgCount; i++) {
                        // 1画像につき17個の値を順に渡す
                        imgs[i] = new SheetImgInfo(i, mecl, mecl.getImgFileName(i),
                                pInts[iRead++], pInts[iRead++], pInts[iRead++], pInts[iRead++],
                                pInts[iRead++], pInts[iRead++], pInts[iRead++], pInts[iRead++],
                                pInts[iRead++], pInts[iRead++], pInts[iRead++], pInts[iRead++],
                                pInts[iRead++], pInts[iRead++], pInts[iRead++], pInts[iRead++],
                                pInts[iRead++],
                                mecl.getCapString(i));
                        if (imgs[i] == null) {
                            ret=false;
                            break;
                        }
                        ret=true;
                    }
                }
            }
        }
        return (ret);
    }

    /**
     * Fetches each gaiji's file name from mecl by index before unpacking its seven ints. When
     * errorCode is nonzero, it returns false without touching gaijis.
     */
    private boolean loadGaijis(int[] pInts) {
        boolean ret=false;

        int i,iRead;

        if (errorCode!=0) ret=false;
        else {
            gaijis=null;
            if (pInts==null) ret=true;
            else if (gaijiCount==0) ret=true;
            else {
                gaijis=new SheetGaijiInfo[gaijiCount];
                if (gaijis!=null) {
                    iRead=0;
                    for (i=0;i<gaijiCount;i++) {
                        String fileName=mecl.getGaijiFileName(i);
                        gaijis[i]=new SheetGaijiInfo(mecl,fileName,
                                pInts[iRead++],
                                pInts[iRead++],
                                pInts[iRead++],
                                pInts[iRead++],
                                pInts[iRead++],
                                pInts[iRead++],
                                pInts[iRead++]);
                        if (gaijis[i]==null) {
                            ret=false;
                            break;
                        }
                        ret=true;
                    }
                }
            }
        }

        return (ret);
    }

    /**
     * Each page-style entry takes one buffer int plus two file names fetched from mecl by the same
     * index, built with the three-argument SheetWPageInfo constructor.
     */
    private boolean loadWPages(int[] pInts) {
        int i,iRead;
        boolean ret=false;
        String fileName, fileName2;

        if (errorCode!=0) return (ret);
        wPages=null;
        if (pInts==null) ret=true;
        else if (wPageCount==0) ret=true;
        else {
            wPages=new SheetWPageInfo[wPageCount];
            if (wPages!=null) {
                iRead=0;
                for (i=0;i<wPageCount;i++) {
                    fileName=mecl.getWPageFileName(i);
                    fileName2=mecl.getWPageFileName2(i);
                    wPages[i]=new SheetWPageInfo(pInts[iRead++], fileName, fileName2);
                    if (wPages[i]==null) {
                        ret=false;
                        break;
                    }
                    ret=true;
                }
            }
        }
        return (ret);
    }
}
