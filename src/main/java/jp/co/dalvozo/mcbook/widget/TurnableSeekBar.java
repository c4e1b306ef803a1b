/*
 * Mirrors a SeekBar for direction 1 so that it runs right to left: touches are flipped
 * horizontally, the left and right D-pad keys are swapped, and setProgress stores max minus the
 * given value. Direction also sets the Checkable state, which is merged into the drawable state so
 * the progress drawable can pick a look for each direction. Listener callbacks go through an inner
 * relay that reports this view as the source and passes progress unconverted.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.SeekBar;

import jp.co.dalvozo.mcbook.R;

class TurnableSeekBar extends SeekBar implements Checkable {
	
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

	private OnSeekBarChangeListener listener = null;
	private int direction = 1;
	private boolean checked = false;

	public TurnableSeekBar(Context context) {
		this(context, null, android.R.attr.seekBarStyle);
	}

	public TurnableSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public TurnableSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The relay is installed once on the superclass. setOnSeekBarChangeListener is overridden
		// to replace only the relay's target, so callers cannot detach the relay itself.
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null)
					listener.onStopTrackingTouch(TurnableSeekBar.this);
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
				if (listener != null)
					listener.onStartTrackingTouch(TurnableSeekBar.this);
			}
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null)
					listener.onProgressChanged(TurnableSeekBar.this, progress, fromUser);
			}
		});
		
		// direction is still 1 at this point, so the bar starts out checked.
		setChecked(direction == 1);
		setProgressDrawable(getContext().getResources().getDrawable(R.drawable.mor_pageselector));
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot so state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE);
		return drawableState;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MotionEvent e = event;
		// Mirrors x as width - x, so on a 300-pixel bar a touch at 50 is handled as 250. The copy
		// is recycled after use, and the caller's own event is left untouched.
		if (direction == 1)
			e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), this.getWidth() - event.getX(), event.getY(), event.getPressure(), event.getSize(), event.getMetaState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
		final boolean handled = super.onTouchEvent(e);
		if (e != event)
			e.recycle();
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int r = keyCode;
		KeyEvent e = event;
		// Swaps the two horizontal D-pad keys by building a new event with the swapped code; every
		// other key passes through unchanged.
		if (direction == 1) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				r = KeyEvent.KEYCODE_DPAD_RIGHT;
				e = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), r, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags());
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				r = KeyEvent.KEYCODE_DPAD_LEFT;
				e = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), r, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags());
				break;
			}
		}
		return super.onKeyDown(r, e);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
	/**
	 * Only updates the checked state. The stored progress is not remapped, so a value set before
	 * the change keeps its stored position.
	 */
	public final void setDirection(int direction) {
		this.direction = direction;
		if (this.direction == 1)
			setChecked(true);
		else
			setChecked(false);
	}

	@Override
	public void setProgress(int progress) {
		// For direction 1, a progress of 30 with a max of 100 is stored as 70. getProgress is not
		// overridden and returns the stored value.
		super.setProgress((direction == 1) ? getMax() - progress : progress);
	}
}
