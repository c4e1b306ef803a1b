/*
 * Singleton front end to the MeCL layout library for magazine-form books, plus the Android drawing
 * of its composited sheets. initializeMeCL builds the engine, its Bookform and font info, and most
 * later calls check isCreateMeCL, returning -1, 0, an empty string or null when there is no
 * engine. Text direction and ruby live in two MeCLParams snapshots, so updateMeCL reapplies the
 * Bookform only when one of them changes. drawCompositionCanvas paints a SheetInfo onto a Canvas
 * in fixed layers, using static helpers that share one locked Paint and a SharedBuffer for the
 * rasterized text. PlacedImage works out where each sheet image is drawn and clipped. Calls go
 * getInstance, initializeMeCL, updateMeCL, then composition and drawing.
 */
package jp.co.dalvozo.mecl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;

import jp.co.dalvozo.mcbook.SharedBuffer;

/**
 * {@link MeCL}ライブラリを使用して、雑誌形式のブックファイルを操作するクラス。
 * <p>
 * 実際の処理については、{@link MeCL}クラスにて実装されており、本クラスでは
 * それを呼び出す各種インターフェースを公開します。
 * <p>
 * 本クラスは、シングルトンクラスとなっているため、
 * {@link #getInstance()}を使用して、インスタンスを取得します。
 * 
 * @see MeCL
 * 
 */
public class MeCLMagazineWrapper {
	static final float colorMatrix[] = new float[] {
		-1.0f, 0, 0, 0, 255,
		0, -1.0f, 0, 0, 255,
		0, 0, -1.0f, 0, 255,
		0, 0, 0, 1.0f, 0
	};
	/**
	 * Set by drawImage after any OutOfMemoryError and never cleared in this class, so from then on
	 * every image decode starts at double its computed sample size, e.g. 2 becomes 4, for all
	 * callers.
	 */
	private static boolean lowMemory = false;
	private static MeCLMagazineWrapper instance = null;
	/**
	 * One Paint shared by the static helpers and the gaiji loop; each user locks it and calls
	 * reset() first, so settings from one draw never carry into the next.
	 */
	private static final Paint paint = new Paint();
	private MeCL mecl;
	private Bookform bookform;
	private MeCLTables tables;
	private MeCLParams currentParams;	///<初期化時に取得したパラメータを保持
	private MeCLParams savedParams;		///<最後に反映したパラメータを保持
	private Bitmap cachedBitmap;

	/**
	 * シングルトン用のコンストラクタ。
	 */
	private MeCLMagazineWrapper() {
		mecl = null;
		bookform = null;
		// Empty tables and parameter holders let getDirection answer before initialization; mecl
		// and bookform stay null until initializeMeCL, which is what isCreateMeCL tests.
		tables = new MeCLTables();
		currentParams = new MeCLParams();
		savedParams = new MeCLParams();
		cachedBitmap = null;
	}

	/**
	 * {@link MeCLMagazineWrapper}の唯一のインスタンスを返す。
	 * 
	 * @return {@link MeCLMagazineWrapper}の唯一のインスタンス
	 */
	public static synchronized MeCLMagazineWrapper getInstance() {
		// Creating the instance inside the synchronized method gives concurrent first callers the
		// same object.
		if (instance == null) {
			instance = new MeCLMagazineWrapper();
		}

		return instance;
	}

	/**
	 * MeCLライブラリを初期化し、雑誌形式のブックを読み込む。
	 * 
	 * @param dirPath MeCL用データの動作ディレクトリパス
	 * @param width  描画エリアの幅
	 * @param height 描画エリアの高さ
	 * @param dpi 描画解像度
	 * @param kind コンテンツの種別
	 * @param tables MeCL初期化用のテーブルデータ
	 * @return 初期化に成功した場合 true
	 */
	public boolean initializeMeCL(String dirPath, int width,
			int height, int dpi, int kind, MeCLTables tables)
			throws InvalidKeyException {
		boolean res = false;

		try {
			// The engine is built from the style and font tables of the passed MeCLTables;
			// InvalidKeyException is not caught in this method, while the three caught exceptions
			// only make it return false.
			mecl = new MeCL(dirPath, null, width, height, dpi, kind, null,
					tables.getViewerSetting(), tables.getFormSetting(),
					tables.getCompSetting(), tables.getParagStyle(),
					tables.getCharStyle(), tables.getFont());

			bookform = new Bookform(mecl);
			ViewerInfo info = new ViewerInfo(mecl);
			// Font info is refreshed before initializeDoc lays out the document at the given size
			// and dpi, and applyBookform then pushes the Bookform made from the same engine.
			info.updateFontInfo();
			mecl.initializeDoc(width, height, dpi);
			applyBookform();
			this.tables = tables;

			// Direction and ruby read back from the Bookform also become the last applied values
			// through saveParams, so the first updateMeCL with the same viewer setting finds no
			// difference and skips the reload.
			currentParams.setDirection(bookform.getTextDir());
			currentParams.setRuby(bookform.getRuby());
			saveParams();
			res = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedVersionException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * MeCLオブジェクトの状態を更新する。
	 * 
	 * @param filename(String) MeCLに与えるコンテンツ
	 * @param width  描画エリアの幅
	 * @param height 描画エリアの高さ
	 * @param tables MeCL用のテーブルデータ
	 */
	public boolean updateMeCL(String filename, int width, int height,
			MeCLTables tables) {
		/* 各種設定パラメータを再読み込み */
		boolean doReload = false; /// < ルビ、方向が変化して再読み込みが必要となった場合 true
		// Needs a prior successful initializeMeCL, since bookform and the stored viewer setting
		// are used unchecked. this.tables is not replaced by the argument, so every call compares
		// against the tables kept at initialization.
		boolean IsViewer = tables.getViewerSetting().equals(
						this.tables.getViewerSetting());

		if (IsViewer) {
			// With the same viewer setting, the direction and ruby captured at initialization are
			// restored wherever the last applied values differ.
			if (savedParams.getDirection() != currentParams.getDirection()) {
				bookform.setTextDir(currentParams.getDirection());
				doReload = true;
			}

			if (savedParams.getRuby() != currentParams.getRuby()) {
				bookform.setRuby(currentParams.getRuby());
				doReload = true;
			}

			// Saved after the setters, so the next call compares against what was just set.
			saveParams();
		} else {
			/* ビューア設定による上書き値を反映 */
			int[] overrideParams = mecl.getViewerOverrideValue(
					tables.getViewerSetting(), this.tables.getFormSetting());

			// The engine merges the new viewer setting with the stored form setting; index 0 is
			// applied as text direction and index 1 as ruby, each only when it differs from the
			// last applied value.
			if (savedParams.getDirection() != overrideParams[0]) {
				bookform.setTextDir(overrideParams[0]);
				doReload = true;
			}

			if (savedParams.getRuby() != overrideParams[1]) {
				bookform.setRuby(overrideParams[1]);
				doReload = true;
			}

			saveParams();
		}

		// updateBookform runs at most once even if both values changed, and not at all if neither
		// did.
		if (doReload) {
			applyBookform();
		}

		// Content source and area size are applied on every call, and the result is true
		// regardless of whether setDataSourceMag succeeded.
		setDataSourceMag(filename);
		applyAreaSize(width, height);

		return true;
	}

	/**
	 * 描画領域のサイズを既定値(100x100)に戻す。
	 */
	public void clearMeCL() {
		// Only the layout area is resized; content and Bookform settings stay as they are.
		applyAreaSize(100, 100);
	}

	/**
	 * MeCLデータを破棄し、リソースを解放する。
	 */
	public void finalizeMeCL() {
		/* クラスの静的領域も解放する */
		if (isCreateMeCL()) {
			// The instance is released first, then MeCL.finalizeClass frees the library's
			// class-level resources; nothing happens when no engine exists.
			mecl.release();
			MeCL.finalizeClass();
		}
	}

	/**
	 * MeCLオブジェクトが生成されているか。
	 * 
	 * @return MeCLオブジェクトが生成されていれば true, されていなければ false
	 */
	public boolean isCreateMeCL() {
		return mecl != null;
	}

	/**
	 * Bookformの設定を反映する。
	 */
	private void applyBookform() {
		if (isCreateMeCL()) {
			// Bookform setters have no effect on layout until the whole Bookform is sent to the
			// engine here.
			mecl.updateBookform(bookform);
		}
	}

	/**
	 * 描画領域のサイズを反映する。
	 * 
	 * @param width(int) 描画領域の幅
	 * @param height(int) 描画領域の高さ
	 */
	private void applyAreaSize(int width, int height) {
		if (isCreateMeCL()) {
			mecl.updateAreaSize(width, height);
		}
	}

	/**
	 * コンテンツデータの指定。
	 * 
	 * @param filename 各ブックのデータの置いてあるディレクトリ名を指定
	 * @return 成功した場合に true を返す
	 */
	public boolean setDataSourceMag(String filename) {
		boolean res = false;

		if (isCreateMeCL()) {
			try {
				// A FileNotFoundException is printed and turned into false; with no engine the
				// result is also false.
				mecl.setDataSourceMag(filename);
				res = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * 文字サイズを変更する。
	 * 
	 * @param size 設定する文字サイズ（10倍した値がBookformに設定される）
	 */
	public void setCharSize(int size) {
		if (isCreateMeCL()) {
			// The size is multiplied by ten, e.g. 12 becomes 120, and the same value goes to
			// height and width so both stay equal.
			bookform.setCharSizeH(size * 10);
			bookform.setCharSizeW(size * 10);
			applyBookform();
		}
	}

	/**
	 * かな・漢字のフォント番号を設定する。
	 * 
	 * @param to 設定するフォント番号
	 */
	public void setFontType(int to) {
		if (isCreateMeCL()) {
			// Kana and kanji get the same font number, and the Bookform is reapplied at once.
			bookform.setKanaFontNo(to);
			bookform.setKanjiFontNo(to);
			applyBookform();
		}
	}

	/**
	 * 再読み込み判定用の各種パラメータを現状態に保存.
	 */
	private void saveParams() {
		// updateMeCL compares against this snapshot of the Bookform to decide whether a reload is
		// needed.
		savedParams.setDirection(bookform.getTextDir());
		savedParams.setRuby(bookform.getRuby());
	}

	/**
	 * 指定ページの先頭文字位置を取得する。
	 * 
	 * @param pageNo ページ番号(0~)
	 * @return (int) 文字位置(0~)、MeCL未生成の場合は -1
	 */
	public int getTopTextPositionByPageIndex(int pageNo) {
		int res = -1;

		if (isCreateMeCL()) {
			// Page numbers are passed to the engine as sheet numbers.
			res = mecl.getTopTextNoFromSheetNo(pageNo);
		}

		return res;
	}

	/**
	 * 指定ページの最終文字番号を取得する。
	 * 
	 * @param pageNo ページ番号(0~)
	 * @return (int) 文字位置(0~)、MeCL未生成の場合は -1
	 */
	public int getLastTextPositionByPageIndex(int pageNo) {
		int res = -1;

		if (isCreateMeCL()) {
			res = mecl.getLastTextNoFromSheetNo(pageNo);
		}

		return res;
	}

	/**
	 * 指定文字位置のテキスト文字列を取得する。
	 * 
	 * @param start 文字位置(0~)
	 * @param customcnt 取得する文字数
	 * @return テキスト文字列
	 */
	public String getTextByTextPosition(int start, int customcnt) {
		String res = "";
		if (isCreateMeCL()) {
			// The -1 and false arguments go to the engine unchanged.
			res = mecl.getTextByTextPosition(start, -1, customcnt, false);
		}

		return res;
	}

	/**
	 * 文字位置から文字位置のテキストを取得する。
	 * 
	 * @param start 開始文字位置(0~)
	 * @param end 終了文字位置(0~)
	 * @return 取得したテキストの文字列
	 */
	public String getTextRangeStr(int start, int end) {
		String res = "";

		if (isCreateMeCL()) {
			res = mecl.getTextRangeStr(start, end);
		}

		return res;
	}

	/**
	 * 指定範囲の選択範囲矩形配列を取得。
	 * 
	 * @param fromx X始点
	 * @param fromy Y始点
	 * @param tox   X終点
	 * @param toy   Y終点
	 * @return 選択範囲の矩形の配列
	 */
	public Rect[] getSelectedArea(int fromx, int fromy, int tox, int toy,
			String[] strArray, int[] iArray) {
		Rect[] res = null;

		if (isCreateMeCL()) {
			// Both screen points are mapped to text numbers first, and the engine returns the
			// rectangles covering that range, also receiving iArray and strArray; with no engine
			// the result is null.
			int startpos = mecl.getTextNoFromPos(fromx, fromy);
			int endpos = mecl.getTextNoFromPos(tox, toy);
			res = mecl.getTextRangeArea(startpos, endpos, iArray, strArray);
		}

		return res;
	}

	/**
	 * Returns the engine's anchor at the screen point, or null when there is no engine.
	 */
	public AnchorInfo getAnchorInfo(int x, int y) {
		AnchorInfo res = null;

		if (isCreateMeCL()) {
			res = mecl.getAnchorInfo(x, y);
		}

		return res;
	}

	/**
	 * コンテンツ全体の合成枚数を取得する。
	 * 
	 * @return (int) コンテンツ全体の合成枚数
	 */
	public int getSheetCount() {
		int res = 0;

		if (isCreateMeCL()) {
			res = mecl.getSheetCount();
		}

		return res;
	}

	/**
	 * 現在のシート番号を取得する。
	 * 
	 * @return 現在のシート番号
	 */
	public int getSheetNo() {
		int res = 0;

		if (isCreateMeCL()) {
			res = mecl.getSheetNo();
		}

		return res;
	}

	/**
	 * シート番号を指定して合成をし、その結果を取得する。
	 * 
	 * @param sheetNo  合成するシート番号
	 * @return 合成結果を納めた {@link SheetInfo} オブジェクト
	 */
	public SheetInfo getCompositeBySheetNo(int sheetNo) {
		SheetInfo res = null;

		if (isCreateMeCL()) {
			try {
				// An IllegalStateException from composition is printed and null is returned, so
				// callers must handle a null SheetInfo.
				res = mecl.compositeBySheetNo(sheetNo);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * 文字位置を指定して合成をし、その結果を取得する。
	 * 
	 * @param textno 文字位置
	 * @return 合成結果を納めた {@link SheetInfo} オブジェクト
	 */
	public SheetInfo getCompositeByTextPosition(int textno) {
		SheetInfo res = null;
		if (isCreateMeCL()) {
			try {
				res = mecl.compositeByTextNo(textno);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Reports the last applied direction from savedParams, which may differ from the requested
	 * one.
	 */
	public int getDirection() {
		return savedParams.getDirection();
	}

	/**
	 * フォント情報を取得する。
	 * 
	 * @return フォント情報
	 */
	public ViewerInfo.ViewerFontInfo getFontInfo(int Num) {
		// A new ViewerInfo is built around the current engine on each call; getFontCount and
		// getCharSize do the same, so no font state is cached here.
		ViewerInfo vi = new ViewerInfo(mecl);

		return vi.getFontInfo(Num);
	}

	/**
	 * フォント数を取得する。
	 * 
	 * @return フォント数
	 */
	public int getFontCount() {
		ViewerInfo vi = new ViewerInfo(mecl);

		return vi.getFontCount();
	}

	/**
	 * 文字サイズを取得する。
	 * 
	 * @return 文字サイズ
	 */
	public int getCharSize() {
		ViewerInfo vi = new ViewerInfo(mecl);

		return vi.getCharSize();
	}

	/**
	 * 描画を行う。
	 * 
	 * @param canvas 描画先となる {@link Canvas}
	 * @param sheet  描画する合成情報
	 */
	public void drawCompositionCanvas(Canvas canvas, SheetInfo sheet,
			int viewWidth, int viewHeight) {
		boolean res = false;
		// Layers are painted back to front: frame backgrounds, view-mode 1 images, view-mode 2
		// images, lines with draw order 1, character backgrounds, gaiji, rasterized text, lines
		// with draw order 0, then rectangle borders, each covering the ones before.
		int bgCount = sheet.getFrameBgCount();
		int imgCount = 0;
		int lineCount = 0;
		int gaijiCount = 0;
		int rectCount = 0;

		// 背景の描画
		for (int i = 0; i < bgCount; i++) {
			drawBackground(canvas, sheet.getFrameBgInfo(i));
		}

		/* 表示モード1の画像の描画 */
		imgCount = sheet.getImgCount();

		for (int i = 0; i < imgCount; i++) {
			SheetImgInfo img = sheet.getImgInfo(i);

			if (img.getViewMode() == 1) {
				final PlacedImage placedImage = new PlacedImage(img);
				// The view size serves both as the visible area and as the frame the image is
				// fitted to.
				res = drawImage(canvas, placedImage, viewWidth, viewHeight,
						viewWidth, viewHeight);
				if (!res) {
					/* 画像の描画に失敗した場合の処理 */
					placedImage.getImgRect2();
				}
			}
		}

		/* 表示モード2の画像の描画 */
		imgCount = sheet.getImgCount();

		for (int i = 0; i < imgCount; i++) {
			SheetImgInfo img = sheet.getImgInfo(i);

			if (img.getViewMode() == 2) {
				final PlacedImage placedImage = new PlacedImage(img);
				res = drawImage(canvas, placedImage, viewWidth, viewHeight,
						viewWidth, viewHeight);

				if (!res) {
					/* 画像の描画に失敗した場合の処理 */
					placedImage.getImgRect2();
				}
			}
		}

		/* ラインの描画 */
		lineCount = sheet.getLineCount();

		for (int i = 0; i < lineCount; i++) {
			SheetLineInfo line = sheet.getLineInfo(i);

			if (line.getDrawOrder() == 1) {
				drawLine(canvas, line);
			}
		}

		/* 文字背景の描画 */
		bgCount = sheet.getCharBgCount();

		for (int i = 0; i < bgCount; i++) {
			drawBackground(canvas, sheet.getCharBgInfo(i));
		}

		/* 外字の描画 */
		gaijiCount = sheet.getGaijiCount();

		for (int i = 0; i < gaijiCount; i++) {
			SheetGaijiInfo gaiji = sheet.getGaijiInfo(i);
			// The shared Paint is locked for each gaiji; the continue below leaves the block and
			// releases the lock normally.
			synchronized (paint) {
				paint.reset();
				paint.setFilterBitmap(true);

				Rect rect = gaiji.getGaijiRect();
				/* 範囲を拡大縮小 */
				{
					// The 256/256 scale keeps the rectangle unchanged (a left of 40 stays 40), and
					// so does the zero offset.
					Rect newRect = new Rect(rect.left * 256 / 256,
							rect.top * 256 / 256, rect.right * 256 / 256,
							rect.bottom * 256 / 256);
					rect = newRect;
				}

				/* オフセットを補正 */
				rect.offset(0, 0);

				/* 表示領域外のものは描画しない */
				if (rect.left >= viewWidth || rect.top >= viewHeight
						|| rect.right < 0 || rect.bottom < 0) {
					continue;
				}

				/* 画像の取得 */
				byte[] img = gaiji.getGaijiImgFile();
				Bitmap bitmap = null;

				if (img != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// ARGB_4444 uses two bytes per pixel instead of four while keeping alpha.
					opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
					bitmap = BitmapFactory.decodeByteArray(img, 0, img.length,
							opt);
				}

				if (bitmap != null) {
					/* 描画サイズに縮小した画像を描画 */
					Bitmap bmp = scaleBitmap(bitmap, rect.width(),
							rect.height());
					// On success the scaled copy replaces the original, which is recycled; if
					// scaleBitmap ran out of memory it returned null and drawBitmap stretches the
					// original instead. Either way one bitmap remains and is recycled after
					// drawing.
					if (bmp != null) {
						// 縮小に成功した場合、元のbitmapを解放
						bitmap.recycle();
					} else {
						// 縮小に失敗した場合、元のbitmapをそのまま使う
						bmp = bitmap;
					}
					canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp
							.getHeight()), rect, paint);
					bmp.recycle();
				}
			}
		}

		// A single range with start and end 0 is passed to getPixels.
		RangeColor rc[] = new RangeColor[1];
		rc[0] = new RangeColor();
		rc[0].mStart = 0;
		rc[0].mEnd = 0;
		rc[0].mColor = 0x80ff;
		// The shared raster buffer stays locked through filling and drawing, so no other caller
		// can overwrite the pixels before they reach the canvas; 800x1200 asks for 960000 ints.
		SharedBuffer buf = SharedBuffer.getInstance();
		synchronized (buf) {
			int[] conpixels = buf
					.getRasterizeBuffer(viewWidth * viewHeight);
			boolean rasterized = false;
			try {
				sheet.getPixels(conpixels, viewWidth, viewHeight, 0, 0, 256, rc,
						false);
				rasterized = true;
			} catch (OutOfMemoryError e) {
				// ライブラリ側でメモリ不足が発生した場合は描画しない
			}
			if (rasterized) {
				// Drawn with stride viewWidth and alpha on, so transparent pixels leave the layers
				// below visible.
				canvas.drawBitmap(conpixels, 0, viewWidth, 0, 0, viewWidth,
						viewHeight, true, null);
			}
		}

		// Draw order 0 lines come after the text and sit on top of it.
		lineCount = sheet.getLineCount();

		for (int i = 0; i < lineCount; i++) {
			SheetLineInfo line = sheet.getLineInfo(i);

			if (line.getDrawOrder() == 0) {
				drawLine(canvas, line);
			}
		}

		rectCount = sheet.getRectCount();

		for (int i = 0; i < rectCount; i++) {
			SheetRectInfo rect = sheet.getRectInfo(i);
			drawRectBorder(canvas, rect);
		}
	}

	private static void drawBackground(Canvas canvas, SheetBgInfo info) {
		synchronized (paint) {
			paint.reset();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(info.getBgColor());
			Rect rect = new Rect();
			// Coordinates come straight from the info; the 256/256 scale and zero offset leave
			// them unchanged.
			rect.set(info.getLeft() * 256 / 256, info.getTop() * 256 / 256,
					info.getRight() * 256 / 256, info.getBottom() * 256 / 256);
			rect.offset(0, 0);
			canvas.drawRect(rect, paint);
		}
	}

	/**
	 * Returns false when there are no bytes or decoding fails, and true otherwise, including when
	 * the image lies fully outside the view.
	 */
	private static boolean drawImage(Canvas canvas, PlacedImage fragment,
			int viewWidth, int viewHeight, int pfWidth, int pfHeight) {
		byte image[] = fragment.getImgBytes();

		if (image == null) {
			return false;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		int retryCount = 0;

		/* 初回は画像のサイズのみを取得する */
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so fit and
		// visibility are checked before a full decode; dec is null after it.
		Bitmap dec = BitmapFactory.decodeByteArray(image, 0, image.length,
				options);

		/* 描画すべき画像サイズを求める */
		Rect srcRect = fragment.getFitRect(pfWidth, pfHeight,
				options.outWidth, options.outHeight);
		{
			Rect newRect = new Rect(srcRect.left * 256 / 256,
					srcRect.top * 256 / 256, srcRect.right * 256 / 256,
					srcRect.bottom * 256 / 256);
			srcRect = newRect;
		}
		srcRect.offset(0, 0);

		/* 格納領域と、描画領域がそもそも重なっていないならば描画を行わない */
		if (srcRect.left >= viewWidth || srcRect.top >= viewHeight
				|| srcRect.right < 0 || srcRect.bottom < 0) {
			return true;
		}

		/* 取得した画像から表示領域への比率を概算する */
		int sample = Math.max(options.outWidth / pfWidth, options.outHeight
				/ pfHeight);
		// The sample size is the larger integer ratio of image to frame, e.g. 2000x1500 into
		// 800x1200 gives max(2, 1) = 2; a ratio below 1 gives 0, which BitmapFactory treats as 1.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		/* メモリ不足に陥ったことがある場合、ここでスケールを求めなおす */
		if (lowMemory) {
			options.inSampleSize *= 2;
		}

		/* 画像を読み込む(メモリ不足時は縮小率を上げて再試行) */
		while (true) {
			// Each OutOfMemoryError sets lowMemory and doubles the sample size; on the third
			// failure, with retryCount at 2, the loop stops with dec still null from the bounds
			// pass, so false is returned.
			try {
				dec = BitmapFactory.decodeByteArray(image, 0, image.length,
						options);
				break;
			} catch (OutOfMemoryError e) {
				lowMemory = true;

				if (retryCount > 1) {
					break;
				}
			}

			retryCount++;
			options.inSampleSize *= 2;
		}

		if (dec == null) {
			return false;
		}

		/* 格納領域 */
		Rect assumeRect = new Rect(0, 0, dec.getWidth(), dec.getHeight());

		/* 格納領域と、本来の描画領域から再計算して描画範囲を求める */
		{
			// The destination is recomputed from the decoded, possibly subsampled size, so it
			// matches the bitmap actually drawn.
			Rect newRect = fragment.getFitRect(pfWidth, pfHeight,
					assumeRect.width(), assumeRect.height());
			{
				Rect offsetRect = new Rect(newRect.left * 256 / 256,
						newRect.top * 256 / 256, newRect.right * 256 / 256,
						newRect.bottom * 256 / 256);
				newRect = offsetRect;
			}
			newRect.offset(0, 0);

			srcRect = newRect;
		}

		// This local Paint hides the shared one, so image drawing takes no lock.
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		/* ClipRect用情報 */
		Rect clipRect = fragment.getClipRect(pfWidth, pfHeight);
		// With no clip from the PlacedImage, the whole frame is used.
		if (clipRect == null) {
			clipRect = new Rect(0, 0, pfWidth, pfHeight);
		}
		{
			Rect offsetOutRect = new Rect(
					clipRect.left * 256 / 256 + 0,
					clipRect.top * 256 / 256 + 0, clipRect.right * 256
							/ 256 + 0, clipRect.bottom * 256 / 256 + 0);
			clipRect = offsetOutRect;
		}
		// save and restore keep the clip from narrowing later layers.
		canvas.save();
		canvas.clipRect(clipRect);
		/* 読み込んだ画像全体を、再計算した描画範囲へ描画する */
		canvas.drawBitmap(dec, assumeRect, srcRect, paint);
		dec.recycle();
		canvas.restore();

		return true;
	}


	/**
	 * Makes a wid x hei ARGB_4444 copy by box averaging: each target pixel gets the mean of each
	 * channel over its block of source pixels. Returns null on OutOfMemoryError.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, int wid, int hei) {
		Bitmap thumb = null;
		try {
			thumb = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_4444);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int pixels[] = new int[w * h];
			int targetPixels[] = new int[wid * hei];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			thumb.getPixels(targetPixels, 0, wid, 0, 0, wid, hei);

			for (int y = 0; y < hei; y++) {
				// Each block runs from y*h/hei to just before the next row's start, e.g. h=100,
				// hei=40 maps y=1 to rows 2..4; when enlarging, e.g. h=10, hei=40, y=0 gives
				// 0..-1, which is raised to row 0 alone.
				int pixelh1 = y * h / hei;
				int pixelh2 = (y + 1) * h / hei - 1;

				if (pixelh2 < pixelh1) {
					pixelh2 = pixelh1;
				}

				for (int x = 0; x < wid; x++) {
					int pixelw1 = x * w / wid;
					int pixelw2 = (x + 1) * w / wid - 1;

					if (pixelw2 < pixelw1) {
						pixelw2 = pixelw1;
					}

					int rgb[] = new int[4];
					int pixelnum = 0;
					int yy1 = pixelh1;
					int yy2 = pixelh2;
					int xx1 = pixelw1;
					int xx2 = pixelw2;
					int p;

					/* 対応する元画像の範囲の平均色を求める */
					for (int pixely = yy1; pixely <= yy2; pixely++) {
						if (pixely < 0 || pixely >= h) {
							continue;
						}

						for (int pixelx = xx1; pixelx <= xx2; pixelx++) {
							if (pixelx < 0 || pixelx >= w) {
								continue;
							}

							p = pixels[w * pixely + pixelx];
							// The unsigned shift keeps the alpha byte positive; the other bytes
							// are masked after a signed shift.
							rgb[0] += p >>> 24;
							rgb[1] += (p >> 16) & 0xff;
							rgb[2] += (p >> 8) & 0xff;
							rgb[3] += p & 0xff;
							pixelnum++;
						}
					}

					if (pixelnum > 0) {
						int dx = y * wid + x;
						// Each channel is averaged and packed back into its byte, e.g. alphas 255
						// and 0 average to 127.
						targetPixels[dx] = ((((rgb[0] / pixelnum) << 24)
								| ((rgb[1] / pixelnum) << 16)
								| ((rgb[2] / pixelnum) << 8) | (rgb[3] / pixelnum)));
					}
				}
			}
			// targetPixels was first read from the new bitmap, so any pixel the loop skips keeps
			// that value.
			thumb.setPixels(targetPixels, 0, wid, 0, 0, wid, hei);

		} catch (OutOfMemoryError e) {
			// メモリ不足時は null を返す
			thumb = null;
		}
		return thumb;
	}

	private static void drawLine(Canvas canvas, SheetLineInfo lineInfo) {
		synchronized (paint) {
			paint.reset();
			paint.setAntiAlias(true);
			// The OR forces full opacity whatever alpha the line color carries.
			paint.setColor(0xFF000000 | lineInfo.getLineColor());
			float left, top, right, bottom;
			left = lineInfo.getStartPosX() * 256 / 256;
			top = lineInfo.getStartPosY() * 256 / 256;
			right = lineInfo.getEndPosX() * 256 / 256;
			bottom = lineInfo.getEndPosY() * 256 / 256;
			int lineW = lineInfo.getLineWidth() * 256 / 256;

			// A width of zero or less becomes 1, so the line shows and dash steps stay positive.
			if (lineW <= 0) {
				lineW = 1;
			}

			int dx = (int) right - (int) left;
			int dy = (int) bottom - (int) top;
			// The angle gives the unit direction; a cosine within 0.01 of zero marks a vertical
			// line, a sine within 0.01 a horizontal one.
			float rad = (float) Math.atan2(dy, dx);
			float vcos = FloatMath.cos(rad);
			float vsin = FloatMath.sin(rad);

			/* 奇数幅の線が拡大された場合、水平・垂直線の位置を1ピクセル補正 */
			if ((((lineInfo.getLineWidth() % 2) == 1) && ((lineInfo
					.getLineWidth() * 256 / 256) > lineInfo.getLineWidth()))) {
				if (Math.abs(vcos) < 0.01f) {
					left += 1;
					right += 1;
				} else if (Math.abs(vsin) < 0.01f) {
					top += 1;
					bottom += 1;
				}
			}

			/* 奇数幅の水平・垂直線は半ピクセルずらす */
			if ((lineW % 2) == 1) {
				// Odd-width straight strokes move half a pixel so they cover whole pixels: width 1
				// at y=10 is drawn at 10.5 and fills exactly row 10.
				if (Math.abs(vcos) < 0.01f) {
					left += 0.5f;
					right += 0.5f;
				} else if (Math.abs(vsin) < 0.01f) {
					top += 0.5f;
					bottom += 0.5f;
				}
			}

			switch (lineInfo.getLineStyle()) {
			case 2: // 二重線
			{
				// Each stroke is a third of the width, placed lineW/3 before and lineW - 2*lineW/3
				// after the line in integer math; width 9 gives 3-pixel strokes at -3 and +3 with
				// a 3-pixel gap.
				paint.setStrokeWidth(lineW / 3f);
				canvas.drawLine(left - (lineW / 3 * vsin), top - (lineW / 3
						* vcos), right - (lineW / 3 * vsin), bottom
						- (lineW / 3 * vcos), paint);
				canvas.drawLine(left + ((lineW - ((lineW * 2) / 3)) * vsin),
						top + ((lineW - ((lineW * 2) / 3)) * vcos), right
								+ ((lineW - ((lineW * 2) / 3)) * vsin), bottom
								+ ((lineW - ((lineW * 2) / 3)) * vcos), paint);
				break;
			}
			case 3: // 破線
			{
				paint.setStrokeWidth(lineW);
				// Dashes are three widths long on a four-width cycle, with the last one cut at the
				// line end; width 2 on a 20-pixel line draws 0..6, 8..14 and 16..20.
				int linelength = (int) FloatMath.sqrt(dx * dx + dy * dy);

				for (int pos2 = 0; pos2 < linelength; pos2 += (lineW * 4)) {
					int llength = Math.min(Math.round(lineW * 3) + pos2,
							linelength);
					canvas.drawLine(pos2 * vcos + left, pos2 * vsin + top,
							llength * vcos + left, llength * vsin + top, paint);
				}

				break;
			}
			case 4: // 点線
			{
				paint.setStrokeWidth(lineW);
				// Dots are one width long on a two-width cycle, so dot and gap are equal.
				int linelength = (int) FloatMath.sqrt(dx * dx + dy * dy);

				for (int pos2 = 0; pos2 < linelength; pos2 += (lineW * 2)) {
					int llength = Math.min(Math.round(lineW * 1) + pos2,
							linelength);

					canvas.drawLine(pos2 * vcos + left, pos2 * vsin + top,
							llength * vcos + left, llength * vsin + top, paint);
				}
				break;
			}
			default: {
				paint.setStrokeWidth(lineW); // 実線
				canvas.drawLine(left, top, right, bottom, paint);
				break;
			}
			}
		}
	}

	/**
	 * Draws only the sides set in the type bitmask (2 top, 4 right, 8 bottom, 1 left), in one
	 * clockwise pass so the dash phase can run from side to side.
	 */
	private static void drawRectBorder(Canvas canvas, SheetRectInfo rectInfo) {
		synchronized (paint) {
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF000000 | rectInfo.getLineColor());

			// The width keeps its value but becomes a float, so the thirds and halves below keep
			// their fractions.
			float float_lineW = (float) (rectInfo.getLineWidth()) * 256 / 256f;
			int linestyle = rectInfo.getLineStyle();
			int rectsides = rectInfo.getRectType();

			// 破線・点線の刻み幅が正になるよう線幅は最低1とする
			if (float_lineW <= 0 && (linestyle == 3 || linestyle == 4)) {
				float_lineW = 1;
			}

			switch (linestyle) {
			case 2: // 二重線
			{
				paint.setStrokeWidth(float_lineW / 3f);
				break;
			}
			default:
				paint.setStrokeWidth(float_lineW);
				break;
			}

			// 破線・点線の位相は辺をまたいで引き継ぐ
			int pos2 = 0;

			// Sides run clockwise: top left to right, right downward, bottom right to left, left
			// upward. (dy, dx) read as an (x, y) pair is the unit step along the side, and the
			// dash code places its points with it.
			for (int type = 0; type < 4; ++type) {
				int left, top, right, bottom;
				int dx, dy;

				switch (type) {
				default:
				case 0:// top
					if ((rectsides & 2) == 2) {
						left = rectInfo.getLeft() * 256 / 256;
						top = rectInfo.getTop() * 256 / 256;
						right = rectInfo.getRight() * 256 / 256;
						bottom = rectInfo.getTop() * 256 / 256;
						dx = 0;
						dy = 1;
					} else {
						continue;
					}
					break;
				case 1:// right
					if ((rectsides & 4) == 4) {
						left = rectInfo.getRight() * 256 / 256;
						top = rectInfo.getTop() * 256 / 256;
						right = rectInfo.getRight() * 256 / 256;
						bottom = rectInfo.getBottom() * 256 / 256;
						dx = 1;
						dy = 0;
					} else {
						continue;
					}
					break;
				case 2:// bottom
					if ((rectsides & 8) == 8) {
						left = rectInfo.getRight() * 256 / 256;
						top = rectInfo.getBottom() * 256 / 256;
						right = rectInfo.getLeft() * 256 / 256;
						bottom = rectInfo.getBottom() * 256 / 256;
						dx = 0;
						dy = -1;
					} else {
						continue;
					}
					break;
				case 3:// left
					if ((rectsides & 1) == 1) {
						left = rectInfo.getLeft() * 256 / 256;
						top = rectInfo.getBottom() * 256 / 256;
						right = rectInfo.getLeft() * 256 / 256;
						bottom = rectInfo.getTop() * 256 / 256;
						dx = -1;
						dy = 0;
					} else {
						continue;
					}
					break;
				}

				switch (linestyle) {
				case 2: // 二重線
				{
					// On the top side with width 6, one stroke runs at top+2 from left+1 to
					// right-1 inside the border, the other at top-2 from left-3 to right+3 outside
					// it, so the outer line reaches the corners.
					canvas.drawLine(
							left - (float_lineW / 3 * dx) + (float_lineW / 6)
									* dy,
							top + float_lineW / 3 * dy + float_lineW / 6 * dx,
							right - float_lineW / 3 * dx - (float_lineW / 6)
									* dy,
							bottom + float_lineW / 3 * dy - float_lineW / 6
									* dx, paint);
					canvas.drawLine(
							left + float_lineW / 3 * dx - float_lineW / 2 * dy,
							top - float_lineW / 3 * dy - float_lineW / 2 * dx,
							right + float_lineW / 3 * dx + float_lineW / 2 * dy,
							bottom - float_lineW / 3 * dy + float_lineW / 2
									* dx, paint);
					break;
				}
				case 3: // 破線
				{
					// Sides are axis-aligned, so the larger span is the side length.
					int linelength = Math.max(Math.abs(right - left), Math
							.abs(bottom - top));

					for (; pos2 < linelength; pos2 += (float_lineW * 4)) {
						int llength = Math.round(float_lineW * 3) + pos2;
						int start;
						/* 辺の両端は線幅の分だけ延ばす */
						if (pos2 <= 0) {
							if (dy > 0 || dx > 0) {
								// The first dash starts half a width before the corner, with odd
								// halves rounded by direction: width 3 starts at -2 on top and
								// right sides and at -1 on bottom and left.
								start = -Math.round(float_lineW / 2);
							} else {
								start = -(Math.round(float_lineW) - Math.round(float_lineW / 2));
							}
						} else {
							start = pos2;
						}
						// A dash reaching the end is stretched past it by the other half, e.g.
						// width 3 ends at length+1 on top and right sides and at length+2 on
						// bottom and left.
						if (llength >= linelength) {
							if (dy > 0 || dx > 0) {
								llength = Math.round(float_lineW)
										- Math.round(float_lineW / 2)
										+ linelength;
							} else {
								llength = Math.round(float_lineW / 2) + linelength;
							}
						}
						if (llength > 0) {
							canvas.drawLine(start * dy + left, start * dx + top,
									llength * dy + left, llength * dx + top,
									paint);
						}
					}
					// 次の辺へ位相を引き継ぐ
					pos2 = pos2 - linelength;
					// The overshoot becomes the next side's start, pulled back one cycle when
					// positive; width 2 (cycle 8) on a 20-pixel side ends at 24, giving 4 then -4,
					// so the next side opens with a dash ending at 2.
					if (pos2 > 0) {
						pos2 -= (float_lineW * 4);
					}

					break;
				}
				case 4: // 点線
				{
					int linelength = Math.max(Math.abs(right - left), Math
							.abs(bottom - top));
					// Dotted sides follow the same end and phase rules, with one-width dots on a
					// two-width cycle.
					for (; pos2 < linelength; pos2 += (float_lineW * 2)) {
						int llength = Math.round(float_lineW * 1) + pos2;
						int start;
						/* 辺の両端は線幅の分だけ延ばす */
						if (pos2 <= 0) {
							if (dy > 0 || dx > 0) {
								start = -Math.round(float_lineW / 2);
							} else {
								start = -(Math.round(float_lineW) - Math.round(float_lineW / 2));
							}
						} else {
							start = pos2;
						}
						if (llength >= linelength) {
							if (dy > 0 || dx > 0) {
								llength = Math.round(float_lineW)
										- Math.round(float_lineW / 2)
										+ linelength;
							} else {
								llength = Math.round(float_lineW / 2) + linelength;
							}
						}

						if (llength > 0) {
							canvas.drawLine(start * dy + left, start * dx + top,
									llength * dy + left, llength * dx + top,
									paint);
						}
					}
					// 次の辺へ位相を引き継ぐ
					pos2 = pos2 - linelength;
					if (pos2 > 0) {
						pos2 -= (float_lineW * 2);
					}
					break;
				}
				default: {
					// 角が欠けないよう、線幅の分だけ両端を延ばす
					int pos2h;
					int pos2w;
					// Solid sides grow by half the width at each end, split by direction: width 3
					// on the top side runs from left-2 to right+1, and the bottom side mirrors
					// that split.
					if (dy > 0 || dx > 0) {
						pos2h = Math.round(float_lineW / 2);
						pos2w = Math.round(float_lineW)
								- Math.round(float_lineW / 2);
					} else {
						pos2w = Math.round(float_lineW / 2);
						pos2h = Math.round(float_lineW)
								- Math.round(float_lineW / 2);
					}
					canvas.drawLine(left - (pos2h * dy), top - (pos2h * dx),
							right + (pos2w * dy), bottom + (pos2w * dx), paint);
					break;
				}
				}

			}
		}
	}

	/**
	 * 合成情報のラインを簡易描画する。
	 * 
	 * @param c 描画先となる {@link Canvas}
	 * @param info 描画する合成情報
	 */
	public void doDrawLine(Canvas c, SheetInfo info) {
		// Quick preview of the lines in their given color with the default stroke; it stops at the
		// count or at the first null entry, whichever comes first.
		int lineNo = 0;

		// ラインの描画
		while (true) {
			if ((lineNo >= info.getLineCount())
					|| (info.getLineInfo(lineNo) == null)) {
				break;
			}

			if (info.getLineInfo(lineNo) != null) {
				Paint dp = new Paint();
				dp.setColor(info.getLineInfo(lineNo).getLineColor());
				c.drawLine(info.getLineInfo(lineNo).getStartPosX(), info
						.getLineInfo(lineNo).getStartPosY(), info
						.getLineInfo(lineNo).getEndPosX(), info
						.getLineInfo(lineNo).getEndPosY(), dp);
			}

			lineNo++;
		}
	}

	/**
	 * 合成情報の枠を簡易描画する。
	 * 
	 * @param c 描画先となる {@link Canvas}
	 * @param info 描画する合成情報
	 */
	public void doDrawRect(Canvas c, SheetInfo info) {
		// Same stopping rule; rectangles are outlined with no line styles.
		int rectNo = 0;

		// 枠の描画
		while (true) {
			if ((rectNo >= info.getRectCount())
					|| (info.getRectInfo(rectNo) == null)) {
				break;
			}

			if (info.getRectInfo(rectNo) != null) {
				Paint dp = new Paint();
				dp.setColor(info.getRectInfo(rectNo).getLineColor());
				dp.setStyle(Paint.Style.STROKE);
				c.drawRect(info.getRectInfo(rectNo).getLeft(), info
						.getRectInfo(rectNo).getTop(), info.getRectInfo(rectNo)
						.getRight(), info.getRectInfo(rectNo).getBottom(), dp);
			}

			rectNo++;
		}
	}

	/**
	 * 合成情報の画像領域と、そのキャプションのライン・枠を簡易描画する。
	 * 
	 * @param c 描画先となる {@link Canvas}
	 * @param info 描画する合成情報
	 */
	public void doDrawImage(Canvas c, SheetInfo info) {
		int imageNo = 0;

		while (true) {
			if ((imageNo >= info.getImgCount())
					|| (info.getImgInfo(imageNo) == null)) {
				break;
			}

			if (info.getImgInfo(imageNo) != null) {
				Paint dp = new Paint();
				// The image area is filled in blue, then caption lines and outlined caption
				// rectangles go over it in their own colors; the Paint is reset before each
				// rectangle and its stroke style set again.
				dp.setColor(Color.BLUE);
				c.drawRect(info.getImgInfo(imageNo).getImgRect().left, info
						.getImgInfo(imageNo).getImgRect().top, info.getImgInfo(
						imageNo).getImgRect().left
						+ info.getImgInfo(imageNo).getImgRect().width(), info
						.getImgInfo(imageNo).getImgRect().top
						+ info.getImgInfo(imageNo).getImgRect().height(), dp);

				int capLineNo = 0;

				while (true) {
					if ((capLineNo >= info.getImgInfo(imageNo).getCapLineCount())
							|| (info.getImgInfo(imageNo).getCapLineInfo(capLineNo) == null)) {
						break;
					}

					if (info.getImgInfo(imageNo).getCapLineInfo(capLineNo) != null) {
						dp.setColor(info.getImgInfo(imageNo).getCapLineInfo(
								capLineNo).getLineColor());
						c.drawLine(info.getImgInfo(imageNo).getCapLineInfo(
								capLineNo).getStartPosX(), info.getImgInfo(
								imageNo).getCapLineInfo(capLineNo)
								.getStartPosY(), info.getImgInfo(imageNo)
								.getCapLineInfo(capLineNo).getEndPosX(),
								info.getImgInfo(imageNo).getCapLineInfo(capLineNo)
										.getEndPosY(), dp);
					}

					capLineNo++;
				}

				int capRectNo = 0;

				while (true) {
					if ((capRectNo >= info.getImgInfo(imageNo).getCapRectCount())
							|| (info.getImgInfo(imageNo).getCapRectInfo(
									capRectNo) == null)) {
						break;
					}

					if (info.getImgInfo(imageNo).getCapRectInfo(capRectNo) != null) {
						dp.reset();
						dp.setColor(info.getImgInfo(imageNo).getCapRectInfo(
								capRectNo).getLineColor());
						dp.setStyle(Paint.Style.STROKE);
						c.drawRect(info.getImgInfo(imageNo).getCapRectInfo(
								capRectNo).getLeft(), info.getImgInfo(imageNo)
								.getCapRectInfo(capRectNo).getTop(), info
								.getImgInfo(imageNo).getCapRectInfo(capRectNo)
								.getRight(), info.getImgInfo(imageNo)
								.getCapRectInfo(capRectNo).getBottom(), dp);
					}

					capRectNo++;
				}
			}

			imageNo++;
		}
	}

	/**
	 * 本メソッドは、外字の描画を行う。
	 * 
	 * @param c 描画先となる {@link Canvas}
	 * @param info 描画する合成情報
	 */
	public void doDrawGaiji(Canvas c, SheetInfo info) throws OutOfMemoryError {
		int gijiNo = 0;

		while (true) {
			if ((gijiNo >= info.getGaijiCount())
					|| (info.getGaijiInfo(gijiNo) == null)) {
				break;
			}

			SheetGaijiInfo gaiji = info.getGaijiInfo(gijiNo);

			if (gaiji != null) {
				Rect rect = gaiji.getGaijiRect();

				// Gaiji are decoded at full size, with no scaling or visibility check, and drawn
				// into their rectangles; entries without image data get a red outline instead.
				byte[] data = gaiji.getGaijiImgFile();

				if (data != null) {
					Paint paint = new Paint();
					paint.setFilterBitmap(true);

					Bitmap bitmap = BitmapFactory.decodeByteArray(data,
							0, data.length);
					if (bitmap != null) {
						c.drawBitmap(bitmap, new Rect(0, 0,
								bitmap.getWidth(), bitmap
										.getHeight()),
										rect, paint);
						bitmap.recycle();
					}
				} else {
					Paint dp = new Paint();
					dp.setColor(Color.RED);
					dp.setStyle(Paint.Style.STROKE);
					c.drawRect(rect, dp);
				}
			}

			gijiNo++;
		}
	}

	public int fitArticleSize(int side, int alignment, int start, int count,
			int direction, int[] sizes) {
		// Returns -1 when there is no engine.
		return isCreateMeCL() ? mecl.SizeThatFits(side, alignment, start, count,
				direction, sizes) : -1;
	}

	/**
	 * コンテンツの暗号化
	 * 
	 * @param filePath 暗号化するファイル
	 * @param key 復号キー
	 * @return 暗号化したデータ
	 */
	public byte[] getEncryptFileBytes(String filePath, int key) {
		// A static library call that needs no engine; writeEncryptFile, decodeTimedProductKey,
		// encodeMCMagazineUID and unicodeToEUCJP are forwarded the same way.
		return MeCL.GetEncryptFileBytes(filePath, key);
	}

	/**
	 * コンテンツの暗号化
	 * 
	 * @param srcFilePath 暗号化するファイル
	 * @param destFilPath 暗号化したデータの書き込み先のパス
	 * @param key 復号キー
	 * @return 処理結果
	 */
	public int writeEncryptFile(String srcFilePath, String destFilPath, int key) {
		return MeCL.WriteEncryptFile(srcFilePath, destFilPath, key);
	}

	/**
	 * 全文検索
	 * 
	 * @param keyword 文字列
	 * @param startPos 検索結果の開始位置
	 * @param endPos 検索結果の終了位置
	 * @return 結果件数
	 */
	public int searchFullText(String keyword, int[] startPos, int[] endPos) {
		// With no engine the search reports 0 results; the trailing false goes to the engine
		// unchanged.
		return isCreateMeCL() ? mecl.searchFullText(keyword, startPos, endPos,
				false) : 0;
	}

	/**
	 * コンテンツの原文取得
	 * 
	 * @param contentId コンテンツID
	 * @return 取得したデータ
	 */
	public String getContentOriginalText(String contentId) {
		return isCreateMeCL() ? mecl.getContentOriginalText(contentId) : null;
	}

	/**
	 * 期間限定課金キーのデコード
	 * 
	 * @param key キー文字列(暗号文字列)
	 * @return 期間限定課金キー
	 */
	public String decodeTimedProductKey(String key) {
		return MeCL.decodeTimedProductKey(key);
	}

	/**
	 * ＵＩＤの暗号化
	 * 
	 * @param decodedMCMagazineUID UID文字列
	 * @return 変換した暗号キー(String)
	 */
	public String encodeMCMagazineUID(String decodedMCMagazineUID) {
		return MeCL.encodeMCMagazineUID(decodedMCMagazineUID);
	}

	/**
	 * テキスト検索
	 * 
	 * @param searchStr 検索文字列
	 * @param startCharNo 開始文字位置
	 * @param result 検索結果
	 * @param matchCase 大文字・小文字を区別するか
	 * @param wholeWord 単語単位で検索するか
	 * @param isSearchForward 前方に検索するか
	 * @return 検索結果、MeCL未生成の場合は 0
	 */
	public int findText(String searchStr, int startCharNo, int[] result,
			boolean matchCase, boolean wholeWord, boolean isSearchForward)
			throws IllegalStateException {
		int res = 0;

		// Returns 0 without an engine; an IllegalStateException from the engine reaches the
		// caller.
		if (!isCreateMeCL()) {
			return res;
		}

		res = mecl.findText(searchStr, startCharNo, result, matchCase,
				wholeWord, isSearchForward);

		return res;
	}
	
	/**
	文字位置から文字位置のテキストを取得する
	*/
	public String getReadableText(int trimStartCharNo, int trimEndCharNo,
			boolean isReall) {
		// Returns null without an engine, where the other text getters return an empty string.
		if (!isCreateMeCL()) {
			return null;
		}

		return mecl.getReadableText(trimStartCharNo, trimEndCharNo, isReall);
	}
	
	public static byte[] unicodeToEUCJP(String afterSubstring) {
		return MeCL.unicodeToEUCJP(afterSubstring);
	}
	
	public int getCharPos(int textno,int charno)throws IllegalStateException
	{
		if (!isCreateMeCL()) {
			return 0;
		}
		return mecl.getCharPos(textno, charno);
	}

	interface Marker {
	}

	/**
	 * Wraps one SheetImgInfo for drawImage, supplying its bytes, its destination fitted to the
	 * frame and its clip rectangle.
	 */
	final class PlacedImage {
		private byte[] data;
		private int transitionNum = 0;
		private int transitionIndex = 0;
		private Marker marker = new Marker() {
		};
		private SheetImgInfo drawImg;

		public PlacedImage(SheetImgInfo img) {
			drawImg = img;

			// Group mode 3 images carry a series of transition images, so their count comes from
			// the info; any other image counts as one.
			if (drawImg.getGroupMode() == 3) {
				transitionNum = drawImg.getTransitionNum();
			} else {
				transitionNum = 1;
			}
		}

		public final byte[] getImgBytes() {
			byte[] image = null;

			if (drawImg != null) {
				// Group mode 3 takes the transition image at transitionIndex, other modes the
				// single file; data is used only when there is no SheetImgInfo.
				image = drawImg.getGroupMode() == 3 ? drawImg
						.getTransitionImgFile(transitionIndex) : drawImg
						.getImgFile();
			} else if (data != null) {
				image = data;
			}

			return image;
		}

		public final Rect getImgRect2() {
			return drawImg == null ? null : drawImg.getImgRect();
		}

		public final Rect getClipRect(int service, int userland) {
			Rect rect;
			// Fit modes 1 to 3 clip to the whole frame of the given size; any other mode clips to
			// the image's own rectangle.
			switch (drawImg.getFitMode()) {
			case 1:
			case 2:
			case 3:
				rect = new Rect(0, 0, service, userland);
				break;
			default:
				rect = drawImg.getImgRect();
				break;
			}
			return rect;
		}

		/* parent=指定枠, articale=配置する画像 */
		public final Rect getFitRect(int parentWidth, int parentHeight,
				int articaleWidth, int articaleHeight) {
			int result_index = 2;
			// The frame is the image's own rectangle, but fit modes 1 to 3 use the whole given
			// frame; with no SheetImgInfo the defaults are mode 2 and fitLarge 1.
			Rect parentRect = new Rect(0, 0, parentWidth, parentHeight);
			int anchor;
			int fitLarge;
			if (drawImg != null) {
				anchor = drawImg.getFitMode();
				fitLarge = drawImg.getFitLarge();
				drawImg.getViewPosition();
				parentRect.set(drawImg.getImgRect());
			} else {
				fitLarge = 1;
				anchor = 2;
			}
			switch (anchor) {
			case 1:
			case 2:
			case 3:
				parentRect.set(0, 0, parentWidth, parentHeight);
				break;
			default:
				break;
			}
			// Each scale is image size over frame size, so above 1 means the image is larger on
			// that axis.
			float horizontalScale = articaleWidth / (float) parentRect.width();
			float verticalScale = articaleHeight / (float) parentRect.height();
			
			/* 配置方法の決定 (0:原寸中央, 1:枠内に収める, 2:幅に合わせる, 3:高さに合わせる) */
			switch (anchor) {
			case 0:
			case 1:
			case 4:
			{
				result_index = 1;
				break;
			}
			case 2:
			case 5:
			case 7:
			{
				// Modes 2, 5 and 7 fit whichever axis lets the whole image show: a 1200x600 image
				// in 800x600 has scales 1.5 and 1, so it becomes 800x400 at y offset 100. With
				// fitLarge 0, an image smaller on both axes keeps its size and is centred.
				if (!(horizontalScale >= verticalScale)) {
					result_index = 3;
				}

				if (fitLarge == 0 && articaleWidth < parentRect.width() && articaleHeight < parentRect.height()) {
					result_index = 0;
				}
				break;
			}
			case 3:
			case 6:
			{
				// Modes 3 and 6 fit the other axis so the image covers the frame: the same
				// 1200x600 stays 1200x600 at x offset -200 and is cut by the clip. With fitLarge
				// 0, an image smaller on either axis keeps its size.
				if (!(horizontalScale < verticalScale)) {
					result_index = 3;
				}

				if (fitLarge == 0
						&& (articaleWidth < parentRect.width() || articaleHeight < parentRect.height())) {
					result_index = 0;
				}
				break;
			}
			default:
				result_index = 0;
				break;
			}
			int offsetW;
			int offsetH;

			switch (result_index) {
			case 1:
				// Result 1 centres the image at its own size and trims each axis that is larger
				// than the frame; with fitLarge 1 or mode 0 it is stretched to the whole frame
				// instead.
				if (fitLarge != 1 && anchor != 0) {
					if (articaleWidth < parentRect.width()) {
						offsetW = (parentRect.width() - articaleWidth) / 2;
					} else {
						articaleWidth = parentRect.width();
						offsetW = 0;
					}
					if (articaleHeight < parentRect.height()) {
						offsetH = (parentRect.height() - articaleHeight) / 2;
					} else {
						articaleHeight = parentRect.height();
						offsetH = 0;
					}
				} else {
					articaleWidth = parentRect.width();
					articaleHeight = parentRect.height();
					offsetH = 0;
					offsetW = 0;
				}
				break;
			case 2:
				articaleWidth = parentRect.width();
				articaleHeight = (int) (articaleHeight / horizontalScale);
				offsetH = (parentRect.height() - articaleHeight) / 2;
				offsetW = 0;
				break;
			case 3:
				articaleWidth = (int) (articaleWidth / verticalScale);
				articaleHeight = parentRect.height();
				offsetW = (parentRect.width() - articaleWidth) / 2;
				offsetH = 0;
				break;
			default:
				// Result 0 keeps the size and centres it, so offsets go negative when the image is
				// larger, e.g. 1000 wide in 800 gives -100.
				offsetW = (parentRect.width() - articaleWidth) / 2;
				offsetH = (parentRect.height() - articaleHeight) / 2;
				break;
			}
			Rect target_rect = new Rect(0, 0, articaleWidth, articaleHeight);
			// The offsets are relative to the frame, so its left and top are added to place the
			// rectangle in view coordinates.
			target_rect.offset(parentRect.left + offsetW + 0, offsetH + parentRect.top);
			return target_rect;
		}
		
	}
}
