/*
 * Static helpers that paint a laid-out book sheet onto an Android Canvas: page background and
 * overlay bitmaps, ruled lines, rectangle frames, fills, gaiji images, embedded pictures,
 * highlights, selections, memo labels and shadows. Most drawing methods map layout coordinates to
 * the screen by multiplying by their scalePercent argument, dividing by 256 and then adding the
 * scroll offsets. Methods that use the shared static Paint lock on it and reset it first, so
 * settings from one call never carry into another. Static fields also hold the background, overlay
 * and memo indicator bitmaps, the Resources, a device scale percentage used by applyScale, and a
 * low-memory flag that makes later picture decodes coarser. Bitmap decoding catches
 * OutOfMemoryError and either returns null or retries at a larger sample size.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.AudioSync;
import jp.co.dalvozo.mcbook.Highlighter;
import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.Memo;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.SheetBgInfo;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetLineInfo;
import jp.co.dalvozo.mecl.SheetRectInfo;

/**
 * Every member is static, so all the state below is shared by every caller in the process.
 */
final class SheetPainter {
	/**
	 * Reused by most drawing methods; each one synchronizes on it and calls reset() before setting
	 * its own style, colour and filters.
	 */
	private static final Paint paint = new Paint();
	/**
	 * Set through setResources; drawMemo can only load the memo indicator bitmap once this is
	 * non-null.
	 */
	private static Resources resources = null;
	// color matrix that inverts the RGB channels and keeps alpha
	static final float[] INVERT_MATRIX = new float[]{ -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 };

	/**
	 * Stretched over the whole scaled page by drawBackground; while null the canvas is filled
	 * white instead.
	 */
	private static Bitmap background = null;
	/**
	 * Drawn by drawOverlay, centred horizontally; nothing is drawn while null.
	 */
	private static Bitmap overlay = null;
	/**
	 * Decoded lazily on the first drawMemo call after resources are set; while null the indicator
	 * badge is skipped.
	 */
	private static Bitmap memoIndicator = null;

	/**
	 * Half-transparent gray used to fill selected character boxes.
	 */
	private static final int GRAY_FILL = Color.argb(0x80, 0x80, 0x80, 0x80);
	/**
	 * Semi-transparent blue behind memo labels and the indicator badge, with MEMO_SHADOW as its
	 * drop shadow.
	 */
	private static final int MEMO_FILL = Color.argb(0xB4, 0x00, 0x80, 0xFF);
	private static final int MEMO_SHADOW = Color.argb(0x40, 0x00, 0x00, 0x00);
	private static final int SHADOW_FILL = Color.argb(0x80, 0x00, 0x00, 0x00);
	/**
	 * drawShadow picks SHADOW_LIGHT when inverted and SHADOW_DARK otherwise.
	 */
	private static final int SHADOW_DARK = Color.argb(0x80, 0x00, 0x00, 0x00);
	private static final int SHADOW_LIGHT = Color.argb(0x80, 0xFF, 0xFF, 0xFF);

	/**
	 * Holds 101 entries, so indices 0 through 100 are valid; this class only allocates it and
	 * hands it out.
	 */
	private static int[] percentTable = new int[101];
	private static boolean ready = false;
	/**
	 * Used only by applyScale, where 100 means unchanged; the drawing methods take their own
	 * scalePercent parameter, with 256 as identity, which shadows this field.
	 */
	private static int scalePercent = 100;
	/**
	 * Once set, by markLowMemory or by a failed picture decode, nothing here clears it, and
	 * drawPicture doubles its sample size up front.
	 */
	private static boolean lowMemory = false;

	/**
	 * The dominant axis comes from (dx1, dy1) and the distance threshold is checked on (dx2, dy2)
	 * along that axis. Returns 0 below applyScale(10); on the horizontal axis 2 for positive dx1
	 * and 1 otherwise; on the vertical axis 4 for positive dy1 and 3 otherwise. Equal magnitudes
	 * count as vertical. Example at scale 100: dx1=-30, dy1=5, dx2=-25 is horizontal, 25 >= 10, so
	 * it returns 1.
	 */
	static int swipeDirection(float dx1, float dy1, float dx2, float dy2) {
		int ret = 0;

		if(Math.abs(dy1) < Math.abs(dx1))
		{
			if(Math.abs(dx2) >= applyScale(10))
				ret = dx1>0.0f ? 2 : 1;
		}
		else
		{
			if(Math.abs(dy2) >= applyScale(10))
				ret = dy1>0.0f ? 4 : 3;
		}

		return ret;
	}

	/**
	 * The single character size from params goes to both the height and width setters.
	 */
	static void applySheetParams(SheetParams params, Bookform bform) {
		bform.setTextDir(params.getDirection());
		bform.setRuby(params.getRuby());
		bform.setDanNum(params.getAutoColumn());
		bform.setKanjiFontNo(params.getKanjiFont());
		bform.setKanaFontNo(params.getKanaFont());
		bform.setRomanFontNo(params.getRomanFont());
		bform.setCharSizeH(params.getCharactorSize());
		bform.setCharSizeW(params.getCharactorSize());
		bform.setJiOkuri(params.getCharactorFeed());
		bform.setGyoOkuri(params.getLineFeed());
		bform.setCharColor(params.getTextColor());
	}

	/**
	 * Decodes twice: bounds only, then pixels with inSampleSize set to the smaller whole-number
	 * ratio of source to requested size. Example: a 1200x800 source with a 300x400 request gives
	 * ratios 4 and 2, so sample 2 yields 600x400. A ratio of 0, when the source is smaller than
	 * requested, is treated by BitmapFactory as 1. Returns null when either requested side is
	 * zero, which also avoids dividing by zero, or when decoding runs out of memory.
	 */
	static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		Bitmap bmp = null;

		if(0 != reqWidth && 0 != reqHeight)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeResource(res, resId, options);

			int tw = options.outWidth/reqWidth;
			int th = options.outHeight/reqHeight;
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.min(tw, th);
			try {
				bmp = BitmapFactory.decodeResource(res, resId, options);
			} catch(OutOfMemoryError e) {}
		}

		return bmp;
	}

	/**
	 * Same two-pass sampling as decodeSampledResource, reading dataSize bytes from offset 0 of
	 * data.
	 */
	static Bitmap decodeSampledBytes(byte[] data, int dataSize, int reqWidth, int reqHeight)
	{
		Bitmap bmp = null;

		if(0 != reqWidth && 0 != reqHeight)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inJustDecodeBounds = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			BitmapFactory.decodeByteArray(data, 0, dataSize, options);

			int tw = options.outWidth/reqWidth;
			int th = options.outHeight/reqHeight;
			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.min(tw, th);
			try {
				bmp = BitmapFactory.decodeByteArray(data, 0, dataSize, options);
			} catch(OutOfMemoryError e) {}
		}

		return bmp;
	}

	// downscales by averaging each source block (box filter)
	private static Bitmap scaleBitmap(Bitmap in, int outWidth, int outHeight) {
		// Returns a new ARGB_8888 bitmap, or null if any allocation runs out of memory; the input
		// bitmap is not recycled here.
		Bitmap out = null;

		try {
			out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

			final int inWidth = in.getWidth();
			final int inHeight = in.getHeight();
			final int[] inPixels = new int[inWidth*inHeight];
			final int[] outPixels = new int[outWidth*outHeight];

			in.getPixels(inPixels, 0, inWidth, 0, 0, inWidth, inHeight);
			// A freshly created bitmap reads back as all transparent zeros, which is what any
			// output pixel without samples keeps.
			out.getPixels(outPixels, 0, outWidth, 0, 0, outWidth, outHeight);

			for(int y=0;y<outHeight;++y) {
				for(int x=0;x<outWidth;++x) {
					// Output column x covers source columns x*inWidth/outWidth through
					// (x+1)*inWidth/outWidth-1; for inWidth 10 and outWidth 4, x=1 covers 2..4.
					// When enlarging, that range is empty, so x1 is clamped to x0 and the pixel is
					// sampled from one source column.
					int x0 = x*inWidth/outWidth;
					int x1 = (x+1)*inWidth/outWidth-1;
					if(x1 < x0)
						x1 = x0;
					int y0 = y*inHeight/outHeight;
					int y1 = (y+1)*inHeight/outHeight-1;
					if(y1 < y0)
						y1 = y0;

					int cn = 0;
					int cb = 0;
					int cg = 0;
					int cr = 0;
					int ca = 0;
					for(int sy=y0;sy<=y1;++sy) {
						if(0 <= sy && sy < inHeight) {
							for(int sx=x0;sx<=x1;++sx) {
								if(0 <= sx && sx < inWidth) {
									int color = inPixels[sy*inWidth + sx];
									// The unsigned shift keeps alpha in 0..255; each channel is
									// summed on its own and divided by the sample count below.
									ca += color>>>24;
									cr += (color>>16)&0xFF;
									cg += (color>>8)&0xFF;
									cb += color&0xFF;
									++cn;
								}
							}
						}
					}
					if(cn > 0) {
						outPixels[y*outWidth + x] = ((ca/cn)<<24) | ((cr/cn)<<16) | ((cg/cn)<<8) | (cb/cn);
					}
				}
			}

			out.setPixels(outPixels, 0, outWidth, 0, 0, outWidth, outHeight);
		} catch(OutOfMemoryError e) {
			out = null;
		}

		return out;
	}

	static Bitmap getBackground() {
		return background;
	}

	static void setBackground(Bitmap bkg) {
		background = bkg;
	}

	/**
	 * Stretches the whole background to width*scalePercent/256 by height*scalePercent/256 at the
	 * scroll offset; a 1080x1920 view at 512 becomes 2160x3840. Without a background the whole
	 * canvas is filled white, ignoring scroll.
	 */
	static void drawBackground(Canvas drawCanvas, int width, int height, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();

			if(null != background) {
				Rect r = new Rect(0, 0, background.getWidth(), background.getHeight());
				Rect r2 = new Rect(0, 0, width*scalePercent/256, height*scalePercent/256);
				r2.offset(scrollX, scrollY);
				Paint bkgPaint = new Paint();
				bkgPaint.setFilterBitmap(true);
				drawCanvas.drawBitmap(background, r, r2, bkgPaint);
			}
			else {
				drawCanvas.drawColor(Color.WHITE);
			}
		}
	}

	static Bitmap getOverlay() {
		return overlay;
	}

	static void setOverlay(Bitmap can) {
		overlay = can;
	}

	/**
	 * Horizontally the overlay keeps its own width centred on width/2, then is scaled and
	 * scrolled; with width 1000, a 200-wide overlay, scale 256 and no scroll it spans x 400..600.
	 * Vertically it is stretched over the full height with no scale or scroll. Inversion applies
	 * INVERT_MATRIX.
	 */
	static void drawOverlay(Canvas drawCanvas, int width, int height, boolean invert, int scrollX, int scalePercent) {
		if(null != overlay) {
			synchronized(paint) {
				paint.reset();

				final int woverlay = overlay.getWidth();
				final int hoverlay = overlay.getHeight();
				Rect r = new Rect(0, 0, woverlay, hoverlay);
				Rect r2 = new Rect((width/2 - woverlay/2)*scalePercent/256 + scrollX, 0, (width/2 + woverlay/2)*scalePercent/256 + scrollX, height);

				if(invert) {
					paint.setColorFilter(new ColorMatrixColorFilter(INVERT_MATRIX));
				}

				drawCanvas.drawBitmap(overlay, r, r2, paint);
			}
		}
	}

	static void drawSheetLine(Canvas drawCanvas, SheetLineInfo lineInfo, boolean invert, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			paint.setAntiAlias(true);

			if(invert)
				paint.setColor(0xFF000000 | (lineInfo.getLineColor() ^ 0xFFFFFF));
			else
				paint.setColor(0xFF000000 | lineInfo.getLineColor());

			float x0 = (lineInfo.getStartPosX()*scalePercent/256) + scrollX;
			float y0 = (lineInfo.getStartPosY()*scalePercent/256) + scrollY;
			float x1 = (lineInfo.getEndPosX()*scalePercent/256) + scrollX;
			float y1 = (lineInfo.getEndPosY()*scalePercent/256) + scrollY;
			// The scaled width is kept at least 1 so thin lines still show when zoomed out.
			int lineWidth = lineInfo.getLineWidth()*scalePercent/256;
			if(lineWidth <= 0)
				lineWidth = 1;

			// The angle comes from integer-truncated deltas; cos and sin then give the along-line
			// and across-line offsets used by every style.
			int dx = (int)x1-(int)x0;
			int dy = (int)y1-(int)y0;
			float angle = (float)Math.atan2(dy, dx);
			float cos = (float)FloatMath.cos(angle);
			float sin = (float)FloatMath.sin(angle);

			// When an odd original width grows under scaling, axis-aligned lines move one pixel
			// across their length; a near-zero cos means a vertical line, so x shifts, and a
			// near-zero sin means horizontal, so y shifts.
			if(lineInfo.getLineWidth()%2 == 1 && lineInfo.getLineWidth()*scalePercent/256 > lineInfo.getLineWidth()) {
				if(Math.abs(cos) < 0.01f) {
					x0 += 1;
					x1 += 1;
				}
				else if(Math.abs(sin) < 0.01f) {
					y0 += 1;
					y1 += 1;
				}
			}

			// An odd stroke is centred on a pixel centre so it covers whole pixels; a width-3
			// vertical line at x=10 is drawn at 10.5 and fills 9..12.
			if(lineWidth%2 == 1) {
				if(Math.abs(cos) < 0.01f) {
					x0 += 0.5f;
					x1 += 0.5f;
				}
				else if(Math.abs(sin) < 0.01f) {
					y0 += 0.5f;
					y1 += 0.5f;
				}
			}

			switch(lineInfo.getLineStyle()) {
			// Double line: two strokes each a third of the width, offset to either side across the
			// line. For lineWidth 9 both strokes are 3 wide and sit 3 pixels either side.
			case 2:
				paint.setStrokeWidth(lineWidth/3.0f);
				drawCanvas.drawLine(x0-lineWidth/3*sin, y0+lineWidth/3*cos, x1-lineWidth/3*sin, y1+lineWidth/3*cos, paint);
				drawCanvas.drawLine(x0+(lineWidth-lineWidth*2/3)*sin, y0-(lineWidth-lineWidth*2/3)*cos, x1+(lineWidth-lineWidth*2/3)*sin, y1-(lineWidth-lineWidth*2/3)*cos, paint);
				break;
			// Dashes 3*lineWidth long, starting every 4*lineWidth, with the last one cut at the
			// line length; width 2 over length 20 gives 0-6, 8-14 and 16-20.
			case 3:
				paint.setStrokeWidth(lineWidth);
				final int length = (int)FloatMath.sqrt((float)(dx*dx + dy*dy));
				for(int start=0;start<length;start+=lineWidth*4) {
					final int end = Math.min(Math.round(3.0f*lineWidth) + start, length);
					drawCanvas.drawLine(x0+start*cos, y0+start*sin, x0+end*cos, y0+end*sin, paint);
				}
				break;
			// Dots lineWidth long, starting every 2*lineWidth.
			case 4:
				paint.setStrokeWidth(lineWidth);
				final int length2 = (int)FloatMath.sqrt((float)(dx*dx + dy*dy));
				for(int start=0;start<length2;start+=lineWidth*2) {
					final int end = Math.min(Math.round(1.0f*lineWidth) + start, length2);
					drawCanvas.drawLine(x0+start*cos, y0+start*sin, x0+end*cos, y0+end*sin, paint);
				}
				break;
			default:
				paint.setStrokeWidth(lineWidth);
				drawCanvas.drawLine(x0, y0, x1, y1, paint);
				break;
			}
		}
	}

	/**
	 * Each edge is drawn only if its rectType bit is set: 0x02 top running right, 0x04 right
	 * running down, 0x08 bottom running left, 0x01 left running up. The loop visits them clockwise
	 * in that order so the dash phase in ss carries around the corners.
	 */
	static void drawSheetRect(Canvas drawCanvas, SheetRectInfo rectInfo, boolean invert, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);

			if(invert)
				paint.setColor(0xFF000000 | (rectInfo.getLineColor() ^ 0xFFFFFF));
			else
				paint.setColor(0xFF000000 | rectInfo.getLineColor());

			// Kept as a float and not clamped, so a zero width still reaches the stroke and the
			// dash steps below.
			final float lineWidth = (float)rectInfo.getLineWidth()*scalePercent/256;
			final int lineStyle = rectInfo.getLineStyle();
			final int rectType = rectInfo.getRectType();

			switch(lineStyle) {
			case 2:
				paint.setStrokeWidth(lineWidth/3.0f);
				break;
			default:
				paint.setStrokeWidth(lineWidth);
			}

			// dash phase carried over from one edge to the next
			int ss = 0;
			for(int i=0;i<4;++i) {
				int x0, y0, x1, y1, dx, dy;

				switch(i) {
				case 3:
					if((rectType&0x01) != 0x01)
						continue;
					x0 = rectInfo.getLeft()*scalePercent/256;
					y0 = rectInfo.getBottom()*scalePercent/256;
					x1 = rectInfo.getLeft()*scalePercent/256;
					y1 = rectInfo.getTop()*scalePercent/256;
					dx = 0;
					dy = -1;
					break;
				case 1:
					if((rectType&0x04) != 0x04)
						continue;
					x0 = rectInfo.getRight()*scalePercent/256;
					y0 = rectInfo.getTop()*scalePercent/256;
					x1 = rectInfo.getRight()*scalePercent/256;
					y1 = rectInfo.getBottom()*scalePercent/256;
					dx = 0;
					dy = +1;
					break;
				case 2:
					if((rectType&0x08) != 0x08)
						continue;
					x0 = rectInfo.getRight()*scalePercent/256;
					y0 = rectInfo.getBottom()*scalePercent/256;
					x1 = rectInfo.getLeft()*scalePercent/256;
					y1 = rectInfo.getBottom()*scalePercent/256;
					dx = -1;
					dy = 0;
					break;
				default:
					if((rectType&0x02) != 0x02)
						continue;
					x0 = rectInfo.getLeft()*scalePercent/256;
					y0 = rectInfo.getTop()*scalePercent/256;
					x1 = rectInfo.getRight()*scalePercent/256;
					y1 = rectInfo.getTop()*scalePercent/256;
					dx = 1;
					dy = 0;
					break;
				}
				// Scroll is added after scaling, as in the other drawing methods.
				x0 += scrollX;
				y0 += scrollY;
				x1 += scrollX;
				y1 += scrollY;

				switch(lineStyle) {
				case 2:
					// For a double frame each stroke is a third of the width and sits a third out
					// to each side; the first stroke, on the inner side for this clockwise order,
					// is shortened by w/6 at both ends, while the outer one is extended by w/2, so
					// the two frames meet at the corners.
					drawCanvas.drawLine(x0-lineWidth/3.0f*dy + lineWidth/6.0f*dx, y0+lineWidth/3.0f*dx + lineWidth/6.0f*dy, x1-lineWidth/3.0f*dy - lineWidth/6.0f*dx, y1+lineWidth/3.0f*dx - lineWidth/6.0f*dy, paint);
					drawCanvas.drawLine(x0+lineWidth/3.0f*dy - lineWidth/2.0f*dx, y0-lineWidth/3.0f*dx - lineWidth/2.0f*dy, x1+lineWidth/3.0f*dy + lineWidth/2.0f*dx, y1-lineWidth/3.0f*dx + lineWidth/2.0f*dy, paint);
					break;
				case 3:
					{
						final float interval = 4.0f;
						final int maxLen = Math.max(Math.abs(x1-x0), Math.abs(y1-y0));
						// Dashes are (interval-1)*lineWidth long and step by interval*lineWidth,
						// but by at least 1 pixel so the loop ends even at zero width. A dash
						// starting at or before the corner is pulled back by about half the width,
						// and one reaching the far corner is pushed past it, so the stroke covers
						// the corner square; the direction test splits odd widths the same way as
						// the solid case.
						for(;ss<maxLen;ss+=Math.max(1.0f, interval*lineWidth)) {
							int s0 = ss;
							int s1 = Math.round((interval-1.0f)*lineWidth)+s0;
							if(s0 <= 0) {
								if(dx > 0 || dy > 0)
									s0 = -Math.round(lineWidth/2.0f);
								else
									s0 = -(Math.round(lineWidth) - Math.round(lineWidth/2.0f));
							}
							if(s1 >= maxLen) {
								if(dx > 0 || dy > 0)
									s1 = maxLen + (Math.round(lineWidth) - Math.round(lineWidth/2.0f));
								else
									s1 = maxLen + Math.round(lineWidth/2.0f);
							}
							if(s1 > 0)
								drawCanvas.drawLine(x0 + s0*dx, y0 + s0*dy, x0 + s1*dx, y0 + s1*dy, paint);
						}
						// ss becomes the overshoot past this edge, minus one full step, so the
						// next edge resumes the pattern. Example: width 2 and maxLen 30 leave ss
						// at 32, giving 2 and then -6; the next edge's dash at -6..0 is not drawn,
						// and its first visible dash is at 2..8.
						ss -= maxLen;
						if(ss > 0)
							ss -= (int)interval*lineWidth;
					}
					break;
				case 4:
					{
						final float interval = 2.0f;
						final int maxLen = Math.max(Math.abs(x1-x0), Math.abs(y1-y0));
						// Same phase-carrying scheme as the dashed style, with dots one width long
						// every two widths.
						for(;ss<maxLen;ss+=Math.max(1.0f, interval*lineWidth)) {
							int s0 = ss;
							int s1 = Math.round((interval-1.0f)*lineWidth)+s0;
							if(s0 <= 0) {
								if(dx > 0 || dy > 0)
									s0 = -Math.round(lineWidth/2.0f);
								else
									s0 = -(Math.round(lineWidth) - Math.round(lineWidth/2.0f));
							}
							if(s1 >= maxLen) {
								if(dx > 0 || dy > 0)
									s1 = maxLen + (Math.round(lineWidth) - Math.round(lineWidth/2.0f));
								else
									s1 = maxLen + Math.round(lineWidth/2.0f);
							}
							if(s1 > 0)
								drawCanvas.drawLine(x0 + s0*dx, y0 + s0*dy, x0 + s1*dx, y0 + s1*dy, paint);
						}
						ss -= maxLen;
						if(ss > 0)
							ss -= (int)interval*lineWidth;
					}
					break;
				default:
					{
						// Solid edges extend past each corner by about half the width so adjacent
						// edges overlap. For width 3, round(1.5)=2 and 3-2=1: an edge running
						// right or down extends 2 before its start and 1 past its end, while an
						// edge running left or up does the reverse.
						final int s0;
						final int s1;
						if(dx > 0 || dy > 0) {
							s0 = Math.round(lineWidth/2.0f);
							s1 = Math.round(lineWidth) - Math.round(lineWidth/2.0f);
						}
						else {
							s0 = Math.round(lineWidth) - Math.round(lineWidth/2.0f);
							s1 = Math.round(lineWidth/2.0f);
						}
						drawCanvas.drawLine(x0-s0*dx, y0-s0*dy, x1+s1*dx, y1+s1*dy, paint);
					}
					break;
				}
			}
		}
	}

	/**
	 * Unlike lines, the fill keeps the colour's own alpha; inversion flips only the RGB bits.
	 */
	static void drawSheetBackground(Canvas drawCanvas, SheetBgInfo bgInfo, boolean invert, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			paint.setStyle(Paint.Style.FILL);

			if(invert)
				paint.setColor(((~0) & bgInfo.getBgColor()) ^ 0xFFFFFF);
			else
				paint.setColor(bgInfo.getBgColor());

			Rect r = new Rect();
			r.set(bgInfo.getLeft()*scalePercent/256, bgInfo.getTop()*scalePercent/256, bgInfo.getRight()*scalePercent/256, bgInfo.getBottom()*scalePercent/256);
			r.offset(scrollX, scrollY);
			drawCanvas.drawRect(r, paint);
		}
	}

	/**
	 * Skipped entirely when the scaled, scrolled rectangle lies outside the width by height
	 * canvas. The image is decoded from bytes on every call, with no caching.
	 */
	static void drawGaiji(Canvas drawCanvas, SheetGaijiInfo gaijiInfo, int width, int height, boolean invert, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			paint.setFilterBitmap(true);

			Rect ri = gaijiInfo.getGaijiRect();
			Rect r = new Rect(ri.left*scalePercent/256, ri.top*scalePercent/256, ri.right*scalePercent/256, ri.bottom*scalePercent/256);
			r.offset(scrollX, scrollY);
			if(r.left < width && r.top < height && r.right >= 0 && r.bottom >= 0) {
				Bitmap data = null;
				byte[] imgFile = gaijiInfo.getGaijiImgFile();
				if(null != imgFile) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// On OutOfMemoryError the sample size doubles to 2 and then 4; a failure at 4
					// leaves data null and nothing is drawn.
					for(opts.inSampleSize=1;;) {
						try {
							data = BitmapFactory.decodeByteArray(imgFile, 0, imgFile.length, opts);
							break;
						}
						catch(OutOfMemoryError e) {
							if(opts.inSampleSize < 4)
								opts.inSampleSize *= 2;
							else
								break;
						}
					}
				}

				if(null != data) {
					Bitmap in = data;
					// Box-downscales only when the decoded image is larger than the target on both
					// axes; if scaling fails, the original is kept and drawBitmap scales it
					// instead.
					if(in.getWidth() > r.width() && in.getHeight() > r.height())
					{
						Bitmap out = scaleBitmap(in, r.width(), r.height());
						if(null != out) {
							in.recycle();
							data = out;
						}
					}

					Rect r2 = new Rect(0, 0, data.getWidth(), data.getHeight());

					if(invert) {
						paint.setColorFilter(new ColorMatrixColorFilter(INVERT_MATRIX));
					}

					drawCanvas.drawBitmap(data, r2, r, paint);
					data.recycle();
				}
			}
		}
	}

	/**
	 * Returns false only when the item has no image data or every decode attempt fails; it returns
	 * true both after drawing and when the picture lies off screen. A bounds-only decode first
	 * supplies the natural size that getDrawRect needs for placement.
	 */
	static boolean drawPicture(Canvas drawCanvas, PageItem pageItem, int width, int height, int pageWidth, int pageHeight, boolean invert, int scrollX, int scrollY, int scalePercent) {
		final byte[] data = pageItem.getImageData();

		if(null == data)
			return false;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		final Rect rImage = pageItem.getDrawRect(pageWidth, pageHeight, invert, opts.outWidth, opts.outHeight);

		rImage.set(rImage.left*scalePercent/256, rImage.top*scalePercent/256, rImage.right*scalePercent/256, rImage.bottom*scalePercent/256);
		rImage.offset(scrollX, scrollY);

		if(rImage.left < width && rImage.top < height && rImage.right >= 0 && rImage.bottom >= 0) {
			// The larger image-to-page ratio is used, so the decoded bitmap is about page size; a
			// 4000x3000 image on a 1000x1000 page gives sample 4, or 8 when lowMemory is set.
			final int sample = Math.max(opts.outWidth/pageWidth, opts.outHeight/pageHeight);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			if(lowMemory) {
				opts.inSampleSize *= 2;
			}

			// on out of memory, retry twice with a coarser sample size
			Bitmap out = null;
			for(int retry=0;;++retry) {
				try {
					out = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					break;
				}
				catch(OutOfMemoryError e) {
					// Each failure sets lowMemory, so later pictures start at a coarser sample
					// size as well.
					lowMemory = true;
					if(retry > 1)
						break;
					opts.inSampleSize *= 2;
				}
			}

			if(null == out)
				return false;

			final Rect rout = new Rect(0, 0, out.getWidth(), out.getHeight());
			// Placement is asked for again with the decoded size, since sampling changed the
			// bitmap's dimensions.
			final Rect r = pageItem.getDrawRect(pageWidth, pageHeight, invert, rout.width(), rout.height());
			r.set(r.left*scalePercent/256, r.top*scalePercent/256, r.right*scalePercent/256, r.bottom*scalePercent/256);
			r.offset(scrollX, scrollY);

			Paint picturePaint = new Paint();
			picturePaint.setFilterBitmap(true);

			// Drawing is clipped to the item's page rectangle, or to the whole page when there is
			// none; save and restore keep the clip from affecting later drawing.
			Rect rClip = pageItem.getPageRect(pageWidth, pageHeight, invert);
			if(null == rClip)
				rClip = new Rect(0, 0, pageWidth, pageHeight);
			rClip.set(rClip.left*scalePercent/256 + scrollX, rClip.top*scalePercent/256 + scrollY, rClip.right*scalePercent/256 + scrollX, rClip.bottom*scalePercent/256 + scrollY);

			drawCanvas.save();
			drawCanvas.clipRect(rClip);
			drawCanvas.drawBitmap(out, rout, r, picturePaint);

			out.recycle();

			drawCanvas.restore();
			return true;
		}

		return true;
	}

	/**
	 * Each character box is scaled, scrolled and filled as a rounded rectangle whose radius is
	 * applyScale(2) scaled by the page scale.
	 */
	static void drawHighlight(Canvas drawCanvas, Highlighter highlighter, Rect[] charsInfo, boolean invert, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();

			final float radius = applyScale(2)*scalePercent/256;
			if(invert) {
				final int color = highlighter.getColor();
				// Inversion halves every RGB channel and keeps alpha; masking with 0xFEFEFE first
				// stops the shift from carrying bits across channels, so 0xFFFFFF00 becomes
				// 0xFF7F7F00.
				paint.setColor((color & 0xFEFEFE)>>1 | (color & 0xFF000000));
			}
			else {
				paint.setColor(highlighter.getColor());
			}

			RectF selR = new RectF();
			for(int i=0;i<charsInfo.length;++i) {
				selR.set(charsInfo[i].left*scalePercent/256, charsInfo[i].top*scalePercent/256, charsInfo[i].right*scalePercent/256, charsInfo[i].bottom*scalePercent/256);
				selR.offset(scrollX, scrollY);
				drawCanvas.drawRoundRect(selR, radius, radius, paint);
			}
		}
	}

	static void drawSelection(Canvas drawCanvas, Rect[] charsInfo, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			paint.setColor(GRAY_FILL);
			paint.setAntiAlias(true);

			final float radius = applyScale(2)*scalePercent/256;
			RectF selR = new RectF();
			for(int i=0;i<charsInfo.length;++i) {
				selR.set(charsInfo[i].left*scalePercent/256, charsInfo[i].top*scalePercent/256, charsInfo[i].right*scalePercent/256, charsInfo[i].bottom*scalePercent/256);
				selR.offset(scrollX, scrollY);
				drawCanvas.drawRoundRect(selR, radius, radius, paint);
			}
		}
	}

	/**
	 * With charsLen 1 the label is drawn rotated 90 degrees beside the right edge of the first
	 * character box; otherwise it runs horizontally from the first box's left edge plus one text
	 * size. The indicator badge sits above the label box, right-aligned, in the first case and to
	 * the left of it in the second.
	 */
	static void drawMemo(Canvas drawCanvas, Memo memo, Rect[] charsInfo, int charSize, int charsLen, int scrollX, int scrollY, int scalePercent) {
		synchronized(paint) {
			paint.reset();
			final int mwidth = applyScale(2)*scalePercent/256;
			final int fpadding = applyScale(1)*scalePercent/256;
			final int lpadding = applyScale(1)*scalePercent/256;
			final float mradius = applyScale(2)*scalePercent/256;
			// charSize*6*scalePercent/1280 equals 1.2 times the scaled character size; charSize 40
			// at scale 256 gives 48.
			final int memoIndicatorSize = charSize*6*scalePercent/1280;
			final int tsize = charSize*scalePercent/256;
			Paint tp = new Paint();
			Paint bp = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			tp.setColor(Color.WHITE);
			tp.setAntiAlias(true);
			tp.setTextSize(tsize);
			bp.setColor(MEMO_FILL);
			bp.setAntiAlias(true);
			bp.setShadowLayer(applyScale(2)*scalePercent/256, applyScale(2)*scalePercent/256, applyScale(2)*scalePercent/256, MEMO_SHADOW);

			// Decoded once and reused on later calls, provided setResources has been called first.
			if(null != resources && null == memoIndicator) {
				memoIndicator = BitmapFactory.decodeResource(resources, R.drawable.mor_memo_indicator);
			}

			RectF mr = new RectF();
			float tlen = 0.0f;
			String text = memo.getLabel();
			if(null != text) {
				// Labels longer than 10 characters are cut to 10 and followed by "..."; tlen is
				// the summed glyph width used to size the box.
				if(text.length() > 10)
					text = text.substring(0, 10) + "...";

				float[] charsInfo2 = new float[text.length()];
				tp.getTextWidths(text, charsInfo2);
				for(int i=0;i<charsInfo2.length;++i)
					tlen += charsInfo2[i];
			}

			if(charsLen == 1) {
				final int left = charsInfo[0].right*scalePercent/256 + scrollX;
				final int baseline = tsize + charsInfo[0].top*scalePercent/256 + scrollY;
				// The box is measured before the text check, so with no label (tlen 0) it still
				// anchors the indicator position.
				mr.set(left - (int)tp.descent() - fpadding, baseline - fpadding, left - (int)tp.ascent() + fpadding, baseline + tlen + fpadding);
				if(null != text) {
					drawCanvas.drawRoundRect(mr, mradius, mradius, bp);
					drawCanvas.save();
					// Rotating about the baseline point makes the text run downward from (left,
					// baseline), matching the box that extends tlen downward.
					drawCanvas.rotate(90.0f, left, baseline);
					drawCanvas.drawText(text, left, baseline, tp);
					drawCanvas.restore();
				}

				if(null != memoIndicator) {
					final int mleft = (int)mr.right - (memoIndicatorSize + mwidth);
					final int mtop = (int)mr.top - (lpadding + memoIndicatorSize + mwidth);
					mr.set(mleft-mwidth, mtop-mwidth, mleft+memoIndicatorSize+mwidth, mtop+memoIndicatorSize+mwidth);
					drawCanvas.drawRoundRect(mr, mradius, mradius, bp);
					drawCanvas.drawBitmap(memoIndicator, new Rect(0, 0, memoIndicator.getWidth(), memoIndicator.getHeight()), new Rect(mleft, mtop, mleft+memoIndicatorSize, mtop+memoIndicatorSize), paint);
				}
			}
			else {
				final int left = charsInfo[0].left*scalePercent/256 + scrollX + tsize;
				final int baseline = charsInfo[0].top*scalePercent/256 + scrollY;
				mr.set(left - fpadding, baseline + (int)tp.ascent() - fpadding, left + tlen + fpadding, baseline + (int)tp.descent() + fpadding);
				if(null != text) {
					drawCanvas.drawRoundRect(mr, mradius, mradius, bp);
					drawCanvas.drawText(text, left, baseline, tp);
				}

				if(null != memoIndicator) {
					final int mleft = (int)mr.left - (lpadding + memoIndicatorSize + mwidth);
					final int mtop = (int)mr.top + mwidth;
					mr.set(mleft-mwidth, mtop-mwidth, mleft+memoIndicatorSize+mwidth, mtop+memoIndicatorSize+mwidth);
					drawCanvas.drawRoundRect(mr, mradius, mradius, bp);
					drawCanvas.drawBitmap(memoIndicator, new Rect(0, 0, memoIndicator.getWidth(), memoIndicator.getHeight()), new Rect(mleft, mtop, mleft+memoIndicatorSize, mtop+memoIndicatorSize), paint);
				}
			}
		}
	}

	/**
	 * Sizes here use only the device scale from applyScale, not the page scale; the
	 * half-transparent black fill carries a white glow when inverted and a dark one otherwise.
	 */
	static void drawShadow(Canvas drawCanvas, RectF r, boolean invert) {
		synchronized (paint) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(SHADOW_FILL);
			paint.setShadowLayer(applyScale(8), applyScale(2), applyScale(2), invert ? SHADOW_LIGHT : SHADOW_DARK);
			drawCanvas.drawRoundRect(r, applyScale(4), applyScale(4), paint);
		}
	}

	static String getHashiraLabel(int pageNo, int pos, MCCHashiraInfo hashiraInfo, List<AudioSync.SoundInfo> soundInfos) {
		String label = "";

		if(null != soundInfos) {
			for(AudioSync.SoundInfo si: soundInfos) {
				if(si.isInRange(pageNo, pos)) {
					label = "[\u266a] ";
					break;
				}
			}
		}

		if(null != hashiraInfo) {
			final ArrayList<MCCHashiraInfo.HashiraItem> hashiraItems = hashiraInfo.getHashiraItems();
			final int itemNum = hashiraItems.size();

			int itemIdx = -1;
			for(int j=0;j<itemNum;++j) {
				if(hashiraItems.get(j).getTextPos() <= pos)
					itemIdx = j;
				else
					break;
			}

			if(itemIdx >= 0) {
				final String newLabel = hashiraItems.get(itemIdx).getLabel();
				if(null != newLabel)
					label += newLabel;
			}
		}

		return label;
	}

	static boolean intersects(Rect r1, Rect r2) {
		// Comparisons are strict, so rectangles that only share an edge do not count; a right of
		// 10 against a left of 10 is false.
		return r1.left < r2.right && r1.right > r2.left && r1.top < r2.bottom && r1.bottom > r2.top;
	}

	static int[] getPercentTable() {
		return percentTable;
	}

	static boolean isReady() {
		return ready;
	}

	/**
	 * Only ever sets the flag to true; nothing here clears it.
	 */
	static void markReady() {
		ready = true;
	}

	static void setScalePercent(int newScalePercent) {
		scalePercent = newScalePercent;
	}

	// scales a size by the current percentage
	static int applyScale(int size) {
		// Integer arithmetic truncates: size 10 gives 15 at 150 and 13 at 133.
		return (size*scalePercent)/100;
	}

	static void markLowMemory() {
		lowMemory = true;
	}

	static boolean isLowMemory() {
		return lowMemory?true:false;
	}

	/**
	 * Must be called before drawMemo can load the memo indicator.
	 */
	static void setResources(Resources res) {
		resources = res;
	}
}
