/*
 * Shows a seek overlay with a round indicator and, optionally, a horizontal progress bar, drawn
 * behind child labels that are looked up by id. The setters store seek ratio, direction, progress
 * and colour mode, and setSeek and setProgress call updateLabels only when a stored value changes.
 * updateLabels then refreshes the texts and requests a redraw. dispatchDraw paints shadows, tracks
 * and fills from the same fields before the children draw on top. The view starts invisible, and
 * fadeIn and fadeOut switch it with a 200 ms alpha animation.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.mcbook.AudioSync;
import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.R;

class FastForwardView extends LinearLayout {

	/**
	 * These are scratch objects shared by every instance; dispatchDraw resets or overwrites each
	 * one before using it, so nothing carries over between draws.
	 */
	static private Paint strokePaint = new Paint();
	static private RectF arcRect = new RectF();
	static private Rect visibleRect = new Rect();

	private static final int progressColor = Color.argb(255, 0xff, 0xff, 0xff);
	private static final int trackColor = Color.argb(255, 128, 128, 128);

	/**
	 * The sign picks which side indicator is shown, and the size scales the arc, where 1 sweeps
	 * half a circle.
	 */
	private float seekRatio = 0;
	private boolean forward = true;
	private int position = 0;
	private int total = 0;
	private int page = 0;
	/**
	 * A value of 1 fills the bar from the right edge; any other value fills it from the left.
	 */
	private int direction = 0;
	private boolean nega = false;

	private boolean barHidden = false;

    private MCCHashiraInfo hashiraInfo = null;
    private List<AudioSync.SoundInfo> soundInfos = null;

	public FastForwardView(Context context) {
        this(context, null);
    }

    public FastForwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starting invisible lets the first fadeIn pass its visibility check and animate.
        setVisibility(View.INVISIBLE);
    }

	/**
	 * The flag only makes updateLabels skip the bar texts; dispatchDraw checks the bar layout's
	 * actual visibility instead.
	 */
	public final void setBarHidden(boolean hidden) {
		barHidden = hidden;
		View barLayout = findViewById(R.id.mor_fast_forward_bar_layout);
		if (barLayout instanceof View) {
			if(barHidden) {
				barLayout.setVisibility(View.GONE);
			} else {
				barLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void setHashiraInfo(MCCHashiraInfo hashiraInfo, List<AudioSync.SoundInfo> soundInfos) {
		this.hashiraInfo = hashiraInfo;
		this.soundInfos = soundInfos;
	}

	public final void setDirection(int direction) {
	    this.direction = direction;
	}

	public final void setNega(boolean nega) {
		this.nega = nega;
	}

	/**
	 * Each value is compared with the stored one, so repeating the same call does no view lookups
	 * and no redraw.
	 */
	public final void setSeek(float ratio, boolean forward) {
		boolean updated = false;
		if (this.seekRatio != ratio) {
			this.seekRatio = ratio;
			updated = true;
		}
		if (this.forward != forward) {
			this.forward = forward;
			updated = true;
		}
		if (updated) {
			updateLabels();
		}
	}

	public final void setProgress(int position, int total, int page) {
		boolean updated = false;
		if (this.position != position) {
			this.position = position;
			updated = true;
		}
		if (this.total != total) {
			this.total = total;
			updated = true;
		}
		if (this.page != page) {
			this.page = page;
			updated = true;
		}
		if (updated) {
			updateLabels();
		}
	}

	/**
	 * The guard stops a second call from restarting the animation while the view is already shown.
	 */
	public final void fadeIn() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200);
			this.startAnimation(anim);
		}
	}

	public final void fadeOut() {
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(200);
			this.startAnimation(anim);
		}
	}

    private void updateLabels() {

		View indicatorText = findViewById(R.id.mor_fast_forward_indicator_text);
		if (indicatorText instanceof TextView) {
			int id = forward ? R.string.mor_fast_forward : R.string.mor_fast_rewind;
			((TextView) indicatorText).setText(id);
		}

		View leftIndicator = findViewById(R.id.mor_fast_forward_left_indicator);
		if (leftIndicator instanceof View) {
			// A negative ratio shows only the left arrow, a positive ratio only the right one, and
			// zero hides both.
			if (seekRatio < 0) {
				leftIndicator.setVisibility(View.VISIBLE);
			} else {
				leftIndicator.setVisibility(View.INVISIBLE);
			}
		}

		View rightIndicator = findViewById(R.id.mor_fast_forward_right_indicator);
		if (rightIndicator instanceof View) {
			if (seekRatio > 0) {
				rightIndicator.setVisibility(View.VISIBLE);
			} else {
				rightIndicator.setVisibility(View.INVISIBLE);
			}
		}

		if (!barHidden) {

			View percent = findViewById(R.id.mor_fast_forward_percent);
			if (percent instanceof TextView) {

				// For example, 999 of 1000 gives 99.9 and uses the format string, while 1000 of
				// 1000, or 99.96, rounds to 1000 tenths and uses the dedicated maximum string.
				float value = 100f * (float) position / (float) total;
				String text;
				if (Math.round(value * 10) == 1000) {
					text = getResources().getString(R.string.mor_fast_position_percent_max);
				} else {
					text = String.format(getResources().getString(R.string.mor_fast_position_percent_format), value);
				}
				((TextView) percent).setText(text);

			}

			View pageNumber = findViewById(R.id.mor_fast_forward_page);
			if (pageNumber instanceof TextView) {

				String text = String.format(getResources().getString(R.string.mor_fast_position_page_format), page);
				((TextView) pageNumber).setText(text);

			}

			View headline = findViewById(R.id.mor_fast_forward_headline);
			if (headline instanceof TextView) {

				// The current position is passed as both ends of the range.
				String text = SheetPainter.getHashiraLabel(position, position, hashiraInfo, soundInfos);
				((TextView) headline).setText(text);

			}

		}

		// dispatchDraw reads the same fields, so the arc and the bar repaint with the new values.
		postInvalidate();

    }

    @Override
	protected void dispatchDraw(Canvas canvas) {

		final int padding = SheetPainter.applyScale(10);
		final int thickness = SheetPainter.applyScale(6);

		// This view's origin in window coordinates is kept so that child rects mapped to global
		// coordinates can be shifted back to local ones.
		getGlobalVisibleRect(visibleRect);
		int rootLeft = visibleRect.left;
		int rootTop = visibleRect.top;

		int extended;
		View indicatorLayout = findViewById(R.id.mor_fast_forward_indicator_layout);
		arcRect.set(indicatorLayout.getLeft() + padding, indicatorLayout.getTop() + padding,
				indicatorLayout.getRight() - padding, indicatorLayout.getBottom() - padding);
		SheetPainter.drawShadow(canvas, arcRect, nega);

		View indicator = findViewById(R.id.mor_fast_forward_indicator);
		visibleRect.set(indicator.getLeft(), indicator.getTop(),
				indicator.getRight(), indicator.getBottom());
		// getChildVisibleRect turns the indicator's bounds from indicatorLayout space into global
		// space, and the offset then makes them local to this canvas.
		getChildVisibleRect(indicatorLayout, visibleRect, null);
		visibleRect.offset(-rootLeft, -rootTop);

		strokePaint.reset();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(thickness);

		int cx = Math.round(visibleRect.centerX());
		int cy = Math.round(visibleRect.centerY());
		// Half the stroke width is taken off so the stroke stays inside the indicator; a 100x80
		// rect with thickness 6 gives a radius of 40 - 3 = 37.
		extended = Math.min(visibleRect.width(), visibleRect.height()) / 2 - thickness / 2;

		strokePaint.setColor(trackColor);
		canvas.drawCircle(cx, cy, extended, strokePaint);

		if (seekRatio != 0) {

			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setColor(progressColor);

			arcRect.set(cx - extended, cy - extended,
					cx + extended, cy + extended);

			// The arc starts at the top (270 degrees). A ratio of 0.5 sweeps 90 degrees clockwise,
			// and -0.5 sweeps 90 degrees anticlockwise.
			canvas.drawArc(arcRect, 270, 180 * seekRatio, false, strokePaint);

		}

		View barLayout = findViewById(R.id.mor_fast_forward_bar_layout);
		// This visibility is what setBarHidden switches between VISIBLE and GONE.
		if (barLayout.getVisibility() == View.VISIBLE) {

			arcRect.set(barLayout.getLeft() + padding, barLayout.getTop() + padding,
					barLayout.getRight() - padding, barLayout.getBottom() - padding);
			SheetPainter.drawShadow(canvas, arcRect, nega);

			View bar = findViewById(R.id.mor_fast_forward_bar);
			visibleRect.set(bar.getLeft(), bar.getTop(),
					bar.getRight(), bar.getBottom());
			getChildVisibleRect(barLayout, visibleRect, null);
			visibleRect.offset(-rootLeft, -rootTop);

			strokePaint.reset();
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setStrokeWidth(thickness);

			// The ends are inset by half the stroke so the round caps stay inside the bar's
			// bounds.
			int cx2 = visibleRect.left + thickness / 2;
			int cy2 = visibleRect.top + thickness / 2;
			extended = visibleRect.width() - thickness;

			strokePaint.setColor(trackColor);
			canvas.drawLine(cx2, cy2, cx2 + extended, cy2, strokePaint);
			
			// With extended 200 and progress 25, direction 1 fills from cx2+150 to cx2+200;
			// otherwise it fills from cx2 to cx2+50.
			float progress = 100f * (float) position / (float) total;

			strokePaint.setColor(progressColor);
			// direction 1: the bar fills from the right edge
			if(direction == 1) {
			
				canvas.drawLine(cx2 + (int) (extended * (1 - (progress / 100))), cy2, cx2 + extended, cy2, strokePaint);
				
			} else {
				
				canvas.drawLine(cx2, cy2, cx2 + (int) (extended * (progress / 100)), cy2, strokePaint);
				
			}

		}

        // Children draw after the custom shapes, so the labels appear over the shadows and the
        // tracks.
        super.dispatchDraw(canvas);

	}

}
