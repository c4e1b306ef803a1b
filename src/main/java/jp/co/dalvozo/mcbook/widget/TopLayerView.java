/*
 * Draws the overlay that sits above the sheet: two selection-range handles, a magnifying lens that
 * shows an enlarged, highlighted copy of the content, and image-changer button bars for pages that
 * hold several images. It never consumes touches, so they reach the views beneath. Callers feed it
 * state through setters such as setSelectionInfo (content size, offset and scale), setSelectedArea
 * (handle anchors), setMagnifyingPoint and setDirection, which mostly post a redraw; dispatchDraw
 * then paints the handles and the lens before the child views. Once setSheetController registers
 * it, each page change or params update runs refresh, which reselects the page items and rebuilds
 * the changer buttons.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public class TopLayerView extends RelativeLayout implements ISheetController.OnPageChangedListener, ISheetController.OnParamsUpdatedListener {
	
	public interface OnMarkerMenuClickListener {
		void onSelectColor(int getColor);
		void onChangeColor(int getColor);
		void onDeleteMarker();
	}
	
	/**
	 * Page items chosen by refresh: singleImage for a one-page layout, and primaryImage and
	 * secondaryImage for the right and left halves of a spread. showBitmapChanger places its
	 * button bars from these three fields.
	 */
	PageItem singleImage;
	PageItem primaryImage;
	PageItem secondaryImage;
	ArrayList<PageItem> sheetImages;
	
	private ISheetController controller;
	/**
	 * Guards the copies into startRect and endRect in setSelectedArea.
	 */
	private Object lock = new Object();
	
	private SheetView.SheetDrawController drawController = null;
	
	/**
	 * A value of 1 draws the handles unrotated, puts the lens beside the point horizontally and
	 * keeps the buttons' own forward/back roles. Any other value rotates the handles 270 degrees,
	 * puts the lens above or below the point, and swaps the buttons.
	 */
	private int direction = 1;
	
	private int selectionStart = -1;
	private int selectionEnd = -1;
	private Rect[] selectionRects = null;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private SheetInfo sheetInfo = null;
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Fixed-point zoom in which 256 means 1:1. Content coordinates become view coordinates as
	 * value * scale / 256 + offset; for example, scale 512 maps x 100 to 200 plus offsetX.
	 */
	private int scale = 256;
	
	/**
	 * True while setSelectedArea holds at least one rect; the handles are drawn only when
	 * indicatorVisible is also true.
	 */
	private boolean hasSelection = false;
	private Rect startRect = new Rect();
	private Rect endRect = new Rect();
	private Bitmap rangeBitmap = null;
	private Bitmap rangeShadowBitmap = null;
	
	private boolean indicatorVisible = false;
	
	private boolean magnifying = false;
	private int magnifyX = 0;
	private int magnifyY = 0;
	private Bitmap magnifierBitmap = null;
	private Bitmap magnifierFrame = null;
	/**
	 * ARGB pixels of the lens mask, read once and then cached. The array is indexed with the
	 * frame's width and height, so the mask drawable must be the same size as the frame.
	 */
	private int[] magnifierMask = null;
	
	private View leftChanger = null;
	private View rightChanger = null;
	
	public TopLayerView(Context context) {
		this(context, null);
	}
	
	public TopLayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TopLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets every touch fall through to the views under this overlay; this
		// class takes input only through its setters.
		return false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The handle bitmaps are decoded lazily here because setSelectedArea recycles and nulls
		// them whenever the selection is cleared.
		if (hasSelection && indicatorVisible) {
			if (rangeBitmap == null)
				rangeBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mor_change_range);
			if (rangeShadowBitmap == null)
				rangeShadowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.mor_change_range_shadow);
			
			int width = rangeBitmap.getWidth();
			int height = rangeBitmap.getHeight();
			
			Matrix matrix = new Matrix();
			
			// The start handle is centred on the first rect's top-left corner when direction is 0
			// and on its top-right corner otherwise, each nudged by applyScale(1).
			Rect rect = startRect;
			if (direction == 0) {
				int x = rect.left * scale / 256 - width / 2 - SheetPainter.applyScale(1) + offsetX;
				int y = rect.top * scale / 256 - height / 2 + offsetY;
				// Rotates about the bitmap's centre before moving it, so the centring by width / 2
				// and height / 2 still holds after the turn.
				matrix.setRotate(270, width / 2, height / 2);
				matrix.postTranslate(x + SheetPainter.applyScale(4), y + SheetPainter.applyScale(4));
			}
			else {
				int x = rect.right * scale / 256 - width / 2 + offsetX;
				int y = rect.top * scale / 256 - height / 2 - SheetPainter.applyScale(1) + offsetY;
				matrix.setTranslate(x + SheetPainter.applyScale(4), y + SheetPainter.applyScale(4));
			}
			// The shadow is drawn first at an applyScale(4) offset. The same matrix is then
			// shifted back by that amount, so the handle lands on top of its shadow at the
			// computed spot.
			canvas.drawBitmap(rangeShadowBitmap, matrix, null);
			matrix.postTranslate(-SheetPainter.applyScale(4), -SheetPainter.applyScale(4));
			canvas.drawBitmap(rangeBitmap, matrix, null);
			
			// The end handle uses the last rect: its top-right corner when direction is 0 and its
			// bottom-right corner otherwise.
			rect = endRect;
			if (direction == 0) {
				int x = rect.right * scale / 256 - width / 2 + SheetPainter.applyScale(1) + offsetX;
				int y = rect.top * scale / 256 - height / 2 + offsetY;
				matrix.setRotate(270, width / 2, height / 2);
				matrix.postTranslate(x + SheetPainter.applyScale(4), y + SheetPainter.applyScale(4));
			}
			else {
				int x = rect.right * scale / 256 - width / 2 + offsetX;
				int y = rect.bottom * scale / 256 - height / 2 + SheetPainter.applyScale(1) + offsetY;
				matrix.setTranslate(x + SheetPainter.applyScale(4), y + SheetPainter.applyScale(4));
			}
			canvas.drawBitmap(rangeShadowBitmap, matrix, null);
			matrix.postTranslate(-SheetPainter.applyScale(4), -SheetPainter.applyScale(4));
			canvas.drawBitmap(rangeBitmap, matrix, null);
		}
		
		// The lens and handles are painted before super.dispatchDraw, so the changer buttons,
		// which are child views, appear above them.
		drawMagnifier(canvas);

		super.dispatchDraw(canvas);
	}
	
	public void setSheetDrawController(SheetView.SheetDrawController drawController) {
		this.drawController = drawController;
	}

	public synchronized void setDirection(int direction) {
		this.direction = direction;
		postInvalidate();
	}
	
	public void showIndicator() {
		indicatorVisible = true;
		postInvalidate();
	}
	
	public void hideIndicator() {
		indicatorVisible = false;
		postInvalidate();
	}
	
	/**
	 * The rects are deep-copied, so later changes by the caller do not move the highlight. A
	 * redraw is posted only when the start or end index changes; a new offset, scale or size alone
	 * waits for the next redraw requested elsewhere.
	 */
	public synchronized void setSelectionInfo(int start, int end, Rect[] rects, int w, int h, SheetInfo sheetInfo, int offsetX, int offsetY, int scale) {
		int prevStart = selectionStart;
		int prevEnd = selectionEnd;
		selectionStart = start;
		selectionEnd = end;
		contentWidth = w;
		contentHeight = h;
		this.sheetInfo = sheetInfo;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
		
		selectionRects = null;
		if (rects != null) {
			int nRects = rects.length;
			selectionRects = new Rect[nRects];
			for (int i = 0; i < nRects; i++) {
				selectionRects[i] = new Rect(rects[i]);
			}
		}
		
		if (selectionStart != prevStart || selectionEnd != prevEnd) {
			postInvalidate();
		}
	}
	
	public synchronized void setMagnifyingGlass(boolean magnifying) {
		this.magnifying = magnifying;
		// Turning the lens off recycles its render bitmap, and drawMagnifier creates a new one on
		// the next enabled draw. The frame and the mask stay cached.
		if (!this.magnifying && this.magnifierBitmap != null) {
			this.magnifierBitmap.recycle();
			this.magnifierBitmap = null;
		}
		postInvalidate();
	}
	public boolean getMagnifyingGlass() {
		return magnifying;
	}
	private void drawMagnifier(Canvas canvas) {
		// Needs sheetInfo, which only setSelectionInfo supplies, so the lens draws nothing until
		// that has been called at least once.
		if (magnifying && sheetInfo != null) {
			final float MAGNIFY_RATE = 1.5f;
			if (magnifierFrame == null)
				magnifierFrame = BitmapFactory.decodeResource(getResources(), R.drawable.mor_magnifying_glass);
			if (magnifierFrame != null) {
				int width = magnifierFrame.getWidth();
				int height = magnifierFrame.getHeight();
				if (magnifierBitmap == null)
					magnifierBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				if (magnifierBitmap != null) {
					Canvas cv = new Canvas(magnifierBitmap);
					int startX = magnifyX - width / 2;
					int startY = magnifyY - height / 2;
					// Computes the content offset that enlarges the lens area around the point by
					// 1.5. For a frame 200 pixels wide and magnifyX 300: startX is 200, (200 -
					// 133) / 2 is 33, and renderStartX is -(int)(1.5 * 233) = -349.
					int renderStartX = -(int) (MAGNIFY_RATE * (startX + ((width - (int) (width / MAGNIFY_RATE)) / 2)));
					int renderStartY = -(int) (MAGNIFY_RATE * (startY + ((height - (int) (height / MAGNIFY_RATE)) / 2)));
					// Clamps the offset so the enlarged content fills the lens. It is never above
					// 0 and never below -(contentWidth * 1.5 - width); for contentWidth 1000 and
					// width 200 that floor is -1300.
					if (renderStartX > 0)
						renderStartX = 0;
					else if (renderStartX < -((int) (contentWidth * MAGNIFY_RATE) - width))
						renderStartX = -((int) (contentWidth * MAGNIFY_RATE) - width);
					if (renderStartY > 0)
						renderStartY = 0;
					else if (renderStartY < -((int) (contentHeight * MAGNIFY_RATE) - height))
						renderStartY = -((int) (contentHeight * MAGNIFY_RATE) - height);
					// The background is black when the params report nega and white otherwise,
					// including when no controller is set, so pixels the draw leaves empty match
					// the page.
					if (controller != null && controller.getParams().isNega())
						cv.drawColor(0xff000000);
					else
						cv.drawColor(0xffffffff);
					if (drawController != null)
						drawController.draw(cv, sheetInfo, width, height, renderStartX, renderStartY, (int) (256 * MAGNIFY_RATE), false);
					SearchHighlightView.drawHighlight(cv, sheetInfo, width, height, selectionStart, selectionEnd, selectionRects, 0xffffff, 0xff0060ff, renderStartX, renderStartY, (int) (256 * MAGNIFY_RATE));
					if (magnifierMask == null) {
						Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.mor_magnifying_glass_mask);
						magnifierMask = new int[width * height];
						mask.getPixels(magnifierMask, 0, width, 0, 0, width, height);
					}
					// keep only the pixels inside the lens shape
					int[] dst = new int[width * height];
					magnifierBitmap.getPixels(dst, 0, width, 0, 0, width, height);
					for (int i = 0; i < dst.length; i++) {
						// Only pixels whose mask value is exactly opaque white keep their colour.
						// Every other pixel becomes fully transparent, and the frame is drawn over
						// the result afterwards.
						dst[i] = (magnifierMask[i] == 0xffffffff) ? dst[i] : 0;
					}
					magnifierBitmap.setPixels(dst, 0, width, 0, 0, width, height);
					cv.drawBitmap(magnifierFrame, 0, 0, null);
					int x;
					int y;
					int w = magnifierBitmap.getWidth();
					int h = magnifierBitmap.getHeight();
					// Places the lens from the scaled touch point. For direction 1 it is centred
					// vertically on the point, with its right edge at the point plus
					// applyScale(-40); if x would be below 0, its left edge moves to the point
					// minus applyScale(-40). For other directions it is centred horizontally, with
					// its bottom edge at the point plus applyScale(-40), flipping the same way
					// when y would be negative.
					if (direction == 1) {
						x = magnifyX * scale / 256 - w + SheetPainter.applyScale(-40) + offsetX;
						y = magnifyY * scale / 256 - h / 2 + offsetY;
						if (x < 0)
							x = magnifyX * scale / 256 - SheetPainter.applyScale(-40) + offsetX;
					}
					else {
						x = magnifyX * scale / 256 - w / 2 + offsetX;
						y = magnifyY * scale / 256 - h + SheetPainter.applyScale(-40) + offsetY;
						if (y < 0)
							y = magnifyY * scale / 256 - SheetPainter.applyScale(-40) + offsetY;
					}
					canvas.drawBitmap(magnifierBitmap, x, y, null);
				}
			}
		}
	}
	/**
	 * Takes content coordinates. They are used unscaled to pick the magnified area and are scaled
	 * and offset only when the lens is placed on screen.
	 */
	public void setMagnifyingPoint(int x, int y) {
		magnifyX = x;
		magnifyY = y;
		postInvalidate();
	}
	
	/**
	 * Only the first and last rects matter, because they anchor the start and end handles. Null or
	 * an empty array clears the selection and recycles both handle bitmaps, which dispatchDraw
	 * decodes again when a selection returns.
	 */
	public synchronized void setSelectedArea(Rect[] rects) {
		if (rects != null && rects.length != 0) {
			hasSelection = true;
			synchronized (lock) {
				startRect.set(rects[0]);
				endRect.set(rects[rects.length - 1]);
			}
			postInvalidate();
		}
		else{
			hasSelection = false;
			if (rangeBitmap != null) {
				rangeBitmap.recycle();
				rangeBitmap = null;
			}
			if (rangeShadowBitmap != null) {
				rangeShadowBitmap.recycle();
				rangeShadowBitmap = null;
			}
			postInvalidate();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void prepareBitmapChangerButton(final PageItem item, final ImageButton btnLeft, final ImageButton btnRight) {
		// An item with a single page gets no listeners, and its buttons stay as inflated. For more
		// than one page, direction 1 keeps btnLeft as the forward button, while other directions
		// swap the two roles.
		if (item.getPageCount() > 1) {
			final ImageButton leftTarget;
			leftTarget = (direction == 1) ? btnLeft : btnRight;
			
			final ImageButton rightTarget;
			rightTarget = (direction == 1) ? btnRight : btnLeft;
               
			// Forward and back each step the item's navigator, ask the controller to refresh, then
			// re-evaluate the enabled state of both buttons.
			leftTarget.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.getNavigator().stepForward();
					if (controller != null)
						controller.refresh();
					updateBitmapChangerButton(item, leftTarget, rightTarget);
				}
			});
			
			rightTarget.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					item.getNavigator().stepBack();
					if (controller != null)
						controller.refresh();
					updateBitmapChangerButton(item, leftTarget, rightTarget);
				}
			});
			
			// Visibility and enabled state are applied through post, so they run from the view's
			// message queue after this call returns.
			post(new Runnable() {
				@Override
				public void run() {
					leftTarget.setVisibility(VISIBLE);
					rightTarget.setVisibility(VISIBLE);
					updateBitmapChangerButton(item, leftTarget, rightTarget);
				}
			});
		}
	}
	public void updateBitmapChangerButton(PageItem item, ImageButton btnLeft, ImageButton btnRight) {
		if (item != null && btnLeft != null && btnRight != null) {
			// Forward stays enabled until the last page and back from the second page on; disabled
			// buttons are drawn half transparent. For 3 pages at index 2, forward is disabled at
			// alpha 128 and back is enabled.
			if (item.getPageIndex() < item.getPageCount() - 1) {
				btnLeft.setEnabled(true);
				btnLeft.setAlpha(255);
			}
			else {
				btnLeft.setEnabled(false);
				btnLeft.setAlpha(128);
			}
			if (item.getPageIndex() > 0) {
				btnRight.setEnabled(true);
				btnRight.setAlpha(255);
			}
			else {
				btnRight.setEnabled(false);
				btnRight.setAlpha(128);
			}
		}
	}
	@SuppressWarnings("deprecation")
	public void showBitmapChanger() {
		int height = getHeight();
		// A button bar moves up when an image's caption reaches into the bottom THRESHOLD band of
		// this view.
		final int THRESHOLD = SheetPainter.applyScale(60);
		int bottom;
		if (singleImage != null) {
			bottom = 0;
			SheetImgInfo imgInfo = singleImage.getImgInfo();
			if (imgInfo != null) {
				int top = imgInfo.getCapPosY();
				// When the caption's bottom lies inside the bottom band and its top is above the
				// view's bottom, the bottom margin becomes height - top, which lifts the bar to
				// the caption's top. With height 1000, THRESHOLD 60, top 900 and caption height
				// 80: 980 > 940, so the margin is 100.
				if (height - THRESHOLD < top + imgInfo.getCapHeight() && height > top)
					bottom = height - top;
			}
			
			if (leftChanger == null) {
				leftChanger =  View.inflate(getContext(), R.layout.mor_image_changer, null);
			}
			ImageButton btnLeft = (ImageButton) leftChanger.findViewById(R.id.mor_btn_imagechg_left);
			ImageButton btnRight = (ImageButton) leftChanger.findViewById(R.id.mor_btn_imagechg_right);
			prepareBitmapChangerButton(singleImage, btnLeft, btnRight);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, bottom);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// A single image gets one full-width bar aligned to the bottom.
			addView(leftChanger, params);
		}
		else {
			// In a spread, the secondary item's bar takes the left half and the primary item's bar
			// the right half, and each uses its own inflated layout.
			if (secondaryImage != null) {
				bottom = 0;
				SheetImgInfo imgInfo = secondaryImage.getImgInfo();
				if (imgInfo != null) {
					int top = imgInfo.getCapPosY();
					if (height - THRESHOLD < top + imgInfo.getCapHeight() && height > top)
						bottom = height - top;
				}
				
				if (leftChanger == null) {
					leftChanger =  View.inflate(getContext(), R.layout.mor_image_changer, null);
				}
				ImageButton btnLeft = (ImageButton) leftChanger.findViewById(R.id.mor_btn_imagechg_left);
				ImageButton btnRight = (ImageButton) leftChanger.findViewById(R.id.mor_btn_imagechg_right);
				prepareBitmapChangerButton(secondaryImage, btnLeft, btnRight);
				LayoutParams params = new LayoutParams(getWidth() / 2, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, bottom);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				addView(leftChanger, params);
			}
			
			if (primaryImage != null) {
				bottom = 0;
				SheetImgInfo imgInfo = primaryImage.getImgInfo();
				if (imgInfo != null) {
					int top = imgInfo.getCapPosY();
					if (height - THRESHOLD < top + imgInfo.getCapHeight() && height > top)
						bottom = height - top;
				}
				
				if (rightChanger == null) {
					rightChanger =  View.inflate(getContext(), R.layout.mor_image_changer, null);
				}
				ImageButton btnLeft = (ImageButton) rightChanger.findViewById(R.id.mor_btn_imagechg_left);
				ImageButton btnRight = (ImageButton) rightChanger.findViewById(R.id.mor_btn_imagechg_right);
				prepareBitmapChangerButton(primaryImage, btnLeft, btnRight);
				LayoutParams params = new LayoutParams(getWidth() / 2, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, bottom);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				addView(rightChanger, params);
			}
		}
		postInvalidate();
	}
	
	@SuppressWarnings("deprecation")
	public void releaseBitmapChanger() {
		// Removes both bars and drops the references, so the next showBitmapChanger inflates fresh
		// layouts.
		if (leftChanger != null) {
			removeView(leftChanger);
			leftChanger = null;
		}
		if (rightChanger != null) {
			removeView(rightChanger);
			rightChanger = null;
		}
	}
	
	public void setBitmapChangerVisibility(int state) {
		if (leftChanger != null)
			leftChanger.setVisibility(state);
		if (rightChanger != null)
			rightChanger.setVisibility(state);
		postInvalidate();
	}
	
	/**
	 * Registers this view on the new controller for both events; an earlier controller is not
	 * unregistered here.
	 */
	public void setSheetController(ISheetController controller) {
		this.controller = controller;
		if (this.controller != null) {
			this.controller.addOnParamsUpdatedListener(this);
			this.controller.addOnPageChangedListener(this);
		}
	}

	@Override
	public void finalize() {
	}


	public void refresh(ISheetController controller) {
		// Direction is read before showBitmapChanger runs because prepareBitmapChangerButton
		// assigns the button roles from it.
		direction = controller.getParams().getDirection();
		releaseBitmapChanger();
		singleImage = null;
		primaryImage = null;
		secondaryImage = null;
		sheetImages = controller.getSheetImages();
		// When controller.isMihiraki() is true, view positions 0, 1 and 2 fill singleImage,
		// primaryImage and secondaryImage, keeping the first match for each. Otherwise the first
		// item becomes singleImage and the loop stops.
		for (PageItem image : sheetImages) {
			if (controller.isMihiraki()) {
				switch (image.getViewPosition()) {
				case 0:
					if (singleImage == null)
						singleImage = image;
					break;
				case 1:
					if (primaryImage == null)
						primaryImage = image;
					break;
				case 2:
					if (secondaryImage == null)
						secondaryImage = image;
					break;
				}
			}
			else {
				singleImage = image;
				break;
			}
		}
		
		// A spread item takes priority over a single one, so showBitmapChanger never mixes the
		// full-width bar with half-width bars.
		if (secondaryImage != null || primaryImage != null)
			singleImage = null;

		showBitmapChanger();
	}

	// OnPageChangedListener
	@Override
	public void onPageChanged(ISheetController controller, int oldIndex,
			int newIndex, int what) {
		// Each page change rebuilds the overlay's page items and buttons from scratch.
		refresh(controller);
	}
	
	// OnParamsUpdatedListener
	@Override
	public void onParamsUpdated(ISheetController controller,
			SheetParams params) {
		refresh(controller);
	}
}
