/*
 * Shows a laid-out book sheet as a zoomable, scrollable picture built from 256-pixel tiles at
 * several detail levels, and lets the reader select text to add bookmarks, markers and memos.
 * setTableSource prepares the layout through MeCLWrapper, then posts the building of the per-level
 * tile arrays (bitmaps, load states, fade alphas). onDraw paints every level from coarsest to
 * finest, picks the level that suits the zoom, and queues missing tiles by distance from the view
 * center. A background thread renders queued tiles through drawSheet and resets tiles at other
 * levels that the new tile now covers. Touch callbacks turn taps and long presses into selections,
 * menus and listener events.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import jp.co.dalvozo.mcbook.Highlighter;
import jp.co.dalvozo.mcbook.MeCLWrapper;
import jp.co.dalvozo.mcbook.Memo;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.SharedBuffer;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetLineInfo;

public class TableView extends FreeScrollView {

	/** MeCLWrapper */
	public MeCLWrapper mMeCLWrapper = null;
	/**
	 * Overlay that shows the selection indicator, the magnifier and the selection highlight;
	 * several methods call it without a null check, so it must be set before any selection is
	 * cleared or shown.
	 */
	public TopLayerView mTopLayerView = null;
	/** sheet info  */
	private SheetInfo sheetInfo = null;
	/** display level of tiles */
	private int displayLevel = -1;
	/** negative mode */
	private boolean negaMode = false;
	/** text offset */
	private int textOffset = 0;
	/** text direction */
	private int textDirection = 0;
	/** char size */
	private int charSize = 0;

	/** drag status */
	private boolean dragged = false;
	/** touch down position */
	private PointF touchDownPoint = null;

	/** highlight data array */
	private ArrayList<Highlighter> highlights = null;
	/** memo data array */
	private ArrayList<Memo> memos = null;
	/** position of highlight */
	private HashMap<Rect, Highlighter> highlightRects = new HashMap<Rect, Highlighter>();
	/** position of memo */
	private HashMap<Rect, Memo> memoRects = new HashMap<Rect, Memo>();

	/** sheet event listener */
	private SheetView.OnSheetEventListener sheetEventListener = null;
	/** text event listener */
	private SheetView.OnTextEventListener textEventListener = null;

	/** tile paint */
	private Paint tilePaint = new Paint();
	/** tile source rect */
	private Rect tileSrcRect = new Rect();
	/** tile destination rect */
	private RectF tileDestRect = new RectF();
	/**
	 * Reused in onDraw to hold the content-space area of the tile being drawn, for testing it
	 * against the selection.
	 */
	private Rect cellRect = new Rect();
	/**
	 * One 256x256 scratch bitmap, created on first use, into which the selection highlight is
	 * rendered for each tile in turn.
	 */
	private Bitmap selectionBitmap = null;

	/** texture tiles */
	Bitmap[][] tiles = null;
	/** load state of each tiles */
	int[][] tileStates = null;
	/** texture alpha */
	int[][] tileAlphas = null;
	/** tiles count for horizontal */
	int[] tilesPerRow = null;
	/** tiles count for vertical */
	int[] tilesPerColumn = null;
	/** texture scale */
	int tileScale = 1;

	/** texture request queue */
	private LinkedList<TableView.TileRequest> loadQueue = new LinkedList<TableView.TileRequest>();
	/** thread for processing load queue */
	private Thread loaderThread = null;

	/**
	 * Renders the queued tiles in the background.
	 */
	private final Runnable tileLoader = new Runnable() {

		// Runs on the loader thread until the queue is empty, taking the nearest request first. A
		// request is read with getFirst and removed only after its tile is rendered, so it stays
		// in the queue while being worked on.
		public synchronized final void run() {
			while (true) {

				TableView.TileRequest request = null;
				// The thread clears loaderThread and exits under the same lock that requestTile
				// holds when it adds work, so a request added just before the exit is either seen
				// here or starts a new thread.
				synchronized (loadQueue) {
					if (loadQueue.size() > 0) {
						request = loadQueue.getFirst();
					}
					else {
						loaderThread = null;
						break;
					}
				}

				if (request == null) {
					break;
				}

				// The zoom has moved to another level since the request was queued; the tile is
				// not rendered, and its state goes back to 0 so it can be queued again later.
				if (request.level != displayLevel) {
					// change tile states
					if (tileStates[request.level][request.index] == 1) {
						tileStates[request.level][request.index] = 0;
					}
				}
				else {
					int ready = 0;
					synchronized (tiles) {
						if (tiles[request.level][request.index] != null) {
							// already loaded
							ready = 1;
						}
					}

					if (ready == 0) {
						try {
							// index is row-major within its level: index = yIndex * tilesPerRow +
							// xIndex.
							int xIndex = request.index % tilesPerRow[request.level];
							int yIndex = request.index / tilesPerRow[request.level];
							// srcSize is the render rate for this level, where 256 means content
							// pixels at 1:1: level 0 renders at 512 (2x), level 1 at 256, level 2
							// at 128, and so on.
							int srcSize = 512;
							for (int i = 0; i < request.level; i++) {
								srcSize /= 2;
							}

							int width;
							// Inner tiles are a full 256 pixels; the last column gets only what is
							// left of the scaled content. Example: content width 300 at level 0
							// scales to 600 pixels, three tiles of 256, 256 and ((600 - 1) % 256)
							// + 1 = 88.
							if (xIndex != tilesPerRow[request.level] - 1) {
								width = 256;
							}
							else {
								width = (((getContentWidth() * srcSize / 256) - 1) % 256) + 1;
							}
							int height;
							if (yIndex != tilesPerColumn[request.level] - 1) {
								height = 256;
							}
							else {
								height = (((getContentHeight() * srcSize / 256) - 1) % 256) + 1;
							}

							// A zero size would make createBitmap fail, so such a tile is skipped
							// and stays in state 1 with no bitmap.
							if (width > 0 && height > 0) {
								Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
								Canvas c = new Canvas(tile);
								// The negative offsets shift the sheet so that this tile's corner
								// lands on the bitmap origin.
								drawSheet(c, sheetInfo, width, height, -xIndex * 256, -yIndex * 256, srcSize);

								synchronized (tiles) {
									// set tile image
									tiles[request.level][request.index] = tile;
									// State 1 with a bitmap makes onDraw fade the tile in.
									tileStates[request.level][request.index] = 1;

									// flush other level tile states
									int flushLevel = 2;
									// Each coarser tile above this one is reset to 0 so onDraw
									// fades it out, but only once every level tile in its block is
									// loaded or out of view (state 2). Example: a level-0 tile at
									// (5, 3) lies in level-1 tile (2, 1), whose block is level-0
									// columns 4–5 and rows 2–3.
									for (int k = request.level + 1; k < tiles.length; k++) {
										int levelXIndex = xIndex / flushLevel;
										int levelYIndex = yIndex / flushLevel;
										if (tileStates[k][levelYIndex * tilesPerRow[k] + levelXIndex] == 1) {
											int lastLevel = 1;
											for (int t = levelYIndex * flushLevel; t < (levelYIndex + 1) * flushLevel; t++) {
												for (int s = levelXIndex * flushLevel; s < (levelXIndex + 1) * flushLevel; s++) {
													if (s < tilesPerRow[request.level] && t < tilesPerColumn[request.level]) {
														if (tiles[request.level][t * tilesPerRow[request.level] + s] == null && tileStates[request.level][t * tilesPerRow[request.level] + s] != 2) {
															lastLevel = -1;
															break;
														}
													}
												}
												if (lastLevel == -1) {
													break;
												}
											}
											if (lastLevel == 1) {
												tileStates[k][levelYIndex * tilesPerRow[k] + levelXIndex] = 0;
											}
										}
										flushLevel *= 2;
									}

									// Finer tiles below this one are reset from 1 to 0 so they
									// fade out under the new tile; the covered block doubles in
									// size at each level further down.
									flushLevel = 2;
									for (int n = request.level - 1; n >= 0; n--) {
										for (int t = yIndex * flushLevel; t < (yIndex + 1) * flushLevel; t++) {
											for (int s = xIndex * flushLevel; s < (xIndex + 1) * flushLevel; s++) {
												if (s < tilesPerRow[n] && t < tilesPerColumn[n]) {
													if (tileStates[n][t * tilesPerRow[n] + s] == 1) {
														tileStates[n][t * tilesPerRow[n] + s] = 0;
													}
												}
											}
										}
										flushLevel *= 2;
									}
								}

								// Asks for a redraw so onDraw starts the fade-in.
								setInvalidate();
							}

						} catch (OutOfMemoryError e) {
							if (tileStates[request.level][request.index] == 1) {
								tileStates[request.level][request.index] = 0;
							}
						}
					}
				}

				// The request is removed by reference, so this does nothing if
				// onWindowVisibilityChanged has already cleared the queue.
				synchronized (loadQueue) {
					loadQueue.remove(request);
				}
			}
		}
	};

	/** image for pictures that could not be drawn */
	private Bitmap anchorBitmap = null;
	/** selection area */
	private Rect[] selectedRects = null;
	/** selected text range */
	private int[] selectedRange = new int[2];
	/** selected text */
	private String[] selectedText = new String[1];

	/** start offset for drag selection(content coordinates) */
	private int dragStartX = 0;
	/** start offset for drag selection(content coordinates) */
	private int dragStartY = 0;
	/** end offset for drag selection(content coordinates) */
	private int dragEndX = 0;
	/** end offset for drag selection(content coordinates) */
	private int dragEndY = 0;

	private boolean menuShown = false;

	/** is long pressed */
	private boolean longPressed = false;

	/**
	 * Nothing is drawn until setMeCLWrapper and setTableSource have run and the posted tile setup
	 * has built the arrays.
	 */
	public TableView(Context context) {
		super(context);
	}
	

	public void setMeCLWrapper(MeCLWrapper mMeCLWrapper) {
		this.mMeCLWrapper = mMeCLWrapper;
	}
	

	/**
	 * Lets the overlay draw sheet content by calling drawSheet, with the overlay's own offsets and
	 * rate; the fill flag is not used.
	 */
	public void setTopLayerView(TopLayerView topView) {
		this.mTopLayerView = topView;
		this.mTopLayerView.setSheetDrawController(new SheetView.SheetDrawController() {
			@Override
			public void draw(Canvas canvas, SheetInfo sheetInfo, int width, int height, int offsetX, int offsetY, int scale, boolean fill) {
				drawSheet(canvas, sheetInfo, width, height, offsetX, offsetY, scale);
			}
		});
	}
	

	public void setOnSheetEventListener(SheetView.OnSheetEventListener listener) {
		this.sheetEventListener = listener;
	}

	public void setOnTextEventListener(SheetView.OnTextEventListener listener) {
		this.textEventListener = listener;
	}

	/**
	 * Positions in the book are global; the wrapper works with positions less textOffset, so every
	 * call below subtracts it and every listener call adds it back.
	 */
	public void setTableSource(String textPath, String bmkPath, int offset, final int position, Bookform form, int dpi) {
		try {
			this.textOffset = offset;
			this.charSize = form.getCharSizeH();
			this.textDirection = form.getTextDir();

			// Converts the form's paper size to pixels at the given dpi, adding 1 to make up for
			// the truncating division. Example: size 1270000 at dpi 160 gives 800 + 1 = 801.
			int width = (form.getPaperSizeW() * dpi / 254000) + 1;
			int height = (form.getPaperSizeH() * dpi / 254000) + 1;

			this.mMeCLWrapper.initializeDoc(width, height, dpi);
			this.mMeCLWrapper.updateBookform(form);
			this.mMeCLWrapper.setDataSourceText(textPath, bmkPath);
			this.mMeCLWrapper.updateDisplaySize(width, height);

			// When the wrapper reports an extended size (not negative), only the width grows for
			// text direction 1; otherwise only the height grows.
			int viewPortSize = this.mMeCLWrapper.expandPaperSize();
			if (viewPortSize >= 0) {
				if (form.getTextDir() == 1) {
					width = (int)((float)viewPortSize * dpi / 254000.0f) + 1;
				}
				else {
					height = (int)((float)viewPortSize * dpi / 254000.0f) + 1;
				}
			}
			// Content coordinates used everywhere else in this view are pixels of this size.
			setContentSize(width, height);
			setMaxScaleRate(2.0f);

			// Only sheet 1 is composited; every tile and overlay draws from this one SheetInfo.
			sheetInfo = this.mMeCLWrapper.compositeBySheetNo(1);

			// Runs later on the UI thread, so until it runs the tile arrays are null and onDraw,
			// invalidateTextRange and setInvalidate-driven redraws draw nothing.
			post(new Runnable() {
				@Override
				public void run() {
					// A non-negative position zooms to scale stage 2 and centers on the first
					// rectangle of that character.
					if (position >= 0) {
						Rect[] recs = mMeCLWrapper.getTextRangeArea(position - textOffset, position - textOffset, null);
						if (recs != null && recs.length > 0) {
							setScale(getScaleStages(2));
							setCenter(recs[0].centerX(), recs[0].centerY());
						}
					}

					// build the tile levels, each level halving the tile count
					int rx = getContentWidth();
					int ry = getContentHeight();
					int levelCount = 0;
					// Level 0 holds the content at twice its size, so it needs ceil(2 * size /
					// 256) tiles per axis. Example: 300 x 500 content gives 3 x 4 tiles.
					int txCount = ((rx * 2) - 1) / 256 + 1;
					int tyCount = ((ry * 2) - 1) / 256 + 1;
					int tempX = txCount;
					int tempY = tyCount;
					// Counts levels by halving the tile counts (rounding up, as (n - 1) / 2 + 1)
					// until both reach 1. Example: 3 x 4 becomes 2 x 2, then 1 x 1, so there are
					// three levels.
					while (true) {
						levelCount++;
						if (tempX <= 1 && tempY <= 1) {
							break;
						}

						tempX--;
						tempX = tempX / 2 + 1;
						tempY--;
						tempY = tempY / 2 + 1;
					}

					// Each level's arrays are sized from that level's own tile counts, so index
					// ranges differ from level to level.
					tiles = new Bitmap[levelCount][];
					tileStates = new int[levelCount][];
					tileAlphas = new int[levelCount][];
					tilesPerRow = new int[levelCount];
					tilesPerColumn = new int[levelCount];
					// tileScale ends as the render rate of the coarsest level (512 halved once per
					// extra level); onDraw and invalidateTextRange start from it and double it as
					// they step to finer levels.
					tileScale = 512;
					for (int i = 0; i < levelCount; i++) {
						tiles[i] = new Bitmap[txCount * tyCount];
						tileStates[i] = new int[txCount * tyCount];
						tileAlphas[i] = new int[txCount * tyCount];
						tilesPerRow[i] = txCount;
						tilesPerColumn[i] = tyCount;

						if (i != 0) {
							tileScale = tileScale / 2;
						}

						txCount--;
						txCount = txCount / 2 + 1;
						tyCount--;
						tyCount = tyCount / 2 + 1;
					}
				}
			});
		}
		catch (FileNotFoundException e) {
		}
	}

	public void setNega(boolean enabled) {
		this.negaMode = enabled;
	}

	/**
	 * Replaces the highlight list and rebuilds the map from each highlight's text rectangles to
	 * the highlight for hit testing in onTap. Rects with the same bounds are one key, so a later
	 * highlight replaces an earlier one at that key.
	 */
	public void setMarker(ArrayList<Highlighter> highlights) {
		this.highlights = highlights;
		this.highlightRects.clear();
		if (this.highlights != null) {
			for (Highlighter highlight : this.highlights) {
				Rect[] rect = this.mMeCLWrapper.getTextRangeArea(highlight.getStartPosition() - this.textOffset, highlight.getEndPosition() - this.textOffset, null);
				if (rect != null) {
					for (int i = 0; i < rect.length; i++) {
						this.highlightRects.put(rect[i], highlight);
					}
				}
			}
		}
	}

	/**
	 * Same as setMarker but for memos; the map is read by findMemoAt.
	 */
	public void setMemo(ArrayList<Memo> memos) {
		this.memos = memos;
		this.memoRects.clear();
		if (this.memos != null) {
			for (Memo memo : this.memos) {
				Rect[] rect = this.mMeCLWrapper.getTextRangeArea(memo.getStartPosition() - this.textOffset, memo.getEndPosition() - this.textOffset, null);
				if (rect != null) {
					for (int i = 0; i < rect.length; i++) {
						this.memoRects.put(rect[i], memo);
					}
				}
			}
		}
	}

	/**
	 * @return index of the last memo at the given content position, or -1
	 */
	private int findMemoAt(int x, int y) {
		// When several memo rectangles contain the point, the one with the highest list index
		// wins; -1 is returned when none does or there are no memos.
		int memoIndex = -1;
		if (this.memos != null && this.memoRects.size() > 0) {
			for (Rect rect : this.memoRects.keySet()) {
				if (rect.contains(x, y)) {
					int index = this.memos.indexOf(this.memoRects.get(rect));
					if (memoIndex <= index) {
						memoIndex = index;
					}
				}
			}
		}

		return memoIndex;
	}

	public AnchorInfo getAnchorInfo(int x, int y) {
		return this.mMeCLWrapper.getAnchorInfo(x, y);
	}

	/*
	 * Draws the sheet into the canvas.
	 */
	private synchronized void drawSheet(Canvas canvas, SheetInfo si, int width, int height, int xo, int yo, int rate) {
		// Paints layers in a fixed order: background color, frame backgrounds, pictures of view
		// mode 1 then 2, lines with draw order 1, character backgrounds, memo ranges, highlights,
		// gaiji, the rasterized text, then lines with draw order 0, rectangles and memo marks. xo
		// and yo shift the sheet in output pixels; rate is the scale where 256 is 1:1.
		PageItem item = null;

		// draw background
		if (this.negaMode) {
			// Negative mode starts from black instead of white, and the text raster below is drawn
			// through the inverting color filter.
			canvas.drawColor(Color.argb(255, 0, 0, 0));
		}
		else {
			canvas.drawColor(Color.argb(255, 255, 255, 255));
		}

		// draw background
		int bgCount = si.getFrameBgCount();
		for (int i = 0; i < bgCount; i++) {
			SheetPainter.drawSheetBackground(canvas, si.getFrameBgInfo(i), this.negaMode, xo, yo, rate);
		}

		// draw background picture
		int picCount = si.getImgCount();
		// Pictures are drawn in two passes so that every view-mode 1 picture lies under every
		// view-mode 2 picture; a picture that fails to draw gets the placeholder image.
		for (int i = 0; i < picCount; i++) {
			SheetImgInfo info = si.getImgInfo(i);
			if (info.getViewMode() == 1) {
				item = new PageItem(info);
				if (!SheetPainter.drawPicture(canvas, item, width, height, getContentWidth(), getContentHeight(), false, xo, yo, rate)) {
					drawNgImage(canvas, item.getImageRect());
				}
			}
		}

		// draw background picture
		picCount = si.getImgCount();
		for (int i = 0; i < picCount; i++) {
			SheetImgInfo info = si.getImgInfo(i);
			if (info.getViewMode() == 2) {
				item = new PageItem(info);
				if (!SheetPainter.drawPicture(canvas, item, width, height, getContentWidth(), getContentHeight(), false, xo, yo, rate)) {
					drawNgImage(canvas, item.getImageRect());
				}
			}
		}

		// draw under lines
		int lineCount = si.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			SheetLineInfo info = si.getLineInfo(i);
			if (info.getDrawOrder() == 1) {
				SheetPainter.drawSheetLine(canvas, info, this.negaMode, xo, yo, rate);
			}
		}

		// draw under rects
		int charBgCount = si.getCharBgCount();
		for (int i = 0; i < charBgCount; i++) {
			SheetPainter.drawSheetBackground(canvas, si.getCharBgInfo(i), this.negaMode, xo, yo, rate);
		}

		// draw memo ranges
		if (this.memos != null) {
			// Text rectangles are fetched again on each draw instead of read from memoRects, so
			// every range is drawn even when rectangles share bounds.
			for (Memo memo : this.memos) {
				Rect[] rect = this.mMeCLWrapper.getTextRangeArea(memo.getStartPosition() - this.textOffset, memo.getEndPosition() - this.textOffset, null);
				if (rect != null) {
					SheetPainter.drawSelection(canvas, rect, xo, yo, rate);
				}
			}
		}

		// draw highlight
		if (this.highlights != null) {
			for (Highlighter highlight : this.highlights) {
				Rect[] rect = this.mMeCLWrapper.getTextRangeArea(highlight.getStartPosition() - this.textOffset, highlight.getEndPosition() - this.textOffset, null);
				if (rect != null) {
					SheetPainter.drawHighlight(canvas, highlight, rect, this.negaMode, xo, yo, rate);
				}
			}
		}

		// draw gaiji
		int gaijiCount = si.getGaijiCount();
		for (int i = 0; i < gaijiCount; i++) {
			SheetPainter.drawGaiji(canvas, si.getGaijiInfo(i), width, height, this.negaMode, xo, yo, rate);
		}

		// draw sheet
		SharedBuffer buffer = SharedBuffer.getInstance();
		// The pixel buffer is shared by all callers, so rasterizing and drawing it happen under
		// its lock; the loader thread and the overlay can both get here.
		synchronized (buffer) {
			int[] pixels = buffer.getRasterizeBuffer(width * height);
			// An OutOfMemoryError goes to the caller; the tile loader then requests the tile again.
			si.getPixels(pixels, width, height, xo, yo, rate, null, false);
			Paint paint = null;
			if (this.negaMode) {
				paint = new Paint();
				paint.setColorFilter(new ColorMatrixColorFilter(SheetPainter.INVERT_MATRIX));
			}
			canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, true, paint);
		}

		// draw top lines
		this.drawBackgroundLines(canvas, si, xo, yo, rate);

		// draw top rects
		this.drawRects(canvas, si, xo, yo, rate);

		// draw memo
		this.drawMemoMarks(canvas, xo, yo, rate);
	}

	/**
	 * Draws the placeholder image centered in the given rect.
	 */
	private void drawNgImage(Canvas canvas, Rect rect) {
		// The placeholder is decoded once and kept; it is centered on the picture's rectangle at
		// its natural size, whatever the rate.
		if (this.anchorBitmap == null) {
			this.anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mor_ng);
		}
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		float left = rect.centerX() - this.anchorBitmap.getWidth() / 2;
		float top = rect.centerY() - this.anchorBitmap.getHeight() / 2;
		canvas.drawBitmap(this.anchorBitmap, left, top, paint);
	}

	/**
	 * Draws only lines with draw order 0, which drawSheet calls after the text raster so they lie
	 * on top of the text.
	 */
	private void drawBackgroundLines(Canvas canvas, SheetInfo si, int xo, int yo, int rate) {
		int lineCount = si.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			SheetLineInfo info = si.getLineInfo(i);
			if (info.getDrawOrder() == 0) {
				SheetPainter.drawSheetLine(canvas, info, this.negaMode, xo, yo, rate);
			}
		}
	}

	private void drawRects(Canvas canvas, SheetInfo si, int xo, int yo, int rate) {
		int lineCount = si.getRectCount();
		for (int i = 0; i < lineCount; i++) {
			SheetPainter.drawSheetRect(canvas, si.getRectInfo(i), this.negaMode, xo, yo, rate);
		}
	}

	private void drawMemoMarks(Canvas canvas, int xo, int yo, int rate) {
		// Mark size scales with the character size. Example: char size 2880 gives 2880 * 160 /
		// 1440 = 320 before applyScale.
		int size = SheetPainter.applyScale(this.charSize * 160 / 1440);
		if (this.memos == null) {
			return;
		}
		for (Memo memo : this.memos) {
			Rect[] rect = this.mMeCLWrapper.getTextRangeArea(memo.getStartPosition() - this.textOffset, memo.getEndPosition() - this.textOffset, null);
			if (rect != null) {
				SheetPainter.drawMemo(canvas, memo, rect, size, this.textDirection, xo, yo, rate);
			}
		}
	}

	/**
	 * Queues a tile for loading, ordered by distance from the view center.
	 */
	private void requestTile(int level, int index, int distance) {
		// The queue lock also guards loaderThread, so checking, enqueuing and starting the thread
		// happen as one step.
		synchronized (loadQueue) {
			// checks status
			if (tileStates[level][index] == 1) {
				// State 1 means queued, being rendered or loaded, so a tile is never queued twice.
				return;
			}
			// set status
			tileStates[level][index] = 1;

			TableView.TileRequest request = new TableView.TileRequest(level, index, distance);
			// Keeps the queue sorted by ascending distance; a request goes before the first entry
			// with a larger distance and after any with the same distance. Example: distances 10,
			// 40, 40 and a new 40 give 10, 40, 40, 40.
			ListIterator<TableView.TileRequest> iter = loadQueue.listIterator();

			// add to queue list
			while (iter.hasNext()) {
				TableView.TileRequest loadRequest = iter.next();
				if (request.distance < loadRequest.distance) {
					iter.previous();
					break;
				}
			}
			iter.add(request);

			// A thread object is created only when the loader has exited and cleared the field.
			if (loaderThread == null) {
				loaderThread = new Thread(tileLoader);
			}

			if (!loaderThread.isAlive()) {
				loaderThread.start();
			}
		}
	}

	/**
	 * View to content: add the scroll offset, then divide by the scale. Example: x 300, scroll
	 * 100, scale 2 gives 200.
	 */
	private int toContentX(int sx) {
		return (int)((sx + getScrollPos().x) / getScale());
	}

	private int toContentY(int sy) {
		return (int)((sy + getScrollPos().y) / getScale());
	}

	/**
	 * Content to view, the reverse of toContentX: multiply by the scale, then subtract the scroll
	 * offset.
	 */
	private int toViewX(int cx) {
		return (int)(cx * getScale() - getScrollPos().x);
	}

	private int toViewY(int cy) {
		return (int)(cy * getScale() - getScrollPos().y);
	}

	/**
	 * Extends the selection to the given content position.
	 * @return true if the selection was updated
	 */
	private boolean updateSelection(int x, int y) {
		// The drag start is fixed; x and y become the new drag end, and the selection is the text
		// between the two characters found at those points.
		boolean updated = false;

		this.dragEndX = x;
		this.dragEndY = y;
		int startPos = this.mMeCLWrapper.getTextNoFromPos(this.dragStartX, this.dragStartY);
		int endPos = this.mMeCLWrapper.getTextNoFromPos(this.dragEndX, this.dragEndY);
		// If either point is not on a character (negative text number), nothing changes and false
		// is returned, so the previous selection stays.
		if (startPos >= 0 && endPos >= 0) {
			// The wrapper fills selectedRange with the range it resolved; it can come back
			// reversed when the drag runs backwards, hence the swap so that index 0 is never
			// greater than index 1.
			this.selectedRects = this.mMeCLWrapper.getTextRangeArea(endPos, startPos, this.selectedRange);
			if (this.selectedRange[0] > this.selectedRange[1]) {
				int temp = this.selectedRange[0];
				this.selectedRange[0] = this.selectedRange[1];
				this.selectedRange[1] = temp;
			}
			// Overlay rate is passed as scale * 256, the same convention as drawSheet, where 256
			// means 1:1.
			this.selectedText[0] = this.mMeCLWrapper.getTextRangeStr(this.selectedRange[0], this.selectedRange[1]);
			//for indicator
			if (mTopLayerView != null) {
				mTopLayerView.setSelectedArea(this.selectedRects);
				//For TopLayer
				mTopLayerView.setSelectionInfo(this.selectedRange[0], this.selectedRange[1], this.selectedRects, getContentWidth(), getContentHeight(), this.sheetInfo, -(int)getScrollPos().x, -(int)getScrollPos().y, (int)(getScale() * 256));
			}
			// set invalidate
			postInvalidate();
			updated = true;
		}

		return updated;
	}

	/**
	 * clear selection
	 */
	private synchronized void updateScaleLimits() {
		// Clears the drag points and the selected rectangles and removes the overlay's selection
		// area; selectedRange and selectedText keep their old values.
		this.dragEndX = this.dragStartX = this.dragEndY = this.dragStartY = 0;
		this.selectedRects = null;
		mTopLayerView.setSelectedArea(this.selectedRects);
	}

	/**
	 * dismiss magnifier
	 */
	private void dismissMagnifier() {
		// Turns the magnifier off if there is an overlay.
		if (mTopLayerView != null) {
			mTopLayerView.setMagnifyingGlass(false);
		}
	}

	private void showSelectMenu(Rect rect, boolean fromTouch) {
		// When the menu follows a drag rather than a plain long press, the selection indicator is
		// shown first.
		if(fromTouch == false) {
			mTopLayerView.showIndicator();
		}
		this.menuShown = true;
		if (this.sheetEventListener != null) {

			// The listener gets the rectangle in screen coordinates: a copy of the view-space rect
			// shifted by this view's visible origin, so the caller's rect is left unchanged.
			if (rect != null) {
				Rect offset = new Rect();
				if (this.getGlobalVisibleRect(offset)) {
					rect = new Rect(rect);
					rect.offset(offset.left, offset.top);
				}
			}

			// Each menu button is handled by view id; all handlers read selectedRange and
			// selectedText at click time, so they act on the selection as it is then.
			this.sheetEventListener.onSelectMenuShowEvent(rect, fromTouch, false, this.textDirection, this.negaMode, new View.OnClickListener() {
				public void onClick(View view) {
					int id = view.getId();
					if (id == R.id.mor_select_menu_bookmark) {
						if (textEventListener != null) {
							textEventListener.onAddBookmark(selectedRange[0] + textOffset);
						}
					}
					else if (id == R.id.mor_select_menu_marker) {
						showMarkerMenu(null, -1, false);
					}
					else if (id == R.id.mor_select_menu_memo) {
						openMemo(-1, false);
					}
					else if (id == R.id.mor_select_menu_honbun) {
						if (textEventListener != null) {
							textEventListener.onTextSearch(selectedText[0]);
						}
						// After a text search the selection is cleared.
						updateScaleLimits();
					}
					else if (id == R.id.mor_select_menu_web) {
						if (textEventListener != null) {
							textEventListener.onWebSearch(selectedText[0]);
						}
					}
					else if (id == R.id.mor_select_menu_audiobook) {
						if (textEventListener != null) {
							textEventListener.onStartSoundByTextSelection(selectedRange[0], selectedRange[1], true);
							// For the audio actions, the selection is cleared only when the range
							// is empty (start not less than end).
							if (selectedRange[0] >= selectedRange[1]) {
								updateScaleLimits();
							}
						}
					}
					else if (id == R.id.mor_select_menu_audiobook_here) {
						if (textEventListener != null) {
							textEventListener.onStartSoundByTextSelection(selectedRange[0], selectedRange[1], false);
							if (selectedRange[0] >= selectedRange[1]) {
								updateScaleLimits();
							}
						}
					}
				}
			}, true);
		}
	}

	/**
	 * With edit false a new memo is made from the current selection using book positions; with
	 * edit true the existing memo at memoIndex is opened and memoIndex is passed through as is.
	 */
	private void openMemo(final int memoIndex, boolean edit) {
		if (this.textEventListener != null) {
			if (!edit) {
				this.textEventListener.onAddMemo(this.selectedText[0], this.selectedRange[0] + this.textOffset, this.selectedRange[1] + this.textOffset);
			}
			else {
				this.textEventListener.onChangeMemo(memoIndex);
			}
		}
	}

	/**
	 * @param anchorRect
	 * @param highlightIndex
	 * @param edit
	 */
	private void showMarkerMenu(Rect anchorRect, final int highlightIndex, boolean edit) {
		// Opened from the select menu with index -1 for a new marker, or from onTap with a
		// highlight index for editing; onChangeColor and onDeleteMarker use that index.
		this.menuShown = true;
		if (this.sheetEventListener != null) {

			// Converts the anchor from view to screen coordinates on a copy, as showSelectMenu
			// does.
			if (anchorRect != null) {
				Rect offset = new Rect();
				if (this.getGlobalVisibleRect(offset)) {
					anchorRect = new Rect(anchorRect);
					anchorRect.offset(offset.left, offset.top);
				}
			}

			this.sheetEventListener.onMarkerMenuShowEvent(anchorRect, edit, this.textDirection, this.negaMode, new TopLayerView.OnMarkerMenuClickListener() {

				public void onSelectColor(int color) {
					if (textEventListener != null) {
						textEventListener.onAddMarker(selectedText[0], selectedRange[0] + textOffset, selectedRange[1] + textOffset, color);
					}
				}

				public void onChangeColor(int color) {
					if (textEventListener != null) {
						textEventListener.onChangeMarker(highlightIndex, color);
					}
				}

				public void onDeleteMarker() {
					if (textEventListener != null) {
						textEventListener.onDeleteMarker(highlightIndex);
					}
				}
			}, true);
		}
	}

	/*
	 * Releases the requested tiles and clears the selection.
	 */
	public void invalidateTiledImage() {
		// Only tiles in state 1 that hold a bitmap are recycled and reset to 0; onDraw then
		// requests again those it needs. Tiles already fading out (state 0) are left to finish.
		// Assumes the tile arrays have been built.
		for (int i = tiles.length - 1; i >= 0; i--) {
			for (int t = 0; t < tilesPerColumn[i]; t++) {
				for (int s = 0; s < tilesPerRow[i]; s++) {

					int index = tilesPerRow[i] * t + s;
					if (tileStates[i][index] == 1) {
						Bitmap tile = tiles[i][index];
						if (tile != null) {
							tile.recycle();
							tiles[i][index] = null;
							tileStates[i][index] = 0;
						}
					}
				}
			}
		}

		// clear selection
		updateScaleLimits();

		postInvalidate();
	}

	/**
	 * Resets the load state of the tiles covering the given text range.
	 */
	public void invalidateTextRange(int start, int end, boolean expand) {
		// Does nothing before the posted tile setup has built the arrays.
		if (tiles != null) {
			Rect[] rects = this.mMeCLWrapper.getTextRangeArea(start - this.textOffset, end - this.textOffset, null);
			if (rects != null && rects.length > 0) {
				// Walks levels from coarsest to finest; each level's tile covers 65536 / rate
				// content pixels, 128 at level 0 (rate 512), doubling per coarser level.
				int tileDist = this.tileScale;
				int i = tiles.length - 1;
				while (i >= 0) {
					int cellWidth = 65536 / tileDist;
					int cellHeight = 65536 / tileDist;
					for (int k = 0; k < rects.length; k++) {
						// Turns each text rectangle into a tile span, with right and bottom
						// exclusive and one tile wider when expand is set, clamped to the level.
						// Example at level 0: left 300, right 500 gives tiles 2 to 4, or 2 to 5
						// with expand.
						int left = rects[k].left / cellWidth;
						int right = (expand ? 1 : 0) + (rects[k].right / cellWidth + 1);
						if (left < 0) {
							left = 0;
						}
						if (right > tilesPerRow[i]) {
							right = tilesPerRow[i];
						}
						int top = rects[k].top / cellHeight;
						int bottom = (expand ? 1 : 0) + (rects[k].bottom / cellHeight + 1);
						if (top < 0) {
							top = 0;
						}
						if (bottom > tilesPerColumn[i]) {
							bottom = tilesPerColumn[i];
						}
						for (int t = top; t < bottom; t++) {
							for (int s = left; s < right; s++) {
								int index = tilesPerRow[i] * t + s;
								// Resetting to 0 makes onDraw fade the old bitmap out; once it is
								// gone, a tile at the display level is queued and rendered again.
								if (tileStates[i][index] == 1) {
									tileStates[i][index] = 0;
								}
							}
						}
					}
					i--;
					tileDist *= 2;
				}
				postInvalidate();
			}
			// Any selection is cleared even when the range has no rectangles.
			updateScaleLimits();
		}
	}

	/*
	 * @see jp.co.dalvozo.mcbook.widget.FreeScrollView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Skipped until the posted setup in setTableSource has built the tile arrays.
		if (tiles != null) {
			this.tilePaint.reset();
			// Becomes true while any tile is still fading, so another frame is asked for.
			boolean processing = false;
			int w = getWidth();
			int h = getHeight();
			PointF pos = getScrollPos();
			int sx = Math.round(pos.x);
			int sy = Math.round(pos.y);
			float scale = getScale();
			// Picks the detail level by doubling half the target scale until it reaches 0.6.
			// Examples: target 2 gives level 0 (rate 512); target 1 gives level 1 (rate 256);
			// target 0.5 gives level 2 (rate 128). Clamped below to the coarsest level.
			float destScale = this.getDestScale() / 2;

			int level = 0;
			while (destScale < 0.6f) {
				destScale *= 2.0f;
				level++;
			}

			if (level > tiles.length - 1) {
				level = tiles.length - 1;
			}

			this.tilePaint.setFilterBitmap(true);
			Canvas selectionCanvas = null;
			int tileDist = tileScale;
			// Coarsest level first, so finer tiles paint over coarser ones and cover gaps while
			// finer tiles load.
			for (int i = tiles.length - 1; i >= 0; i--) {
				for (int t = 0; t < tilesPerColumn[i]; t++) {
					for (int s = 0; s < tilesPerRow[i]; s++) {

						// Screen place of tile (s, t): each tile covers 256 * 256 / rate content
						// pixels, times the current scale, less the scroll. Example at level 0,
						// scale 1: tile 2 starts 256 pixels into the content.
						float left = s * 256 * scale * 256.0f / tileDist - sx;
						float top = t * 256 * scale * 256.0f / tileDist - sy;
						float width = 256.0f * scale * 256.0f / tileDist;
						if (s == tilesPerRow[i] - 1) {
							// The last column and row use the same remainder width as the loader,
							// so the screen size matches the bitmap.
							width = (((getContentWidth() * tileDist / 256) - 1) % 256) + 1;
							width = width * scale * 256.0f / tileDist;
						}
						float height = 256.0f * scale * 256.0f / tileDist;
						if (t == tilesPerColumn[i] - 1) {
							height = (((getContentHeight() * tileDist / 256) - 1) % 256) + 1;
							height = height * scale * 256.0f / tileDist;
						}

						this.tileDestRect.set(left, top, left + width, top + height);

						int tileIndex = t * tilesPerRow[i] + s;
						// checks display range
						if (this.tileDestRect.right < -256.0f ||
								this.tileDestRect.left >= w + 256 ||
								this.tileDestRect.bottom < -256.0f ||
								this.tileDestRect.top >= h + 256) {
							// Tiles more than 256 pixels outside the view get state 2, which drops
							// their bitmaps below and lets coarser tiles fade out without waiting
							// for them; when they come back into range they return to state 0.
							this.tileStates[i][tileIndex] = 2;
						}
						else {
							if (this.tileStates[i][tileIndex] == 2) {
								this.tileStates[i][tileIndex] = 0;
							}
						}

						// checks texture
						Bitmap tile = this.tiles[i][tileIndex];
						if (tile != null) {
							int tileState = this.tileStates[i][tileIndex];
							int alpha = this.tileAlphas[i][tileIndex];
							// States: 0 means wanted but not loaded, or fading out; 1 means queued
							// or loaded and fading in; 2 means off screen. A loaded tile in state
							// 1 gains 64 alpha per frame: 0, 64, 128, 192, then 255.
							if (tileState == 1) {		// appearing
								if (alpha < 255) {
									alpha += 64;
									if (alpha >= 255) {
										alpha = 255;
									}
									else {
										processing = true;
									}
									this.tileAlphas[i][tileIndex] = alpha;
								}
							}
							else {						// disappearing
								// A tile leaving view is dropped at once; a tile replaced by
								// another level loses 64 alpha per frame and is recycled at 0.
								if (tileState == 2) {
									alpha = 0;
								}
								else {
									alpha -= 64;
								}
								if (alpha <= 0) {
									tile.recycle();
									tile = this.tiles[i][tileIndex] = null;
									alpha = 0;
								}
								else {
									processing = true;
								}
								this.tileAlphas[i][tileIndex] = alpha;
								// The fading alpha is stored for the next frame, but the tile is
								// drawn opaque so no gap shows while the tile that replaces it is
								// already on top.
								alpha = 255;		// fully opaque
							}

							if (tile != null) {
								this.tilePaint.setColor(Color.argb(alpha, 0, 0, 0));
								this.tileSrcRect.set(0, 0, tile.getWidth(), tile.getHeight());
								canvas.drawBitmap(tile, this.tileSrcRect, this.tileDestRect, this.tilePaint);

								// draw selection image
								if (selectedRects != null) {
									// This tile's area in content coordinates; the selection
									// overlay is drawn only on tiles that touch a selected
									// rectangle.
									cellRect.set(s * 256 * 256 / tileDist, t * 256 * 256 / tileDist,
											(s + 1) * 256 * 256 / tileDist, (t + 1) * 256 * 256 / tileDist);
									boolean intersect = false;
									for (int k = 0; k < selectedRects.length; k++) {
										if (SheetPainter.intersects(selectedRects[k], cellRect)) {
											intersect = true;
											break;
										}
									}
									if (intersect) {
										if (selectionBitmap == null) {
											selectionBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
										}
										if (selectionCanvas == null) {
											selectionCanvas = new Canvas(selectionBitmap);
										}
										// The scratch bitmap is cleared before each use because it
										// is shared across all tiles in the frame.
										selectionCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
										// Renders the selection for this tile with the same
										// offsets and rate the loader used, then draws it into the
										// same rectangle as the tile.
										SearchHighlightView.drawHighlight(selectionCanvas, sheetInfo, 256, 256,
												this.selectedRange[0], this.selectedRange[1], this.selectedRects, 0x00ffffff,
												0xff0060ff, -s * 256, -t * 256, tileDist);
										canvas.drawBitmap(selectionBitmap, this.tileSrcRect, this.tileDestRect, this.tilePaint);
									}
								}
							}
						}
						else {
							// decides tile to load by distance
							if (i == level && this.tileStates[i][tileIndex] == 0) {
								// Only missing tiles at the chosen level are queued; priority is
								// the squared distance from the view center to the tile center.
								// Example: view 800 x 600 and tile center (528, 364) give 128² +
								// 64² = 20480.
								int dx = Math.abs(getWidth() / 2 - (int)this.tileDestRect.centerX());
								int dy = Math.abs(getHeight() / 2 - (int)this.tileDestRect.centerY());
								requestTile(i, tileIndex, dx * dx + dy * dy);
							}
						}
					}
				}

				tileDist *= 2;
			}

			// The loader reads this to skip requests made for a level that is no longer shown.
			this.displayLevel = level;
			if (processing) {
				setInvalidate();
			}

			super.onDraw(canvas);
		}
	}

	/*
	 * @see jp.co.dalvozo.mcbook.widget.FreeScrollView#onScroll(float, float, float)
	 */
	@Override
	public void onScroll(float scale, float speedX, float speedY) {
		// Keeps the overlay's selection in step with the new scroll position and scale.
		if (mTopLayerView != null && this.selectedRects != null) {
			mTopLayerView.setSelectionInfo(this.selectedRange[0], this.selectedRange[1], this.selectedRects, getContentWidth(), getContentHeight(), this.sheetInfo, -(int)getScrollPos().x, -(int)getScrollPos().y, (int)(getScale() * 256));
		}
	}

	/**
	 * 
	 * @see jp.co.dalvozo.mcbook.widget.FreeScrollView#onTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onTap(MotionEvent e) {
		// Any tap clears the current selection first.
		int x = this.toContentX((int)e.getX());
		int y = this.toContentY((int)e.getY());

		updateScaleLimits();

		// hide select menu
		if (this.menuShown) {
			// A tap while a menu is open only closes it and consumes the tap.
			this.menuShown = false;
			if (this.sheetEventListener != null) {
				this.sheetEventListener.onSelectMenuHideEvent(false);
			}
			if (mTopLayerView != null) {
				mTopLayerView.hideIndicator();
			}
			return true;
		}

		// check marker
		if (this.highlights != null && this.highlights.size() > 0) {
			// Among highlight rectangles under the tap, the highlight with the highest list index
			// is chosen, as in findMemoAt.
			int highlightIndex = -1;
			if (this.highlights != null && this.highlightRects.size() > 0) {
				for (Rect rect : this.highlightRects.keySet()) {
					if (rect.contains(x, y)) {
						int index = this.highlights.indexOf(this.highlightRects.get(rect));
						if (highlightIndex <= index) {
							highlightIndex = index;
						}
					}
				}
			}

			if (highlightIndex >= 0) {
				Highlighter highlight = this.highlights.get(highlightIndex);
				Rect[] rects = this.mMeCLWrapper.getTextRangeArea(highlight.getStartPosition() - this.textOffset, highlight.getEndPosition() - this.textOffset, null);
				if (rects != null && rects.length > 0) {
					// The marker menu is anchored to the highlight's last rectangle, converted to
					// view coordinates.
					Rect anchorRect = rects[rects.length - 1];
					anchorRect = new Rect(this.toViewX(anchorRect.left), this.toViewY(anchorRect.top), this.toViewX(anchorRect.right), this.toViewY(anchorRect.bottom));
					this.showMarkerMenu(anchorRect, highlightIndex, true);
					return true;
				}
			}
		}

		// check memo
		if (this.memos != null && this.memos.size() > 0) {
			// Highlights are checked before memos, and memos before anchors, so the first match
			// decides what the tap does.
			int memoIndex = this.findMemoAt(x, y);
			if (memoIndex >= 0) {
				this.openMemo(memoIndex, true);
				return true;
			}
		}

		// check anchor
		AnchorInfo anchor = this.getAnchorInfo(x, y);
		if (anchor != null) {
			// anchor event
			if (this.sheetEventListener != null) {
				this.sheetEventListener.onAnchorEvent(anchor);
			}
			return true;
		}

		// Returning false leaves the tap to the base view.
		return false;
	}

	/**
	 * 
	 * @see jp.co.dalvozo.mcbook.widget.FreeScrollView#onOverrideTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onOverrideTouchEvent(MotionEvent event) {
		// Takes over every touch event between a long press and the finger lifting; otherwise the
		// base view handles scrolling and zooming.
		if (this.longPressed) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Movement under applyScale(8) pixels on both axes is ignored until the drag
				// starts, so a shaky long press keeps its first selection.
				if (!this.dragged) {
					if (this.touchDownPoint == null) {
						break;
					}
					int moveX = (int)(event.getX() - this.touchDownPoint.x);
					int moveY = (int)(event.getY() - this.touchDownPoint.y);
					if (Math.abs(moveX) >= SheetPainter.applyScale(8) || Math.abs(moveY) >= SheetPainter.applyScale(8)) {
						this.dragged = true;
					}
					else {
						break;
					}
				}

				// update selection
				this.updateSelection(this.toContentX((int)event.getX()), this.toContentY((int)event.getY()));

				// show magnifier
				if (this.selectedRects != null) {
					// On the first move with a selection the magnifier is turned on and the menu
					// and indicator are hidden; later moves only move the magnifier point.
					if(mTopLayerView.getMagnifyingGlass()) {
						int x = this.toContentX((int)event.getX());
						int y = this.toContentY((int)event.getY());
						if (mTopLayerView != null) {
							mTopLayerView.setMagnifyingPoint(x, y);
						}
					} else {
						int x = this.toContentX((int)event.getX());
						int y = this.toContentY((int)event.getY());
						if (mTopLayerView != null) {
							mTopLayerView.setMagnifyingPoint(x, y);
							mTopLayerView.setMagnifyingGlass(true);
						}
						//hide select menu
						if (this.sheetEventListener != null) {
							this.sheetEventListener.onSelectMenuHideEvent(false);
						}
						mTopLayerView.hideIndicator();
					}
				}
				else {
					this.dismissMagnifier();
				}
				break;
			case MotionEvent.ACTION_UP:
				// On lifting, the menu is anchored to the last selected rectangle; fromTouch is
				// false after a drag, which makes showSelectMenu show the indicator.
				this.longPressed = false;
				if (this.selectedRects != null && this.selectedRects.length > 0) {
					Rect anchorRect = this.selectedRects[this.selectedRects.length - 1];
					this.showSelectMenu(new Rect(this.toViewX(anchorRect.left), this.toViewY(anchorRect.top), this.toViewX(anchorRect.right), this.toViewY(anchorRect.bottom)), !this.dragged);
				}
				this.dismissMagnifier();
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @see jp.co.dalvozo.mcbook.widget.FreeScrollView#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public boolean onLongPress(MotionEvent event) {
		// From here until ACTION_UP, onOverrideTouchEvent handles the touch stream.
		this.longPressed = true;
		int x = this.toContentX((int)event.getX());
		int y = this.toContentY((int)event.getY());

		// Clears any old selection and its drag points before the new one starts.
		updateScaleLimits();

		if (mTopLayerView != null)
			mTopLayerView.setDirection(this.textDirection);

		if (this.selectedRects != null) {

			float startDistance = (float)(Math.pow(x - this.dragStartX, 2) + Math.pow(y - this.dragStartY, 2));
			float endDistance = (float)(Math.pow(x - this.dragEndX, 2) + Math.pow(y - this.dragEndY, 2));
			if (startDistance < endDistance) {
				this.dragStartX = this.dragEndX;
				this.dragStartY = this.dragEndY;
			}

			this.updateSelection(x, y);
		}
		else {
			// The drag starts and ends at the press point, so the first selection is the single
			// character under the finger.
			this.dragEndX = this.dragStartX = x;
			this.dragEndY = this.dragStartY = y;
		}

		// show select menu
		if (this.selectedRects == null) {
			// touchDownPoint is where the drag threshold in onOverrideTouchEvent is measured from.
			this.touchDownPoint = new PointF(event.getX(), event.getY());
			this.dragged = false;
			// The menu is shown at once only when the press hit a character; otherwise nothing is
			// selected until a drag reaches text.
			if (this.updateSelection(x, y)) {
				// show select menu
				if (this.selectedRects != null && this.selectedRects.length > 0) {
					Rect anchorRect = this.selectedRects[this.selectedRects.length - 1];
					this.showSelectMenu(new Rect(this.toViewX(anchorRect.left), this.toViewY(anchorRect.top), this.toViewX(anchorRect.right), this.toViewY(anchorRect.bottom)), true);
				}
			}
		}

		return true;
	}

	/*
	 * @see android.view.View#onWindowVisibilityChanged(int)
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// When the window is hidden, pending requests are dropped and their state 1 goes back to
		// 0, so onDraw queues them again once the window is shown.
		if(visibility != VISIBLE) {
			synchronized (loadQueue) {
				for (TableView.TileRequest r : this.loadQueue) {
					if (tileStates[r.level][r.index] == 1) {
						tileStates[r.level][r.index] = 0;
					}
				}
				this.loadQueue.clear();
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * Request to load a tile.
	 */
	private final class TileRequest {

		/**
		 * Level, row-major index within that level, and squared distance from the view center used
		 * to order the queue.
		 */
		int level = 0;
		int index = 0;
		int distance = 0;

		public TileRequest(int level, int index, int distance) {
			this.level = level;
			this.index = index;
			this.distance = distance;
		}
	}

}
