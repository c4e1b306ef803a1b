/*
 * Shows a pinch font-size preview: a shadowed panel with a row of dots for sizes 8 to 16, and the
 * same character rasterized at the left and right sizes side by side. setEngine and setParams must
 * be called before the view is drawn, because dispatchDraw reads both. setSizes supplies the two
 * sizes and the shape of the shared raster buffer. The view starts invisible, and fadeIn and
 * fadeOut switch it with 200 ms alpha animations.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import jp.co.dalvozo.mcbook.AppConfig;
import jp.co.dalvozo.mcbook.MeCLWrapper;
import jp.co.dalvozo.mcbook.SharedBuffer;

class PinchFontSizeView extends LinearLayout {
	
	private static final int colorWhite = Color.argb(255, 255, 255, 255);
	private static final int colorBlue = Color.argb(255, 0, 128, 255);
	private static final int colorShadow = Color.argb(128, 0, 0, 0);

	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();
	/**
	 * First value from AppConfig.getDeviceDpi, used to convert point sizes to pixels; it stays 160
	 * only until the constructor reads the real value.
	 */
	private float dpi = 160.0f;
	private MeCLWrapper engine = null;
	private SheetParams params = null;
	private int leftFontSize = 0;
	private int rightFontSize = 0;
	/**
	 * Row stride in pixels of the raster buffer; bufferOffset * bufferSize ints are requested from
	 * the shared buffer.
	 */
	private int bufferOffset = 0;
	private int bufferSize = 0;
	private int charCode = 0x034b;

	public final void setCharCode(int code) {
		charCode = code;
	}

	public PinchFontSizeView(Context context) {
		this(context, null);
	}

	public PinchFontSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float[] dpis = new float[2];
		AppConfig.getDeviceDpi(context, dpis);
		dpi = dpis[0];
		
		setVisibility(INVISIBLE);
	}

	public final void setEngine(MeCLWrapper e) {
		engine = e;
	}

	public final void setParams(SheetParams p) {
		params = p;
	}

	/**
	 * Redraws only when a font size changes; new buffer dimensions on their own are stored without
	 * a redraw.
	 */
	public final void setSizes(int left, int right, int offset, int rasterSize) {
		boolean update = false;
		if (leftFontSize != left) {
			leftFontSize = left;
			update = true;
		}
		if (rightFontSize != right) {
			rightFontSize = right;
			update = true;
		}
		bufferOffset = offset;
		bufferSize = rasterSize;
		if (update) {
			invalidate();
		}
	}

	public final void fadeIn() {
		// The visibility check stops a repeated call from restarting the animation.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200);
			startAnimation(anim);
		}
	}

	public final void fadeOut() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
			final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(200);
			startAnimation(anim);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (engine.isEnabled()) {
			final int margin = SheetPainter.applyScale(10);

			bounds.set(margin, margin, getWidth() - margin, getHeight() - margin);
			SheetPainter.drawShadow(canvas, bounds, params.isNega());

			final int vw = getWidth();
			final int vh = getHeight();
			final int offset = 12;
			final int range = 4;
			final int radius = Math.round(0.025f * vw);
			final int y2 = Math.round(0.75f * vh);
			final float vw2 = vw / 2;

			paint.reset();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(SheetPainter.applyScale(1));
			// Sizes 8 to 16 give nine circles spaced 9% of the width apart around the centre; at
			// width 400 the spacing is 36 and size 8 sits 144 px left of centre. The right size is
			// filled blue and wins over the left size when both are equal.
			for (int size = offset - range; size <= offset + range; size++) {
				if (size == rightFontSize) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(colorBlue);
				} else if (size == leftFontSize) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(colorWhite);
				} else {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(colorWhite);
				}
				canvas.drawCircle(vw2 + (size - offset) * Math.round(0.09f * vw), y2, radius, paint);
			}

			final int y1 = Math.round(0.4f * vh);

			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(colorBlue);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(Math.round(0.22f * vh));
			final Paint.FontMetrics fm = paint.getFontMetrics();
			// Subtracting half of top plus bottom centres the glyph vertically on y1.
			canvas.drawText("\u25b6", vw2, y1 - (fm.top + fm.bottom) / 2.0f, paint);

			final SharedBuffer buffer = SharedBuffer.getInstance();
			// The raster buffer is a shared singleton, so it stays locked while both characters
			// are rasterized and copied out.
			synchronized (buffer) {
				final int[] pixels = buffer.getRasterizeBuffer(bufferOffset * bufferSize);

				int font = (params.getKanaFont() > 0) ? params.getKanaFont() : params.getKanjiFont();
				final int[] imageSize = new int[2];
				final int code = charCode;

				paint.setColor(colorShadow);
				final int padding = Math.round(0.06f * vh);

				int x = vw / 2 - SheetPainter.applyScale(40);
				// Points to pixels at 72 points per inch: at 160 dpi a 12 pt size gives
				// round(26.67) = 27 px.
				int size = Math.round(dpi * leftFontSize / 72.0f);
				imageSize[0] = imageSize[1] = size;
				engine.rasterizeSingleChar(pixels, code, imageSize, 0xFFFFFF, font);
				// The box is sized to the largest of the requested size and the two imageSize
				// entries after rasterizing, and padding is added for the backing rectangle.
				int max = Math.max(size, Math.max(imageSize[0], imageSize[1]));
				size = max + padding;
				bounds.set(0.0f, 0.0f, size, size);
				bounds.offset(x - size / 2, y1 - size / 2);
				canvas.drawRoundRect(bounds, 4.0f, 4.0f, paint);
				// Pixels are read with row stride bufferOffset, and drawBitmap requires the stride
				// to be at least max.
				canvas.drawBitmap(pixels, 0, bufferOffset,
						x - max / 2, y1 - max / 2, max, max, true, null);

				x = vw / 2 + SheetPainter.applyScale(40);
				size = Math.round(dpi * rightFontSize / 72.0f);
				imageSize[0] = imageSize[1] = size;
				engine.rasterizeSingleChar(pixels, code, imageSize, 0xFFFFFF, font);
				max = Math.max(size, Math.max(imageSize[0], imageSize[1]));
				size = max + padding;
				bounds.set(0.0f, 0.0f, size, size);
				bounds.offset(x - size / 2, y1 - size / 2);
				canvas.drawRoundRect(bounds, 4.0f, 4.0f, paint);
				canvas.drawBitmap(pixels, 0, bufferOffset,
						x - max / 2, y1 - max / 2, max, max, true, null);
			}

			super.onDraw(canvas);
		}
	}
}
