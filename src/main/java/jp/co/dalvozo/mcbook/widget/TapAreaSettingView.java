/*
 * Settings panel for two 12-cell tap grids, one for vertical reading and one for horizontal
 * (mDirection 1 or 0); each cell holds 0 (none), 1 (next) or 2 (previous). Clicking a cell cycles
 * its value for the current direction, then updateViews redraws every cell with an arrow image,
 * arrow gravity and background. Index 3 has no cell binding, so it keeps whatever value it is
 * given. Direction buttons, reset, the help toggle and back are also routed through onClick, and
 * direction changes and back are reported to the listener. Callers load both arrays with
 * setTapArea and read them back with the getters.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

public class TapAreaSettingView extends LinearLayout implements View.OnClickListener {
	/**
	 * Callback for the panel's navigation: a direction change (1 vertical, 0 horizontal) and the
	 * back button.
	 */
	public static interface OnTapAreaSettingEventListener {

		public void onChangeDirection(int direction);
		public void onBack();
	}
	
	// tap area values: 0 = none, 1 = next, 2 = previous
	private int[] verticalTapAreas = new int[12];
	/**
	 * Both arrays are indexed 0..11, which matches layout cells 01..12. The constructor fills them
	 * with defaults through resetTapAreas(-1).
	 */
	private int[] horizontalTapAreas = new int[12];
	// 1 = vertical, 0 = horizontal
	public int mDirection = 1;
	/**
	 * May be null, in which case direction changes and back clicks are not reported.
	 */
	public OnTapAreaSettingEventListener mOnTapAreaSettingEventListener = null;
	
	public TapAreaSettingView(Context context) {
		super(context);
		// Every grid cell except cell 04 is bound to onClick. updateViews is not called here, so
		// cell images show the layout's defaults until setTapArea or setDirection runs.
		inflate(context, R.layout.mor_tap_area, this);
		findViewById(R.id.mor_tap_area_01_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_02_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_03_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_05_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_06_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_07_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_08_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_09_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_10_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_11_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_12_layout).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_help).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_help_image).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_initialize).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_vertical).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_horizontal).setOnClickListener(this);
		findViewById(R.id.mor_tap_area_back).setOnClickListener(this);
		
		resetTapAreas(-1);
	}

	public void setOnTapAreaSettingEventListener(OnTapAreaSettingEventListener listener) {
		mOnTapAreaSettingEventListener = listener;
	}

	/**
	 * Restores defaults: direction 1 resets only the vertical grid, 0 only the horizontal grid,
	 * and any other value (the constructor passes -1) resets both. The horizontal defaults swap
	 * next and previous at indexes 4..11 relative to the vertical defaults.
	 */
	private void resetTapAreas(int direction) {
		if (direction != 0) {
			verticalTapAreas[ 0] = 0;
			verticalTapAreas[ 1] = 0;
			verticalTapAreas[ 2] = 0;
			verticalTapAreas[ 3] = 0;
			verticalTapAreas[ 4] = 1;
			verticalTapAreas[ 5] = 2;
			verticalTapAreas[ 6] = 1;
			verticalTapAreas[ 7] = 2;
			verticalTapAreas[ 8] = 1;
			verticalTapAreas[ 9] = 1;
			verticalTapAreas[10] = 2;
			verticalTapAreas[11] = 2;
		}
		if (direction != 1) {
			horizontalTapAreas[ 0] = 0;
			horizontalTapAreas[ 1] = 0;
			horizontalTapAreas[ 2] = 0;
			horizontalTapAreas[ 3] = 0;
			horizontalTapAreas[ 4] = 2;
			horizontalTapAreas[ 5] = 1;
			horizontalTapAreas[ 6] = 2;
			horizontalTapAreas[ 7] = 1;
			horizontalTapAreas[ 8] = 2;
			horizontalTapAreas[ 9] = 2;
			horizontalTapAreas[10] = 1;
			horizontalTapAreas[11] = 1;
		}
	}
	
	/**
	 * If either array is null, the call is ignored. Otherwise the caller's arrays are stored by
	 * reference, so later cell clicks change those same arrays.
	 */
	public void setTapArea(int[] verticalTapArea, int[] horizontalTapArea) {
		if (verticalTapArea == null || horizontalTapArea == null) {
			return;
		}
		verticalTapAreas = verticalTapArea;
		horizontalTapAreas = horizontalTapArea;
		updateViews();
	}
	
	/**
	 * Unlike the direction buttons, this does not notify the listener.
	 */
	public void setDirection(int direction) {
		mDirection = direction;
		updateViews();
	}
	
	/**
	 * Returns the internal array itself, so it reflects every later edit.
	 */
	public int[] getVerticalTapArea() {
		return verticalTapAreas;
	}
	
	public int[] getHorizontalTapArea() {
		return horizontalTapAreas;
	}
	
	private void updateViews() {
		int[] tapAreas;
		// Highlights the active direction button and picks which grid to draw.
		if (mDirection == 1) {
			tapAreas = verticalTapAreas;
			findViewById(R.id.mor_tap_area_vertical).setBackgroundResource(R.drawable.mor_btn_roundrect_pressed);
			findViewById(R.id.mor_tap_area_horizontal).setBackgroundResource(R.drawable.mor_btn_roundrect);
			((TextView)findViewById(R.id.mor_tap_area_vertical)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.mor_tap_area_horizontal)).setTextColor(Color.BLACK);
		} else {
			tapAreas = horizontalTapAreas;
			findViewById(R.id.mor_tap_area_vertical).setBackgroundResource(R.drawable.mor_btn_roundrect);
			findViewById(R.id.mor_tap_area_horizontal).setBackgroundResource(R.drawable.mor_btn_roundrect_pressed);
			((TextView)findViewById(R.id.mor_tap_area_vertical)).setTextColor(Color.BLACK);
			((TextView)findViewById(R.id.mor_tap_area_horizontal)).setTextColor(Color.WHITE);
		}
		
		// Index 3, and any index above 11, keeps both ids at -1 (View.NO_ID); findViewById then
		// returns null, and the null check below skips that cell.
		for (int i=0; i<tapAreas.length; ++i) {
			
			int layoutId = -1;
			int imageId = -1;
			switch (i) {
				case 0: 
					layoutId = R.id.mor_tap_area_01_layout;
					imageId = R.id.mor_tap_area_01_image;
					break;
				case 1: 
					layoutId = R.id.mor_tap_area_02_layout;
					imageId = R.id.mor_tap_area_02_image;
					break;
				case 2: 
					layoutId = R.id.mor_tap_area_03_layout;
					imageId = R.id.mor_tap_area_03_image;
					break;
				case 4: 
					layoutId = R.id.mor_tap_area_05_layout;
					imageId = R.id.mor_tap_area_05_image;
					break;
				case 5: 
					layoutId = R.id.mor_tap_area_06_layout;
					imageId = R.id.mor_tap_area_06_image;
					break;
				case 6: 
					layoutId = R.id.mor_tap_area_07_layout;
					imageId = R.id.mor_tap_area_07_image;
					break;
				case 7: 
					layoutId = R.id.mor_tap_area_08_layout;
					imageId = R.id.mor_tap_area_08_image;
					break;
				case 8: 
					layoutId = R.id.mor_tap_area_09_layout;
					imageId = R.id.mor_tap_area_09_image;
					break;
				case 9: 
					layoutId = R.id.mor_tap_area_10_layout;
					imageId = R.id.mor_tap_area_10_image;
					break;
				case 10: 
					layoutId = R.id.mor_tap_area_11_layout;
					imageId = R.id.mor_tap_area_11_image;
					break;
				case 11: 
					layoutId = R.id.mor_tap_area_12_layout;
					imageId = R.id.mor_tap_area_12_image;
					break;
				default:
					break;
			}
			
			View view = findViewById(layoutId);
			ImageView image = (ImageView)findViewById(imageId);
			FrameLayout.LayoutParams params;
			if (view != null && image != null) {
				// The arrow follows the reading direction. For example, value 1 in the vertical
				// grid draws a left arrow at top-left, while value 1 in the horizontal grid draws
				// a right arrow at top-right; value 2 mirrors both. Any other value clears the
				// image and uses the "none" background.
				switch (tapAreas[i]) {
					case 1:
						if (mDirection == 1) {
							image.setImageResource(R.drawable.mor_tap_area_arrow_left_black);
							// The cast requires the image's parent in the layout to be a
							// FrameLayout.
							params = (FrameLayout.LayoutParams)image.getLayoutParams();
							params.gravity = Gravity.LEFT | Gravity.TOP;
							image.setLayoutParams(params);
						} else {
							image.setImageResource(R.drawable.mor_tap_area_arrow_right_black);
							params = (FrameLayout.LayoutParams)image.getLayoutParams();
							params.gravity = Gravity.RIGHT | Gravity.TOP;
							image.setLayoutParams(params);
						}
						view.setBackgroundResource(R.drawable.mor_tap_area_roundrect_next);
						break;
						
					case 2:
						if (mDirection == 1) {
							image.setImageResource(R.drawable.mor_tap_area_arrow_right_white);
							params = (FrameLayout.LayoutParams)image.getLayoutParams();
							params.gravity = Gravity.RIGHT | Gravity.TOP;
							image.setLayoutParams(params);
						} else {
							image.setImageResource(R.drawable.mor_tap_area_arrow_left_white);
							params = (FrameLayout.LayoutParams)image.getLayoutParams();
							params.gravity = Gravity.LEFT | Gravity.TOP;
							image.setLayoutParams(params);
						}
						view.setBackgroundResource(R.drawable.mor_tap_area_roundrect_previous);
						break;
						
					default:
						image.setImageDrawable(null);
						view.setBackgroundResource(R.drawable.mor_tap_area_roundrect_none);
						break;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, so touches on the panel do not reach the views
		// behind it.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mor_tap_area_01_layout) {
			cycleTapArea(0);
		} else if (id == R.id.mor_tap_area_02_layout) {
			cycleTapArea(1);
		} else if (id == R.id.mor_tap_area_03_layout) {
			cycleTapArea(2);
		} else if (id == R.id.mor_tap_area_05_layout) {
			cycleTapArea(4);
		} else if (id == R.id.mor_tap_area_06_layout) {
			cycleTapArea(5);
		} else if (id == R.id.mor_tap_area_07_layout) {
			cycleTapArea(6);
		} else if (id == R.id.mor_tap_area_08_layout) {
			cycleTapArea(7);
		} else if (id == R.id.mor_tap_area_09_layout) {
			cycleTapArea(8);
		} else if (id == R.id.mor_tap_area_10_layout) {
			cycleTapArea(9);
		} else if (id == R.id.mor_tap_area_11_layout) {
			cycleTapArea(10);
		} else if (id == R.id.mor_tap_area_12_layout) {
			cycleTapArea(11);
		} else if (id == R.id.mor_tap_area_help) {
			toggleHelpImage();
		} else if (id == R.id.mor_tap_area_help_image) {
			toggleHelpImage();
		} else if (id == R.id.mor_tap_area_initialize) {
			// Resets only the grid for the current direction, then redraws it.
			resetTapAreas(mDirection);
			updateViews();
		} else if (id == R.id.mor_tap_area_vertical) {
			// Switches the grid shown, then tells the listener about the new direction.
			mDirection = 1;
			updateViews();
			if (mOnTapAreaSettingEventListener != null) {
				mOnTapAreaSettingEventListener.onChangeDirection(mDirection);
			}
		} else if (id == R.id.mor_tap_area_horizontal) {
			mDirection = 0;
			updateViews();
			if (mOnTapAreaSettingEventListener != null) {
				mOnTapAreaSettingEventListener.onChangeDirection(mDirection);
			}
		} else if (id == R.id.mor_tap_area_back) {
			if (mOnTapAreaSettingEventListener != null) {
				mOnTapAreaSettingEventListener.onBack();
			}
		}
	}
	
	/**
	 * Advances the cell through 0 -> 1 -> 2 -> 0 in the grid for the current direction. Example: 2
	 * becomes 3, which is above 2, so it wraps to 0; any value above 1 also wraps to 0 after the
	 * increment.
	 */
	private void cycleTapArea(int idx) {
		if (mDirection == 1) {
			++verticalTapAreas[idx];
			if (verticalTapAreas[idx] > 2) {
				verticalTapAreas[idx] = 0;
			}
		} else {
			++horizontalTapAreas[idx];
			if (horizontalTapAreas[idx] > 2) {
				horizontalTapAreas[idx] = 0;
			}
		}
		updateViews();
	}
	
	/**
	 * Both the help button and the image itself call this, so tapping the image hides it.
	 * INVISIBLE keeps the image's layout space.
	 */
	private void toggleHelpImage() {
		View image = findViewById(R.id.mor_tap_area_help_image);
		if (image.getVisibility() == View.VISIBLE) {
			image.setVisibility(View.INVISIBLE);
		} else {
			image.setVisibility(View.VISIBLE);
		}
	}
	
}
