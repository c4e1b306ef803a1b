/*
 * An image view that keeps a checked flag, adds state_checked to its drawable state while checked
 * so selector drawables can switch images, and reports each change to an optional listener.
 * Changes made through setChecked or toggle are reported with fromTouch false, and a touch
 * released inside the view is reported with true.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

/*
 * class: CheckedImageView
 * This view handles Checked state of an image.
 * 
 */

class CheckedImageView extends ImageView implements Checkable {
	/**
	 * Merged into the drawable state while checked.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked = false;
	// OnCheckedChangeListener
	OnCheckedChangeListener checkedChangeListener = null;
	
	/**
	 * Constructor
	 */
	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * @see Checkable.isChecked()
	 */
	public boolean isChecked() {
		return checked;
	}

	/*
	 * @see Checkable.setChecked()
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Called even when the value does not change, so calling setChecked(true) twice reports
		// twice.
		if (checkedChangeListener != null) {
			checkedChangeListener.onCheckedChanged(false, this, this.checked);
		}
		refreshDrawableState();
	}

	/*
	 * @see Checkable.toggle()
	 */
	public void toggle() {
		setChecked(!checked);
	}

	/*
	 * @see View.onCreateDrawableState()
	 */
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	/*
	 * @see View.onTouchEvent()
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// The bounds are strict, so a release at x or y of 0, or outside the view after
			// dragging off, leaves the state unchanged.
			if (x > 0 && y > 0 && x < getWidth() && y < getHeight()) {
				// The field is flipped directly rather than through setChecked, so the listener
				// hears once, with fromTouch true.
				checked = !checked;
				refreshDrawableState();
				if (checkedChangeListener != null) {
					checkedChangeListener.onCheckedChanged(true, this, checked);
				}
			}
			break;
		}
	
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * OnCheckedChangeListener interface
	 */
	public interface OnCheckedChangeListener {
		public boolean onCheckedChanged(boolean fromTouch, View v, boolean isChecked);
	}
	
	/**
	 * setOnCheckedChangeListener
	 * @param listener OnCheckedChangeListener
	 */
	public final void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		// Making the view clickable lets ImageView accept ACTION_DOWN, which is what lets the
		// later ACTION_UP reach this view.
		setClickable(true);
		checkedChangeListener = listener;
	}
}
