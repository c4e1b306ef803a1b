/*
 * Wraps a native layout and rendering library behind one Java object that holds an integer native
 * handle and moves through four lifecycle steps. Construction creates the handle and checks the
 * user id, initializeDoc readies the document, a setDataSource variant picks the content, and a
 * composite call lays out one sheet. Later queries for search, hit testing, text ranges and
 * rasterizing need the composed state and throw IllegalStateException otherwise. Most calls are
 * thin pass-throughs that add the handle, while results of variable size use two calls: one with a
 * null buffer to ask the size, then one to allocate and fill. A single static lock serializes the
 * native calls made inside synchronized blocks across every instance, and release returns the
 * object to the idle state.
 */
package jp.co.dalvozo.mecl;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.InvalidKeyException;

public class MeCL {
    
    /**
     * Lifecycle values kept in the state field. Guards compare them numerically, so a check such
     * as state < STATE_SET_DATA accepts both STATE_SET_DATA and STATE_COMPOSITED. Values rise
     * through the setters below, except that choosing new data drops a composed object back to
     * STATE_SET_DATA and release resets it to STATE_IDLE.
     */
    public static final int	STATE_IDLE			= 0;
    public static final int	STATE_INITIALIZED	= 1;
    public static final int	STATE_SET_DATA		= 2;
    public static final int	STATE_COMPOSITED	= 3;
    
    /**
     * Size classes picked by the font-mode constructor from the screen diagonal in whole inches:
     * up to 5 is small, up to 7 is medium, anything larger is large. The chosen class is handed to
     * the native root-path setup.
     */
    public static final int	DISPLAY_SIZE_TYPE_SMALL = 0;
    public static final int	DISPLAY_SIZE_TYPE_MIDIUM = 1;
    public static final int	DISPLAY_SIZE_TYPE_LARGE = 2;
    public static final int	DISPLAY_SIZE_THRESHOLD_SMALL = 5;
    public static final int	DISPLAY_SIZE_THRESHOLD_MIDIUM = 7;

    /**
     * Handle returned by the native root-path setup and passed as the first argument to each
     * instance native call. It is 0 before construction finishes and again after release.
     */
    private int nativeHandle = 0;
    /**
     * Static, so it is shared by all instances: every synchronized block in this class, instance
     * or static, excludes all the others, not only those on the same object.
     */
    static Object syncLock = new Object();
    
    /**
     * Path last given to a setDataSource variant. It is stored before the native call, so a failed
     * call still leaves the new path here.
     */
    private String dataSource				= null;
    /**
     * Set by every constructor and by initializeDoc. The no-argument initializeDoc passes these
     * stored values to the native side.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Drawable area. initializeDoc and updateDisplaySize set it equal to the display size, and
     * only updateAreaSize changes it on its own.
     */
    private int areaWidth;
    private int areaHeight;
    private int dpi;
    
    /**
     * Sheet number of the last composition attempt, -1 until compositeBySheetNo first runs. It is
     * assigned even when that composition then throws.
     */
    private int sheetNo						= -1;
    /**
     * Fifteen-int output buffer filled by nativeCompositionBySheetNo. The same array is refilled
     * by every composition on this instance and passed to each new SheetInfo.
     */
    private int[] compositionBuffer			= new int[15];
    
    /**
     * Set only by the test constructor. It makes readGaijiImage use the alternate lookup with
     * logging.
     */
    private boolean testMode				= false;
    private int displaySizeType				= -1;
    private int state						= STATE_IDLE;
    /**
     * Passed unchanged to nativeLoadBookform by getBookform; it stays 0 unless
     * setCompatibilityMode is called.
     */
    private int compatibilityMode			= 0;
    
    static {
        // The library must be loaded before any native method is bound, and nativeClassInit then
        // runs once per class initialization. If loading fails, System.loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("mecl");
        nativeClassInit();
    }

    /**
     * When fontMode is true, measures the screen to choose the size class, then creates the native
     * handle. The native id check must then return 0 and the native user id must be non-negative;
     * either failure throws InvalidKeyException after the handle has already been assigned.
     */
    public MeCL(String fontDir, AssetManager assets, int displayWidth, int displayHeight, int dpi,
                String userId, boolean fontMode) throws InvalidKeyException, IOException,
                UnsupportedVersionException {
        this.displayWidth	= displayWidth;
        this.displayHeight	= displayHeight;
        this.dpi			= dpi;
        if (fontMode) {
            // The pixel diagonal divided by dpi gives inches, which are rounded half-up to one
            // decimal; intValue then drops the fraction. Example: 1080x1920 at 480 dpi gives about
            // 2202.9 / 480 = 4.589, rounded to 4.6 and truncated to 4, so small; 1600x2560 at 320
            // dpi gives about 9.43, then 9.4, then 9, so large. A dpi of 0 makes the quotient
            // infinite or NaN, and new BigDecimal then throws NumberFormatException.
            double wScale = Math.pow((double)this.displayWidth, 2) + Math.pow((double)this.displayHeight, 2);
            double hScale = Math.sqrt(wScale) / (double)this.dpi;
            double inchScale = new BigDecimal(hScale).setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
            // Because rounding happens before truncation, 5.96 inches becomes 6.0 and lands in
            // medium, while 5.94 becomes 5.9, truncates to 5 and stays small.
            if (inchScale <= DISPLAY_SIZE_THRESHOLD_SMALL) {
                this.displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
            } else if (inchScale <= DISPLAY_SIZE_THRESHOLD_MIDIUM) {
                this.displaySizeType = DISPLAY_SIZE_TYPE_MIDIUM;
            } else {
                this.displaySizeType = DISPLAY_SIZE_TYPE_LARGE;
            }
        } else {
            // Without font mode the size class is fixed at small, whatever the dimensions.
            this.displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
        }
        // Normal mode passes a buffer count and buffer size of 0 and no font paths; the test
        // constructor is the one that supplies them.
        nativeHandle = nativeInitializeRootPath(fontDir, assets, displaySizeType, 0, 0, null, null, null, null, null, null);
        // The native id check must return exactly 0. Any other value rejects the userId, which is
        // null when the shorter constructors are used.
        if (nativeCheckShopId(nativeHandle, userId) != 0) {
            throw new InvalidKeyException();
        }
        if (nativeGetUserId(nativeHandle) < 0) {
        	throw new InvalidKeyException();
        }
    }

    /**
     * Convenience form that turns on font-mode size detection.
     */
    public MeCL(String fontDir, AssetManager assets, int displayWidth, int displayHeight, int dpi,
                String userId) throws InvalidKeyException, IOException,
                UnsupportedVersionException {
        this(fontDir, assets, displayWidth, displayHeight, dpi, userId, true);
    }

    /**
     * Passes a null userId through to the native id check.
     */
    public MeCL(String fontDir, AssetManager assets, int displayWidth, int displayHeight, int dpi)
                throws InvalidKeyException, IOException,
                UnsupportedVersionException {
        this(fontDir, assets, displayWidth, displayHeight, dpi, null);
    }

    /**
     * Test-mode constructor: sets testMode, fixes the size class at small, and gives the native
     * setup a buffer count of 1 along with the buffer size and explicit font paths. Unlike the
     * other constructors, it runs no id checks after creating the handle.
     */
    public MeCL(String fontDir, AssetManager assets, int displayWidth, int displayHeight, int dpi,
         int bufferSize, String rootFont, String reserveFont1, String reserveFont2,
         String reserveFont3, String bk1FontFlagPath, String gb3FontFlagPath,	String kc5FontFlagPath)
         		throws InvalidKeyException, IOException, UnsupportedVersionException {
        testMode = true;
        this.displayWidth	= displayWidth;
        this.displayHeight	= displayHeight;
        this.dpi			= dpi;
        displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
        nativeHandle = nativeInitializeRootPath( fontDir, assets, displaySizeType, 1,
                bufferSize, rootFont, reserveFont1, reserveFont2, reserveFont3, bk1FontFlagPath,
                gb3FontFlagPath );
    }
    
    /**
     * Takes effect on the next getBookform call, which passes the value to the native bookform
     * loader.
     */
    public void setCompatibilityMode(int value) {
        this.compatibilityMode = value;
    }

    /**
     * Static, so it needs no instance, and it does not take syncLock.
     */
    public static void setResources(Resources resources) {
        nativeSetResources(resources);
    }

    public int getState() {
        return state;
    }

    final int getDisplaySizeType() {
        return displaySizeType;
    }

    final int[] getBookform() {
        return nativeLoadBookform(nativeHandle, compatibilityMode);
    }

    final int[] getViewerValidity( ) {
        return nativeGetViewerValidity( nativeHandle );
    }
    
    final int[] getViewerDefaultValue( ) {
        return nativeGetViewerDefaultValue( nativeHandle );
    }
    
    public int[] getViewerOverrideValue( String userFontFlag, String userMojiFlag ) {
    	return nativeGetViewerOverrideValue( nativeHandle, userFontFlag, userMojiFlag );
    }
    
    final String getMccVersion() {
        return nativeGetMccVersion(nativeHandle);
    }
    
    /**
     * Same native call the constructor uses to reject negative ids.
     */
    final int getUserId() {
    	return nativeGetUserId(nativeHandle);
    }

    final String getBookInfo(int type) {
        return nativeGetBookInfo(nativeHandle, type);
    }
    
    final int getContentNum() {
        return nativeGetContentNum(nativeHandle);
    }

    final String getContentName(int contentId) {
        return nativeGetContentName(nativeHandle, contentId);
    }

    final String getContentDir(int contentId) {
        return nativeGetContentDir(nativeHandle, contentId);
    }

    final int getContentSize(int contentId) {
        return nativeGetContentSize(nativeHandle, contentId);
    }

    final int[] getFontInfo(int[] fontInfo) {
        return nativeGetFontInfo(nativeHandle, fontInfo);
    }

    final String getFontLabel(int fontId) {
        return nativeGetFontLabel(nativeHandle, fontId);
    }
    
    /**
     * Passes the font registration values to the native side unchanged and returns its result,
     * with no lock and no state check.
     */
    public int addStorageFont(String fontDir, String fontLabel, int iFontNo, int iCMapNo0, int iCFileNo,
            int iCMapNo1, int isMonospace, int nFontType, int isCaption) {
        return nativeAddStorageFont(nativeHandle, fontDir, fontLabel, iFontNo, iCMapNo0, iCFileNo, iCMapNo1, isMonospace, nFontType, isCaption);
    }

    /**
     * Like addStorageFont, but the font is given by a file path and a font index array instead of
     * a directory and label.
     */
    public int addRawFont(String fontPath, int[] fontIndex, int iFontNo, int iCMapNo0, int iCFileNo,
            int iCMapNo1, int isMonospace, int nFontType, int isCaption) {
        return nativeAddRawFont(nativeHandle, fontPath, fontIndex, iFontNo, iCMapNo0, iCFileNo, iCMapNo1, isMonospace, nFontType, isCaption);
    }

    public void setAvailableFontFlag(int fontFlag) {
        nativeSetAvailableFontFlag(nativeHandle, fontFlag);
    }

    final String getUtf16Text(String textId) {
        return nativeGetUtf16Text(nativeHandle, textId);
    }

    public String getContentOriginalText(String fileName) {
        return nativeGetContentOriginalText(nativeHandle, fileName);
    }

    final int[] getLinkPos(String labelName, int[] sheetNo) {
        return nativeGetLinkPos(nativeHandle, labelName, sheetNo);
    }

    final String getLinkTitle(String labelName, int nIndex) {
        return nativeGetLinkTitle(nativeHandle, labelName, nIndex);
    }

    /**
     * Each call takes syncLock separately, so getImage's size query and fill are two separate
     * locked steps, not one.
     */
    private int readImage(String fileName, byte[] buffer) {
        synchronized(syncLock) {
            return nativeGetImage(nativeHandle, fileName, buffer);
        }
    }

    /**
     * Two-call read: a null buffer asks the native side for the byte size, then a buffer of that
     * size is filled. Returns null when the size is 0 or negative, or when the fill call reports 0
     * or less.
     */
    public byte[] getImage(String fileName) {
        byte[] data = null;
        int size = readImage(fileName, null);
        if (size > 0) {
            data = new byte[size];
            if (readImage(fileName, data) <= 0) {
                data = null;
            }
        }
        return data;
    }

    /**
     * Same size-then-fill pattern as getImage, but without syncLock. pageNo and nUiIndex are
     * passed unchanged to both calls.
     */
    final byte[] getGroupImage(String folderName, String fileName, int pageNo, int nUiIndex) {
        byte[] data = null;
        int size = nativeGetGroupImage(nativeHandle, folderName, fileName, pageNo, null, nUiIndex);
        if (size > 0) {
            data = new byte[size];
            if (nativeGetGroupImage(nativeHandle, folderName, fileName, pageNo, data, nUiIndex) <= 0) {
                data = null;
            }
        }
        return data;
    }

    final int getGroupImageCount(String folderName, String fileName) {
        return nativeGetGroupImageCount(nativeHandle, folderName, fileName);
    }

    /**
     * In test mode only the directory part of capPath is used, so "books/a/body.cap" becomes
     * "books/a", and the Mag variant is called with logging. A capPath with no slash makes
     * lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    final int readGaijiImage(String capPath, String fileName, byte[] buffer) {
        if (testMode) {
            Log.i("MeCL", "test content=" + capPath);
            String dirName = capPath.substring(0, capPath.lastIndexOf("/"));
            Log.i("MeCL", "test path=" + dirName);
            Log.i("MeCL", "test name=" + fileName);
            int ret = nativeGetGaijiImageMag(nativeHandle, dirName, fileName, buffer);
            Log.i("MeCL", "test ret=" + ret);
            return ret;
        } else {
            return nativeGetGaijiImage(nativeHandle, capPath, fileName, buffer);
        }
    }

    final int getRefImageInfo(String fileName, int nUIIndex, String[] list) {
        return nativeGetRefImageInfo(nativeHandle, fileName, nUIIndex, list);
    }

    /**
     * Cuts the source name at the end of its last ".dat", so "page.dat.001" becomes "page.dat". A
     * name that already ends in ".dat" or has no ".dat" is passed on unchanged, and a null
     * stSrcFileName throws NullPointerException at endsWith.
     */
    public String getOriginalName(String stFileText, String stCurrentDir, String stSrcFileName) {
        if( !stSrcFileName.endsWith(".dat")) {
            int fileNameSeparator = stSrcFileName.lastIndexOf(".dat");
            if( fileNameSeparator >= 0 ) {
                stSrcFileName = stSrcFileName.substring( 0, fileNameSeparator ) + ".dat";
            }
        }
        return nativeGetOrgFileName(nativeHandle, stFileText, stCurrentDir, stSrcFileName);
    }

    /**
     * Same native lookup as getOriginalName, but the file name is not normalized.
     */
    public String getGetOrgFileName(String startDirName, String targetDirName, String srcFileName) {
        return nativeGetOrgFileName(nativeHandle, startDirName, targetDirName, srcFileName);
    }
    
    /**
     * From the idle state this records the sizes, makes the area match the display and initializes
     * the native document, moving to STATE_INITIALIZED. A nonzero native result throws
     * IllegalStateException, whose message still shows the idle state. In any later state it only
     * forwards the size to updateDisplaySize and leaves dpi as it was. Either way, a normal return
     * gives 0.
     */
    public int initializeDoc(int displayWidth, int displayHeight, int dpi) throws IOException {
        int iRet = 0;
        synchronized(syncLock) {
            if( state == STATE_IDLE ) {
                this.displayWidth	= displayWidth;
                this.areaWidth		= displayWidth;
                this.displayHeight	= displayHeight;
                this.areaHeight		= displayHeight;
                this.dpi			= dpi;
                
                iRet = nativeInitializeDoc( nativeHandle, this.displayWidth, this.displayHeight, this.dpi );
                
                if( iRet != 0 ) {
                    throw new IllegalStateException(String.format("state = "+ state));
                }
                state = STATE_INITIALIZED;
            } else {
                updateDisplaySize(displayWidth, displayHeight);
            }
        }
        return iRet;
    }

    /**
     * Uses the sizes stored by the constructor or an earlier call. Outside the idle state it does
     * nothing and returns 0.
     */
    public int initializeDoc() throws IOException {
        int iRet = 0;
        synchronized(syncLock) {
            if( state == STATE_IDLE ) {
                iRet = nativeInitializeDoc( nativeHandle, displayWidth, displayHeight, dpi );
                if( iRet != 0 ) {
                    throw new IllegalStateException(String.format("state = "+ state));
                }
                state = STATE_INITIALIZED;
            }
        }
        return iRet;
    }
    
    public int getSheetNo() {
        return sheetNo;
    }
    
    /**
     * Reads the count under the lock with no state check. compositeBySheetNo uses the same count
     * for its last-sheet case.
     */
    public int getSheetCount() {
        synchronized(syncLock) {
            return nativeGetSheetCount(nativeHandle);
        }
    }
    
    /**
     * Allowed from STATE_INITIALIZED onward. The bookform is flattened with toIntArray, and the
     * native result is discarded.
     */
    public void updateBookform(Bookform bookform) throws IllegalStateException {
        synchronized(syncLock) {
            if( state <= STATE_IDLE ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            this.nativeSetBookform(nativeHandle, bookform.toIntArray());
        }
    }
    
    /**
     * True for any nonzero native result.
     */
    public boolean isMihiraki() {
        return nativeGetMihiraki(nativeHandle) != 0;
    }

    public void setLinkColors(int linkColor, int jumpedLinkColor, int jumpedTimeInMillis) {
        nativeSetLinkColors(nativeHandle, linkColor, jumpedLinkColor, jumpedTimeInMillis);
    }
    
    public void setDisableMihiraki(int nCapAllImage) {
        nativeSetDisableMihiraki(nativeHandle, nCapAllImage);
    }

    /**
     * Passes -1 for both textNo and iSheetNo to the native side unchanged.
     */
    public void setDataSource(String path) throws FileNotFoundException, IllegalStateException {
        setDataSource(path, -1, -1);
    }
    
    /**
     * Accepted from any non-idle state. Success sets STATE_SET_DATA, which also drops a composed
     * object back, so composition-dependent queries need a new composite call. A nonzero native
     * result throws FileNotFoundException and leaves state as it was.
     */
    public void setDataSource(String path, int textNo, int iSheetNo) throws FileNotFoundException,
                IllegalStateException {
        synchronized(syncLock) {
            if( state == STATE_IDLE ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            this.dataSource = path;
            if( nativeSetTargetContent( nativeHandle, this.dataSource, textNo, iSheetNo ) != 0 ) {
                throw new FileNotFoundException();
            }
            state = STATE_SET_DATA;
        }
    }

    /**
     * Here path is only recorded in dataSource; the native side receives the text itself.
     */
    public void setDataSourceText(String path, String text) throws FileNotFoundException,
                IllegalStateException {
        synchronized(syncLock) {
            if( state == STATE_IDLE ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            this.dataSource = path;
            if( nativeSetTargetContentText( nativeHandle, text ) != 0 ) {
                throw new FileNotFoundException();
            }
            state = STATE_SET_DATA;
        }
    }
    
    /**
     * Same state rules as setDataSource, but uses the Mag content loader and passes no text or
     * sheet position.
     */
    public void setDataSourceMag(String path) throws FileNotFoundException, IllegalStateException {
        synchronized(syncLock) {
            if( state == STATE_IDLE ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            this.dataSource = path;
            if( nativeSetTargetContentMag( nativeHandle, this.dataSource ) != 0 ) {
                throw new FileNotFoundException();
            }
            state = STATE_SET_DATA;
        }
    }

    /**
     * The size is compared before the lock and before the state check, so an unchanged size
     * returns quietly even in the idle state. A changed size needs a non-idle state and resets the
     * area to the full display.
     */
    public void updateDisplaySize(int width, int height) throws IllegalStateException {
        if( width != this.displayWidth || height != this.displayHeight ) {
            synchronized(syncLock) {
                if( state <= STATE_IDLE ) {
                    throw new IllegalStateException(String.format("state = "+ state));
                }
                this.displayWidth	= width;
                this.areaWidth		= width;
                this.displayHeight	= height;
                this.areaHeight		= height;
                nativeUpdateDisplaySize( nativeHandle, this.displayWidth, this.displayHeight );
            }
        }
    }

    /**
     * Same pattern as updateDisplaySize, but only the area pair changes and the display size stays
     * as it is.
     */
    public void updateAreaSize(int areaWidth, int areaHeight) throws IllegalStateException {
        if( areaWidth != this.areaWidth || areaHeight != this.areaHeight ) {
            synchronized(syncLock) {
                if( state <= STATE_IDLE ) {
                    throw new IllegalStateException(String.format("state = "+ state));
                }
                this.areaWidth	= areaWidth;
                this.areaHeight	= areaHeight;
                nativeUpdateAreaSize( nativeHandle, this.areaWidth, this.areaHeight );
            }
        }
    }

    /**
     * Needs STATE_SET_DATA or later. A sheetNo of 0 or less means the last sheet, so with 12
     * sheets, 0 becomes 12. A native result of -2 is retried once with the last sheet. The final
     * sheet number is saved before the result is checked, and any nonzero result then throws
     * through throwErrorStatus. So STATE_COMPOSITED is reached only on success, and the returned
     * SheetInfo is built with ret 0.
     */
    public SheetInfo compositeBySheetNo(int sheetNo) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_SET_DATA ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
    
            if( sheetNo <= 0 ) {	//最終頁
                sheetNo = nativeGetSheetCount(nativeHandle);
            }
            int ret = nativeCompositionBySheetNo(nativeHandle, sheetNo, compositionBuffer);
            if( ret == -2 ) {	//最終頁で再試行
                sheetNo = nativeGetSheetCount(nativeHandle);
                ret = nativeCompositionBySheetNo(nativeHandle, sheetNo, compositionBuffer);
            }
            this.sheetNo = sheetNo;
            
            if( ret != 0 ) {
                throwErrorStatus();
            }
            SheetInfo sheetInfo = new SheetInfo(this, compositionBuffer, ret);
            state = STATE_COMPOSITED;
            return sheetInfo;
        }
    }

    /**
     * Negative text numbers are clamped to 0 before being mapped to a sheet. A mapped sheet of 0
     * or less throws through throwErrorStatus instead of falling back to the last sheet. The
     * nested compositeBySheetNo takes syncLock again, which Java monitors allow for the same
     * thread.
     */
    public SheetInfo compositeByTextNo(int textNo) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_SET_DATA ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            if( textNo < 0 ) {
                textNo = 0;
            }
            int sheetNo = nativeGetSheetNoFromTextNo( nativeHandle, textNo );
            if( sheetNo <= 0 ) {
                throwErrorStatus();
            }
            SheetInfo info = compositeBySheetNo(sheetNo);
            state = STATE_COMPOSITED;
            return info;
        }
    }

    /**
     * Needs a composed sheet. bUpdown sets bit 0 of the flag word, giving 1 or 0.
     */
    public int searchFullText( String target, int[] textPos, int[] cursorPos, boolean bUpdown )
                throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            
            int nBit = 0;
            if( bUpdown ) {
                nBit |= 1;
            }
            int searchedId = nativeSearchFullText( nativeHandle, target, textPos, cursorPos, nBit );
            return searchedId;
        }
    }

    public int searchFullText( String target, int[] textPos, int[] cursorPos )
                throws IllegalStateException {
        return searchFullText( target, textPos, cursorPos, false );
    }

    /**
     * The three booleans are passed to the native search as 1 or 0, in argument order.
     */
    public int findText( String target, int posId, int[] cursorPos, boolean caseIgnore,
                boolean wordMatch, boolean bUpdown ) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            return nativeFindText( nativeHandle, target, posId, cursorPos, caseIgnore?1:0,
                    wordMatch?1:0, bUpdown?1:0 );
        }
    }

    /**
     * Hit-tests a page coordinate and needs STATE_COMPOSITED.
     */
    public int getCharPos(int pageX, int pageY) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            int nPosedId = nativeGetCharPos(nativeHandle, pageX, pageY);
            return nPosedId;
        }
    }

    public int getTextNoFromPos(int x, int y) {
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            return nativeTextNoFromPos(nativeHandle, x, y);
        }
    }

    /**
     * Two-call pattern. The first native call, with a null rect array, returns the rectangle
     * count; the second fills four ints per rectangle in left, top, right, bottom order. For
     * example, a count of 2 gives an 8-int array: pos[0..3] becomes the first Rect and pos[4..7]
     * the second. A count of 0 or less returns null without touching outStr. When outIdRange is
     * null, a local two-int array is used, and its two ids later bound the text lookup.
     */
    public Rect[] getTextRangeArea(int cursorIdTop, int cursorIdBottom, int[] outIdRange,
                                        String[] outStr) throws IllegalStateException {
        Rect[] outRect;
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            if( outIdRange == null ) {
                outIdRange = new int[2];
            }
            int nRectCount = nativeGetTextRangeRect(nativeHandle, cursorIdTop, cursorIdBottom,
                                               outIdRange, null);
            if( nRectCount <= 0 ) {
                return null;
            }
            int[] pos = new int[ nRectCount*4 ];
            nativeGetTextRangeRect(nativeHandle, cursorIdTop, cursorIdBottom,
                                   outIdRange, pos);
            int nSubIndex = 0;
            outRect = new Rect[nRectCount];
            for( int i = 0; i < nRectCount; i++ ) {
                // Java evaluates constructor arguments left to right, so the four post-increments
                // read consecutive values in order.
                Rect rect = new Rect( pos[nSubIndex++], pos[nSubIndex++], pos[nSubIndex++], pos[nSubIndex++] );
                outRect[i] = rect;
            }
            // When a holder is given, outStr[0] gets the text between the two ids in outIdRange,
            // with null replaced by an empty string.
            if( outStr != null ) {
                outStr[0] = nativeGetTextRangeStr(nativeHandle, outIdRange[0], outIdRange[1]);
                if( outStr[0] == null ) { //何もにもない場合はnullじゃなくて、""に
                    outStr[0] = new String("");
                }
            }
        }
        return outRect;
    }

    /**
     * bFirstLine sets bit 0 of the flag word; mode is passed unchanged.
     */
    public String getTextByTextPosition(int cursorIdTop, int cursorIdBottom, int mode, boolean bFirstLine)
                throws IllegalStateException {
        int nBit = 0;
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            if( bFirstLine ) {
                nBit |= 1;
            }
            return nativeGetTextByTextPosition( nativeHandle, cursorIdTop, cursorIdBottom, mode,
                                                 nBit);
        }
    }

    /**
     * These text readers take syncLock but run no state check before the native call.
     */
    public String getTextRangeStr(int cursorIdTop, int cursorIdBottom) {
        synchronized(syncLock) {
            return nativeGetTextRangeStr(nativeHandle, cursorIdTop, cursorIdBottom);
        }
    }

    /**
     * bForce is passed as 1 or 0.
     */
    public String getReadableText(int cursorIdTop, int cursorIdBottom, boolean bForce) {
        synchronized(syncLock) {
            return nativeGetReadableText(nativeHandle, cursorIdTop, cursorIdBottom, bForce?1:0);
        }
    }
    
    /**
     * Needs a composed sheet. The native call fills a three-int array and returns a string; a null
     * string is returned as a null AnchorInfo.
     */
    public AnchorInfo getAnchorInfo(int pageX, int pageY) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_COMPOSITED ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            
            AnchorInfo anchorInfo = null;
            
            int[] outArg = new int[3];
            String outOrgStr = nativeGetAnchorInfo(nativeHandle, pageX, pageY, outArg);
            if( outOrgStr == null ) {
                anchorInfo = null;
                
            } else {
                anchorInfo = new AnchorInfo(outOrgStr, outArg);
            }
            return anchorInfo;
        }
    }

    /**
     * Needs data to be set, but not a composition.
     */
    public int getLinkPosFromLabel(String label) throws IllegalStateException {
        synchronized(syncLock) {
            if( state < STATE_SET_DATA ) {
                throw new IllegalStateException(String.format("state = "+ state));
            }
            int nTextNo = nativeGetLinkPosFromLabel( nativeHandle, label );
            return nTextNo;
        }
    }

    public int[] getV2TextPositionArray(int[] outWidthMat) {
        synchronized(syncLock) {
            return nativeGetV2TextPositionArray(nativeHandle, outWidthMat);
        }
    }

    /**
     * Maps between sheet and text numbers with no state check; compositeByTextNo relies on the
     * text-to-sheet direction.
     */
    public int getTopTextNoFromSheetNo(int sheetNo) {
        synchronized(syncLock) {
            return nativeGetTopTextNoFromSheetNo(nativeHandle, sheetNo);
        }
    }

    public int getLastTextNoFromSheetNo(int sheetNo) {
        synchronized(syncLock) {
            return nativeGetLastTextNoFromSheetNo(nativeHandle, sheetNo);
        }
    }

    public int getSheetNoFromTextNo(int textNo) {
        synchronized(syncLock) {
            return nativeGetSheetNoFromTextNo(nativeHandle, textNo);
        }
    }

    public String getContentSubstring(int cursorIdTop, int cursorIdBottom) {
        synchronized(syncLock) {
            return nativeGetContentSubstring(nativeHandle, cursorIdTop, cursorIdBottom);
        }
    }

    public int[] getTableTextNoFromPos(int pageX, int pageY, int cursorId, int[] outArray) {
        synchronized(syncLock) {
            return nativeGetTableTextNoFromPos(nativeHandle, pageX, pageY, cursorId, outArray);
        }
    }

    public int expandPaperSize() {
        synchronized(syncLock) {
            return nativeExpandPaperSize(nativeHandle);
        }
    }

    public int SizeThatFits(int textId, int startX, int startY, int endX, int endY, int[] outSheet) {
        synchronized(syncLock) {
            return nativeSizeThatFits(nativeHandle, textId, startX, startY, endX, endY, outSheet);
        }
    }

    /**
     * These static helpers lock on the same syncLock as instance calls, so they wait for any
     * instance native call in progress.
     */
    public static byte[] GetEncryptFileBytes(String filePath, int fileByteSize) {
        synchronized(syncLock) {
            return nativeGetEncryptFileBytes(filePath, fileByteSize);
        }
    }

    public static int WriteEncryptFile(String targetFilePath, String outputFilePath, int byteSize) {
        synchronized(syncLock) {
            return nativeDecodeFileToFile(targetFilePath, outputFilePath, byteSize);
        }
    }

    public static int decodeStreamToFile( InputStream inputStream, String outputFilePath, int byteSize) {
        synchronized(syncLock) {
            return nativeDecodeStreamToFile(inputStream, outputFilePath, byteSize);
        }
    }

    public static String decodeTimedProductKey(String inputProductKey) {
        synchronized(syncLock) {
            return nativeDecodeTimedProductKey(inputProductKey);
        }
    }

    public static String encodeMCMagazineUID(String baseUID) {
        synchronized(syncLock) {
            return nativeEncodeMCMagazineUID(baseUID);
        }
    }
    
    public static byte[] unicodeToEUCJP(String rawText) {
        synchronized(syncLock) {
            return nativeUnicodeToEUCJP(rawText);
        }
    }

    public static void freePointer(int nPointer) {
        synchronized(syncLock) {
            nativeFreePointer(nPointer);
        }
    }

    /**
     * Frees the native handle, sets it to 0 and returns to STATE_IDLE. The handle is passed to
     * nativeRelease as it stands, which is 0 on a second call.
     */
    public void release() {
        synchronized(syncLock) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
            state = STATE_IDLE;
        }
    }
    
    /**
     * Static counterpart of the nativeClassInit call made in the class initializer.
     */
    public static void finalizeClass() {
        synchronized(syncLock) {
            nativeFinalizeClass();
        }
    }
    
    final String getDataSource() {
        return dataSource;
    }
    
    final int getAreaWidth() {
        return areaWidth;
    }
    
    final int getAreaHeight() {
        return areaHeight;
    }
    
    /**
     * Flattens each RangeColor into a start, end, color triple, so two ranges give the six ints
     * {s0, e0, c0, s1, e1, c1}. A null lineArray passes null, and flag is passed as 1 or 0.
     */
    final int rasterizeChar(int[] argCharInfo, int argRubyStart, int argRubyEnd, int argRubyLeft,
                            int argRubyRight, int argDrawLine, RangeColor[] lineArray,
                            boolean flag) {
        synchronized(syncLock) {
            int[] lineRange = null;
            final int FORMAT_NUM = 3;
            if( lineArray != null ) {
                lineRange = new int[lineArray.length * FORMAT_NUM];
                for( int i = 0; i < lineArray.length; i++ ) {
                    lineRange[i * FORMAT_NUM]		= lineArray[i].mStart;
                    lineRange[i * FORMAT_NUM + 1]	= lineArray[i].mEnd;
                    lineRange[i * FORMAT_NUM + 2]	= lineArray[i].mColor;
                }
            }
            int nRet = nativeRasterizeChar( nativeHandle, argCharInfo, argRubyStart,
                                            argRubyEnd, argRubyLeft, argRubyRight, argDrawLine,
                                            lineRange, flag ? 1 : 0 );
            return nRet;
        }
    }
    
    public int rasterizeSingleChar(int[] memInfo, int nBit, int[] otCharInfo, int rubyStart,
                                    int rubyEnd) {
        synchronized (syncLock) {
            return nativeRasterizeSingleChar(nativeHandle, memInfo, nBit, otCharInfo, rubyStart,
                                               rubyEnd);
        }
    }
    
    final int rasterizeCaptionChar(int[] outCharInfo, int nCaptionId) {
        synchronized(syncLock) {
            return nativeRasterizeCaptionChar(nativeHandle, outCharInfo, nCaptionId);
        }
    }

    final int getCaptionHeight(int nCaptionId) {
        synchronized(syncLock) {
            return nativeGetCaptionHeight(nativeHandle, nCaptionId);
        }
    }

    final int getSheetCharId(int nIndex) {
        synchronized(syncLock) {
            return nativeGetSheetCharCID(nativeHandle, nIndex);
        }
    }

    final int getSheetUsedFontNoList(int[] outBuffer) {
        synchronized(syncLock) {
            return nativeGetSheetUsedFontNoList(nativeHandle, outBuffer);
        }
    }

    /**
     * These builders pass the handle and output array straight through, without syncLock or a
     * state check.
     */
    final int createLineInfo(int nIndex, int[] outData) {
        return nativeCreateLineInfo(nativeHandle, nIndex, outData);
    }

    final int createFrameLineInfo(int[] outData) {
        return nativeCreateFrameLineInfo(nativeHandle, outData);
    }

    final int createRectInfo(int nIndex, int[] resultData) {
        return nativeCreateRectInfo(nativeHandle, nIndex, resultData);
    }

    final int createCharBgInfo(int nIndex, int[] outData) {
        return nativeCreateCharBgInfo(nativeHandle, nIndex, outData);
    }

    final int createFrameBgInfo(int[] outData) {
        return nativeCreateFrameBgInfo(nativeHandle, outData);
    }

    final int createImgInfo(int[] outData) {
        return nativeCreateImgInfo(nativeHandle, outData);
    }

    final String getImgFileName(int nIndex) {
        return nativeGetImgFileName(nativeHandle, nIndex);
    }

    final String getCapString(int nCharId) {
        return nativeGetCapString(nativeHandle, nCharId);
    }

    final int createGaijiInfo(int rectF, int[] outGaiji) {
        return nativeCreateGaijiInfo(nativeHandle, rectF, outGaiji);
    }

    final String getGaijiFileName(int nTextNo) {
        // Passes -1 as the caption index.
        return nativeGetGaijiFileName(nativeHandle, nTextNo, -1);
    }

    final int createWPageInfo(int[] outWPage) {
        return nativeCreateWPageInfo(nativeHandle, outWPage);
    }

    final String getWPageFileName(int index) {
        return nativeGetWPageFileName(nativeHandle, index);
    }

    final String getWPageFileName2(int index) {
        return nativeGetWPageFileName2(nativeHandle, index);
    }
    
    /**
     * Fetches the native error detail and always throws. The first three of five status values are
     * shown in hex and the last two in decimal, so {26, 1, 0, 3, 4} gives "error status:
     * 0x1A,0x1,0x0,3,4". The native array needs at least five elements.
     */
    private void throwErrorStatus() throws IllegalStateException {
        int[] status = nativeGetDetailErrStatus(nativeHandle);
        throw new IllegalStateException(String.format(
                "error status: 0x%X,0x%X,0x%X,%d,%d", status[0], status[1], status[2], status[3], status[4] ));
    }
    
    /**
     * Instance natives take the handle as their first argument; static ones work without an
     * instance.
     */
    private static native void nativeClassInit();
    /**
     * Its result is stored in nativeHandle; bufferNum is 0 in normal mode and 1 in test mode.
     */
    private native int nativeInitializeRootPath(String fontDir, AssetManager assets, int displaySizeType,
                                                int bufferNum, int bufferSize, String rootFont, String reserveFont1,
                                                String reserveFont2, String reserveFont3, String bk1FontFlagPath,
                                                String gb3FontFlagPath);
    private native int nativeCheckShopId(int handle, String userId);
    private native int nativeGetUserId(int handle);
    private native String nativeGetMccVersion(int handle);
    private native String nativeGetBookInfo(int handle, int type);
    private native int[] nativeLoadBookform(int handle, int compatibilityMode);
    private native int[] nativeGetViewerValidity( int handle );
    private native int[] nativeGetViewerDefaultValue( int handle );
    private native int[] nativeGetViewerOverrideValue( int handle, String userFontFlag, String userMojiFlag);
    private native int nativeSetBookform(int handle, int[] bookform);
    private native int nativeGetMihiraki( int handle );
    private native int nativeGetContentNum(int handle);
    private native String nativeGetContentName(int handle, int contentId);
    private native String nativeGetContentDir(int handle, int contentId);
    private native int nativeGetContentSize(int handle, int contentId);
    private native int[] nativeGetFontInfo(int handle, int[] fontInfo);
    private native String nativeGetFontLabel(int handle, int fontId);
    private native int nativeAddStorageFont(int handle, String fontDir, String fontLabel,
                int iFontNo, int iCMapNo0, int iCFileNo, int iCMapNo1, int isMonospace,
                int nFontType, int isCaption);
    private native int nativeAddRawFont(int handle, String fontPath, int[] fontBuff,
                int iFontNo, int iCMapNo0, int iCFileNo, int iCMapNo1, int isMonospace,
                int nFontType, int isCaption);
    private native void nativeSetAvailableFontFlag(int handle, int fontFlag);
    private native String nativeGetUtf16Text(int handle, String textId);
    private native String nativeGetContentOriginalText(int handle, String fileName);
    private native int[] nativeGetLinkPos(int handle, String labelName, int[] sheetNo);
    private native String nativeGetLinkTitle(int handle, String labelName, int nIndex);
    private native void nativeSetLinkColors(int handle, int linkColor, int jumpedLinkColor,
                                            int jumpedTimeInMillis);
    private native int nativeGetImage(int handle, String fileName, byte[] buffer);
    private native int nativeGetGaijiImage(int handle, String capPath, String fileName, byte[] buffer);
    private native int nativeGetGroupImage(int handle, String folderName, String baseFileName,
                                           int pageNo, byte[] buffer, int nUiIndex);
    private native int nativeGetGroupImageCount(int handle, String folderName, String baseFileName);
    private native int nativeGetGaijiImageMag(int handle, String capPath, String fileName, byte[] buffer);
    private native int nativeGetRefImageInfo(int handle, String strFileName, int nUiIndex,
                                             String[] outList);
    private native String nativeGetOrgFileName(int handle, String strStartDirName,
                                               String strTargetFileName, String strTargetUrl);
    private native int nativeInitializeDoc(int handle, int displayWidth, int displayHeight,
                                            int dpi);
    private native int nativeGetSheetCount(int handle);
    private native void nativeSetDisableMihiraki(int handle, int nCapAllImage);
    private native int nativeSetTargetContent(int handle, String path, int textNo, int iSheetNo);
    private native int nativeSetTargetContentText(int handle, String text);
    private native int nativeSetTargetContentMag(int handle, String path);
    private native void nativeUpdateDisplaySize(int handle, int displayWidth, int displayHeight);
    private native void nativeUpdateAreaSize(int handle, int areaWidth, int areaHeight);
    private native int nativeCompositionBySheetNo(int handle, int sheetNo, int[] cInfo);
    private native int nativeSearchFullText(int handle, String strSearch, int[] outTextPos,
                                            int[] outCursorPos, int nBit);
    private native int nativeFindText(int handle, String strSearch, int iStartPos,
                                      int[] outCursorPos, int nWid, int nCase1, int nPrev);
    private native int nativeGetCharPos(int handle, int pageX, int pageY);
    private native int nativeTextNoFromPos(int handle, int xpos, int ypos);
    private native int nativeGetTextRangeRect(int handle, int startCursor, int endCursor,
                                              int[] outCursor, int[] outRect);
    private native String nativeGetTextRangeStr(int handle, int startCursor, int endCursor);
    private native String nativeGetTextByTextPosition(int handle, int startCursor, int endCursor,
                                                      int mode, int blType);
    private native String nativeGetReadableText(int handle, int startCursor, int endCursor, int bForce);
    private native String nativeGetAnchorInfo(int handle, int pageX, int pageY, int[] outArg);
    private native int nativeGetLinkPosFromLabel(int handle, String label);
    private native int[] nativeGetV2TextPositionArray(int handle, int[] outWidthMat);
    private native int nativeGetSheetNoFromTextNo(int handle, int posId);
    private native int nativeGetSheetCharCID(int handle, int nIndex);
    private native int nativeGetSheetUsedFontNoList(int handle, int[] outBuffer);
    private native int nativeGetCaptionHeight(int handle, int nCaptionId);
    private native int nativeRasterizeSingleChar(int handle, int[] outCharInfo, int nBit,
                                                 int[] otCharInfo, int outParam3, int outParam4);
    private native int nativeRasterizeChar(int handle, int[] argCharInfo, int argStartRuby,
                                           int argEndRuby, int argLeftRuby, int argRightRuby,
                                           int argFlag, int[] outaDrawArea, int isWebUrl);
    private native int nativeRasterizeCaptionChar(int handle, int[] outCharInfo, int nCaptionId);
    private native String nativeGetContentSubstring(int handle, int startP, int endP);
    private native int nativeCreateLineInfo(int handle, int nIndex, int[] outData);
    private native int nativeCreateFrameLineInfo(int handle, int[] outData);
    private native int nativeCreateRectInfo(int handle, int nBit, int[] resultData);
    private native int nativeCreateCharBgInfo(int handle, int nIndex, int[] outData);
    private native int nativeCreateFrameBgInfo(int handle, int[] outData);
    private native int nativeCreateWPageInfo(int handle, int[] outWPage);
    private native String nativeGetWPageFileName(int handle, int index);
    private native String nativeGetWPageFileName2(int handle, int index);
    private native int nativeCreateImgInfo(int handle, int[] outData);
    private native String nativeGetImgFileName(int handle, int nIndex);
    private native String nativeGetCapString(int handle, int nCharId);
    private native int nativeCreateGaijiInfo(int handle, int nIndex, int[] outGaiji);
    private native String nativeGetGaijiFileName(int handle, int nTextNo, int nCapIndex);
    private native int nativeGetTopTextNoFromSheetNo(int handle, int nSheetNo);
    private native int nativeGetLastTextNoFromSheetNo(int handle, int nSheetNo);
    private native int[] nativeGetTableTextNoFromPos(int handle, int xPos, int yPos, int nCursorId,
                                                     int[] bndray);
    private native int nativeExpandPaperSize(int handle);
    private native int nativeSizeThatFits(int handle, int textId, int startX, int startY, int endX,
                                          int endY, int[] outSheet);
    private static native byte[] nativeGetEncryptFileBytes(String filePath, int fileByteSize);
    private static native int nativeDecodeFileToFile(String targetFilePath, String outputFilePath,
                                                     int byteSize);
    private static native int nativeDecodeStreamToFile(InputStream inputStream, String outputFilePath,
                                                       int byteSize);
    private static native String nativeDecodeTimedProductKey(String inputProductKey);
    private static native String nativeEncodeMCMagazineUID(String baseUID);
    private static native byte[] nativeUnicodeToEUCJP(String rawEncodingText);
    private static native void nativeSetResources(Resources resources);
    private static native void nativeFreePointer(int nPointer);
    private static native void nativeFinalizeClass();
    /**
     * Takes the handle to free; release sets the field to 0 right after this call.
     */
    private native void nativeRelease(int nPointer);

    /**
     * Returns the five-value status that throwErrorStatus formats.
     */
    private native int[] nativeGetDetailErrStatus(int nHandlePointer);
}
