/*
 * Builds, entirely in code, a dimmed full-screen layer that holds a centred floating window: a
 * title bar with a scrolling title and a close button, above a content frame backed by a solid
 * mask view. Callers set the window's place and size with setMargins and setSize, which both add a
 * scaled 16-unit border on each side, and then add their views to getContentLayout(). Close
 * requests reach FloatWindowEventListener from the close button or from a press on the dim area
 * that the custom touch listener does not consume. setNega swaps every part between the light and
 * dark drawables and colours, and normalizeRectPosition clamps a rect to size and position limits
 * within a given area.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;

public class FloatWindowView extends RelativeLayout {

	/**
	 * These are static colours shared by all instances; the scrim is half-transparent black.
	 */
	private static int scrimColor = Color.argb(128, 0, 0, 0);
	private static int lightColor = Color.argb(255, 0xff, 0xff, 0xff);
	private static int negaColor = Color.argb(255, 0, 0, 0);
	private static int darkColor = Color.argb(255, 0, 0, 0);
	private static int negaTextColor = Color.argb(255, 0xff, 0xff, 0xff);

	private LinearLayout bodyLayout = null;
	private LinearLayout titleBar = null;
	private FrameLayout contentFrame = null;
	private View contentMask = null;
	private TextView titleView = null;
	private ImageButton closeButton = null;
	private FloatWindowEventListener eventListener = null;
	private OnTouchListener touchListener = null;

	public FloatWindowView(Context context) {
		super(context);

		setBackgroundColor(scrimColor);

		// Returning true consumes every touch that reaches the window body, so presses inside the
		// window never fall through to onTouchEvent below, which would close it.
		bodyLayout = new LinearLayout(context) {
			@Override
			public final boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		bodyLayout.setOrientation(LinearLayout.VERTICAL);

		// The window fills the parent until setSize and setMargins replace these values.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(bodyLayout, layoutParams);

		titleBar = new LinearLayout(context);
		titleBar.setBackgroundResource(R.drawable.mor_floatwindow);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams bodyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The negative bottom margin pulls the content frame up under the title bar, so their
		// backgrounds overlap by 24 scaled units.
		bodyLayoutParams.setMargins(0, 0, 0, SheetPainter.applyScale(-24));

		bodyLayout.addView(titleBar, bodyLayoutParams);

		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleView.setHorizontalFadingEdgeEnabled(true);
		titleView.setFadingEdgeLength(SheetPainter.applyScale(20));
		titleView.setTextColor(darkColor);
		titleView.setBackgroundColor(lightColor);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(SheetPainter.applyScale(8), SheetPainter.applyScale(4),
				SheetPainter.applyScale(8), SheetPainter.applyScale(4));

		// A width of 0 with weight 1 gives the title all the space the close button leaves.
		LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		titleViewLayoutParams.weight = 1f;
		titleBar.addView(titleView, titleViewLayoutParams);

		closeButton = new ImageButton(getContext());
		closeButton.setImageResource(R.drawable.mor_btn_close);
		closeButton.setBackgroundColor(lightColor);
		closeButton.setPadding(0, 0, 0, 0);
		// The button only tells the listener; removing the window is left to the listener.
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (eventListener != null) {
					eventListener.onClickFloatWindowClose();
				}
			}
		});
		LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleBar.addView(closeButton, closeButtonLayoutParams);

		contentFrame = new FrameLayout(context);
		contentFrame.setBackgroundResource(R.drawable.mor_floatwindow);

		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		contentLayoutParams.weight = 1f;
		bodyLayout.addView(contentFrame, contentLayoutParams);

		// The mask is added first, so content added later through getContentLayout draws over it.
		contentMask = new View(getContext());
		contentMask.setBackgroundColor(lightColor);
		contentFrame.addView(contentMask, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

	}

	public void setFloatWindowEventListener(FloatWindowEventListener listener) {
		eventListener = listener;
	}

	/**
	 * The listener is only stored, not registered with View, so it is consulted only inside
	 * onTouchEvent, after the children had their turn.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Each margin is reduced by 16 scaled units, matching the 32 that setSize adds, so the body
	 * reaches 16 units past the requested area on every side.
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		LayoutParams bodyLayoutParams = (LayoutParams) bodyLayout.getLayoutParams();
		bodyLayoutParams.setMargins(left - SheetPainter.applyScale(16),
				top - SheetPainter.applyScale(16),
				right - SheetPainter.applyScale(16),
				bottom - SheetPainter.applyScale(16));
		bodyLayout.setLayoutParams(bodyLayoutParams);
	}

	/**
	 * A width of 300 becomes a body width of 300 plus 32 scaled units.
	 */
	public void setSize(int width, int height) {
		LayoutParams bodyLayoutParams = (LayoutParams) bodyLayout.getLayoutParams();
		bodyLayoutParams.width = SheetPainter.applyScale(32) + width;
		bodyLayoutParams.height = SheetPainter.applyScale(32) + height;
		bodyLayout.setLayoutParams(bodyLayoutParams);
	}

	public void setTitle(String title) {
		if (titleView == null) return;
		titleView.setText(title);
	}

	public void setNega(boolean nega) {
		if (titleBar != null) {
			if (nega) {
				titleBar.setBackgroundResource(R.drawable.mor_floatwindow_nega);
			} else {
				titleBar.setBackgroundResource(R.drawable.mor_floatwindow);
			}
		}
		if (contentFrame != null) {
			if (nega) {
				contentFrame.setBackgroundResource(R.drawable.mor_floatwindow_nega);
			} else {
				contentFrame.setBackgroundResource(R.drawable.mor_floatwindow);
			}
		}
		if (titleView != null) {
			if (nega) {
				titleView.setBackgroundColor(negaColor);
				titleView.setTextColor(negaTextColor);
			} else {
				titleView.setBackgroundColor(lightColor);
				titleView.setTextColor(darkColor);
			}
		}
		if (closeButton != null) {
			if (nega) {
				closeButton.setBackgroundColor(negaColor);
			} else {
				closeButton.setBackgroundColor(lightColor);
			}
		}
		if (contentMask != null) {
			if (nega) {
				contentMask.setBackgroundColor(negaColor);
			} else {
				contentMask.setBackgroundColor(lightColor);
			}
		}
	}

	public FrameLayout getContentLayout() {
		return contentFrame;
	}

	/**
	 * The size is clamped first, then the position is clamped to 15 to 85 percent of the area, and
	 * then right and bottom are rebuilt. The maximum check runs after the minimum one, so on a
	 * small area the 70 percent limit wins over 160 scaled units.
	 */
	public void normalizeRectPosition(Rect rect, int maxWidth, int maxHeight) {

		int width = rect.width();
		int height = rect.height();

		//最小サイズを保証する
		if (width < SheetPainter.applyScale(160)) width = SheetPainter.applyScale(160);

		//最大サイズを保証する
		if (width > (maxWidth * 70 / 100)) width = (maxWidth * 70 / 100);

		//最小サイズを保証する
		if (height < SheetPainter.applyScale(160)) height = SheetPainter.applyScale(160);

		//最大サイズを保証する
		if (height > (maxHeight * 70 / 100)) height = (maxHeight * 70 / 100);

		//左上からの座標は中心から指定されているので、左か上にはみ出していた場合、ずらす分を足したり引いたりする
		rect.left -= (width - rect.width()) / 2;


		// The centre stays put while resizing; for a rect 400..1200 with maxWidth 1000, the width
		// clamps from 800 to 700 and left moves to 450, and then the 85 percent bound moves it to
		// 150, giving 150..850.
		rect.top -= (height - rect.height()) / 2;



		//左上からの座標を保証する
		if (rect.left < (maxWidth * 15 / 100)) rect.left = maxWidth * 15 / 100;
		// The top is kept at or below 15 percent of maxHeight.
		if (rect.top < (maxHeight * 15 / 100)) rect.top = maxHeight * 15 / 100;
		//左上からの座標は中心から指定されているので、右下にはみ出さないように保証する
		if (rect.left > (maxWidth * 85 / 100) - width) rect.left = (maxWidth * 85 / 100) - width;
		// This bound runs last, so it wins in a conflict; a size of at most 70 percent always fits
		// between 15 and 85 percent.
		if (rect.top > (maxHeight * 85 / 100) - height) rect.top = (maxHeight * 85 / 100) - height;


		//位置情報の保証が済んだので、サイズを元に座標を再構成
		rect.right = rect.left + width;
		// Right and bottom come from the clamped size and the clamped left and top edges.
		rect.bottom = rect.top + height;
	}

	/**
	 * Only touches outside the window body get here. The custom listener goes first, a press that
	 * is not consumed asks for close, and returning true keeps the rest of the gesture in this
	 * view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (touchListener != null) {
			if (touchListener.onTouch(this, event)) {
				return true;
			}
		}

		//どこかがタッチされたら閉じる
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (eventListener != null) {
				eventListener.onClickFloatWindowClose();
			}
		}
		return true;

	}

	/**
	 * This is the callback for close requests from the close button and from presses on the dim
	 * area.
	 */
	public interface FloatWindowEventListener {
		public void onClickFloatWindowClose();
	}

}
