/*
 * Draws one solid color as a rounded rectangle that fills the view, for use as a color swatch. The
 * color lives only in the Paint, and setColor triggers a repaint. The size comes from the measure
 * spec, from the grandparent view when the view matches its parent under a loose spec, or from a
 * 32dp square fallback.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/*
 * class: ColorIconView
 *
 * View Class of ColorPicker Icon
 * 
 */

public class ColorIconView extends View {
	private Paint paint = new Paint();
	/**
	 * Field initializers run after the super constructor, so getContext is already usable here.
	 * The value is used to scale dp sizes to pixels.
	 */
	private float density = getContext().getResources().getDisplayMetrics().density;

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public ColorIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3.0f);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public ColorIconView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ColorIconView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*
	 * @see View.onMeasure()
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup.LayoutParams wLayoutParam = getLayoutParams();
		if (wMode == MeasureSpec.EXACTLY) {
			w = wSize;
		} else if ((wMode == MeasureSpec.UNSPECIFIED) || (wMode == MeasureSpec.AT_MOST)) {
			// Requires non-null layout params and a View two levels up. The width is the
			// grandparent's width minus this view's own padding.
			if (wLayoutParam.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				View p = (View) getParent().getParent();
				w = p.getWidth() - getPaddingLeft() - getPaddingRight();
			} else {
				// A value of 0 marks the width as unknown, and it is resolved after the height is
				// known.
				w = 0;
			}
		} else {
			w = 0;
		}
		
		int h;
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		ViewGroup.LayoutParams hLayoutParam = getLayoutParams();
		if (hMode == MeasureSpec.EXACTLY) {
			h = hSize;
		} else if ((hMode == MeasureSpec.UNSPECIFIED) || (hMode == MeasureSpec.AT_MOST)) {
			if (hLayoutParam.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				View p = (View) getParent().getParent();
				h = p.getHeight() - getPaddingTop() - getPaddingBottom();
			} else {
				h = 0;
			}
		} else {
			h = 0;
		}
		
		// Unknown sides become square. Both unknown gives 32dp (64 px at density 2.0). Width
		// EXACTLY 100 with height wrap_content gives h = 100.
		if (w <= 0 && h <= 0) {
			w = h = (int)(32 * density);
		} else if (w <= 0) {
			w = h;
		} else if (h <= 0) {
			h = w;
		}
		
		setMeasuredDimension(w, h);
	}

	/*
	 * @see View.onTouchEvent()
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	/*
	 * @see View.onDraw()
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rect;
		
		// Covers the whole view, and padding is ignored.
		rect = new RectF(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(rect, 3.0f * density, 3.0f * density, paint);
	}
	
	/*
	 * setColor
	 */
	public void setColor(int color) {
		// Invalidates so onDraw repaints with the new color.
		paint.setColor(color);
		invalidate();
	}
	
	/*
	 * getColor
	 */
	public int getColor() {
		return paint.getColor();
	}
}
