/*
 * A seek bar whose values are mirrored when direction is 1, and which shows that direction as a
 * checked drawable state so its thumb and track drawables can change with it.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.SeekBar;

import jp.co.dalvozo.mcbook.R;

class PageSelector extends SeekBar implements Checkable {
    private static final int[] checkedStateSet = {
            android.R.attr.state_checked
    };
    private int direction = 1;
    private boolean checked = false;

    public PageSelector(Context context) {
        this(context, null, android.R.attr.seekBarStyle);
    }

    public PageSelector(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public PageSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setThumb(getContext().getResources().getDrawable(R.drawable.mor_seek_thumb));
        setProgressDrawable(getContext().getResources().getDrawable(R.drawable.mor_pageselector));
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged in without overflowing the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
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
     * Direction 1 sets the checked state and any other value clears it; the stored direction also
     * decides how setProgress maps values.
     */
    public final void setDirection(int dir) {
        direction = dir;
        if (direction == 1) {
            setChecked(true);
        } else {
            setChecked(false);
        }
    }

    @Override
    public void setProgress(int progress) {
        // With direction 1 the value is mirrored: max 100 and progress 30 stores 70, and
        // getProgress then returns 70, not the value passed in.
        int rev = (direction == 1) ? (getMax() - progress) : progress;
        super.setProgress(rev);
    }
}
