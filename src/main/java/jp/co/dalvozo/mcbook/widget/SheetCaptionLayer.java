/*
 * Builds the overlay of image captions and link markers for one sheet. setSheet first removes the
 * views it added for the previous sheet. It then renders a caption bitmap for each image that has
 * caption text, a positive caption height and a non-zero view mode, and places it at the caption
 * position. The bitmap is built in layers: background, back lines, character backgrounds, gaiji,
 * text pixels, front lines and rects. Afterwards a marker is placed over each image or gaiji with
 * a non-zero anchor ID. Night mode swaps the background colours and inverts the text pixels, and
 * each marker fades in and out once when it is added.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.SharedBuffer;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetLineInfo;

final class SheetCaptionLayer extends RelativeLayout {
    /**
     * Caption backgrounds are about 70% opaque, and the link backgrounds at 217 are more opaque.
     */
    private static final int captionBgLight = Color.argb(179, 255, 255, 255);
    private static final int captionBgDark  = Color.argb(179, 0, 0, 0);
    private static final int linkBgDark     = Color.argb(217, 0, 0, 0);
    private static final int linkBgLight    = Color.argb(217, 255, 255, 255);

    /**
     * Views added by the last setSheet, kept so the next call removes exactly these and leaves
     * other children in place.
     */
    private ArrayList<FrameLayout> captionLayouts = new ArrayList<FrameLayout>();
    private ArrayList<ImageView> linkViews = new ArrayList<ImageView>();
    /**
     * Computed as 40 scaled pixels on the first marker; 0 means not yet computed.
     */
    private int minLinkWidth = 0;
    private int minLinkHeight = 0;

    public SheetCaptionLayer(Context context) {
        super(context);
    }


    public final void show() {
        setVisibility(VISIBLE);
    }

    public final void hide() {
        setVisibility(INVISIBLE);
    }


    /**
     * キャプション初期化処理
     */
	public final void setSheet(SheetInfo sheetInfo, boolean nightMode) {
        // Old captions and markers are removed before building, so repeated calls do not stack
        // views. Each marker's running animation is cleared before the marker is removed.
        int count = captionLayouts.size();
        for (int i = 0; i < count; i++) {
            this.removeView(captionLayouts.get(i));
        }
        captionLayouts.clear();

        count = linkViews.size();
        for (int i = 0; i < count; i++) {
            View linkView = linkViews.get(i);
            linkView.clearAnimation();
            this.removeView(linkView);
        }
        linkViews.clear();

        count = sheetInfo.getImgCount();

        for (int i = 0; i < count; i++) {
            SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);

            if (imgInfo.getCapString() == null) continue;

            // The caption bitmap is as wide as the image and as tall as the full caption height,
            // which can exceed the visible height used for the layout below.
            int captionWidth = imgInfo.getImgRect().width();
            int captionHeight = sheetInfo.getCaptionHeight(i);

            if (captionHeight > 0 && imgInfo.getViewMode() != 0) {
                FrameLayout captionLayout = (FrameLayout)inflate(getContext(), R.layout.mor_image_caption, null);
                // ARGB_4444 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, at reduced
                // colour depth.
                Bitmap captionBitmap = Bitmap.createBitmap(captionWidth, captionHeight, Bitmap.Config.ARGB_4444);
                Canvas bufferCanvas = new Canvas(captionBitmap);

                // View mode 2 leaves the background transparent; other modes fill it.
                if (imgInfo.getViewMode() != 2) {
                    bufferCanvas.drawColor(nightMode ? captionBgDark : captionBgLight);
                }

                // Lines with draw order 1 are drawn here, under the text, and order-0 lines are
                // drawn later, over it. The negated caption position is passed as the offset so
                // that sheet coordinates line up with the bitmap's origin.
                int capLineCount = imgInfo.getCapLineCount();
                for (int j = 0; j < capLineCount; j++) {
                    SheetLineInfo caplineInfo = imgInfo.getCapLineInfo(j);
                    if (caplineInfo.getDrawOrder() == 1) {
                        SheetPainter.drawSheetLine(bufferCanvas, caplineInfo,
                                      nightMode, -imgInfo.getCapPosX(), -imgInfo.getCapPosY(), 256);
                    }
                }

                int capCharBgCount = imgInfo.getCapCharBgCount();
                for (int j = 0; j < capCharBgCount; j++) {
                    SheetPainter.drawSheetBackground(bufferCanvas, imgInfo.getCapCharBgInfo(j),
                                        nightMode, -imgInfo.getCapPosX(), -imgInfo.getCapPosY(), 256);
                }

                int capGaijiCount = imgInfo.getCapGaijiCount();
                for (int j = 0; j < capGaijiCount; j++) {
                    SheetPainter.drawGaiji(bufferCanvas, imgInfo.getCapGaijiInfo(j),
                                  captionWidth, captionHeight, nightMode,
                                  -imgInfo.getCapPosX(), -imgInfo.getCapPosY(),
                                  256);
                }

                // The shared buffer stays locked from fill to draw, so no other user can overwrite
                // it in between.
                SharedBuffer sharedBuffer = SharedBuffer.getInstance();
                synchronized (sharedBuffer) {
                    int bufferSize = captionWidth * captionHeight;
                    int[] rasterizeBuffer = sharedBuffer.getRasterizeBuffer(bufferSize);

                    // If this throws OutOfMemoryError, the text pixels are left out and the rest
                    // of the caption is still drawn.
                    boolean pixelsFetched = true;
                    try {
                        sheetInfo.getCaptionPixels(rasterizeBuffer, i);
                    }
                    catch (OutOfMemoryError e) {
                        pixelsFetched = false;
                    }

                    // Night mode draws the text pixels through SheetPainter.INVERT_MATRIX; day
                    // mode draws them unfiltered.
                    Paint paint = null;
                    if (nightMode) {
                        paint = new Paint();
                        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(SheetPainter.INVERT_MATRIX);
                        paint.setColorFilter(colorFilter);
                    }
                    if (pixelsFetched) bufferCanvas.drawBitmap(rasterizeBuffer,
                                      0, captionWidth,
                                      0, 0, captionWidth, captionHeight,
                                      true, paint);
                }

                int frontCapLineCount = imgInfo.getCapLineCount();
                for (int j = 0; j < frontCapLineCount; j++) {
                    SheetLineInfo caplineInfo = imgInfo.getCapLineInfo(j);
                    if (caplineInfo.getDrawOrder() == 0) {
                        SheetPainter.drawSheetLine(bufferCanvas, caplineInfo,
                                      nightMode, -imgInfo.getCapPosX(), -imgInfo.getCapPosY(), 256);
                    }
                }

                int capRectCount = imgInfo.getCapRectCount();
                for (int j = 0; j < capRectCount; j++) {
                    SheetPainter.drawSheetRect(bufferCanvas, imgInfo.getCapRectInfo(j),
                                  nightMode, -imgInfo.getCapPosX(), -imgInfo.getCapPosY(), 256);
                }

                // The indicator is shown when the full caption is taller than the visible height.
                // Touching it hides it, and returning false leaves the touch unconsumed.
                if (captionHeight > imgInfo.getCapHeight()) {
                    captionLayout.findViewById(R.id.mor_image_caption_indicator).setVisibility(View.VISIBLE);
                    captionLayout.findViewById(R.id.mor_image_caption_indicator).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            v.setVisibility(View.GONE);
                            return false;
                        }
                    });
                }

                ImageView captionImage = (ImageView)captionLayout.findViewById(R.id.mor_image_caption_image);
                captionImage.setImageBitmap(captionBitmap);

                // The frame is only the visible caption height, which is smaller than the bitmap
                // whenever the indicator is shown.
                LayoutParams p = new LayoutParams(captionWidth, imgInfo.getCapHeight());
                p.setMargins(imgInfo.getCapPosX(), imgInfo.getCapPosY(), 0, 0);
                this.addView(captionLayout, p);
                captionLayouts.add(captionLayout);
            }
        }

        // キャプションの描画が終わったらリンク画像を設置
        for (int i = 0; i < count; i++) {
            // count still holds the image count from above. Markers are added after every caption,
            // so they are drawn above the captions.
            SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);
            if (imgInfo.getAnchorID() != 0) {
                addLinkMarker(imgInfo.getImgRect(), nightMode);
            }
        }

        // Gaiji with anchors get markers as well, sized from their own rects.
        count = sheetInfo.getGaijiCount();
        for (int i = 0; i < count; i++) {
            SheetGaijiInfo gaijiInfo = sheetInfo.getGaijiInfo(i);
            if (gaijiInfo.getAnchorID() != 0) {
                addLinkMarker(gaijiInfo.getGaijiRect(), nightMode);
            }
        }

    }

    // リンクマーカー追加
    private void addLinkMarker(Rect rect, boolean nightMode) {
        // The minimums are computed once per layer and then reused.
        if (minLinkWidth <= 0) {
            minLinkWidth = SheetPainter.applyScale(40);
        }

        if (minLinkHeight <= 0) {
            minLinkHeight = SheetPainter.applyScale(40);
        }

        ImageView linkImageView = new ImageView(getContext());
        linkImageView.setScaleType(ImageView.ScaleType.CENTER);
        if (nightMode) {
            linkImageView.setImageResource(R.drawable.mor_img_link_b);
            linkImageView.setBackgroundColor(linkBgLight);
        }
        else {
            linkImageView.setImageResource(R.drawable.mor_img_link_w);
            linkImageView.setBackgroundColor(linkBgDark);
        }

        // The marker stays INVISIBLE, but the parent still draws a child with an animation
        // attached, so it shows only while the fade runs.
        linkImageView.setVisibility(INVISIBLE);

        int linkLeft = rect.left;
        int linkTop = rect.top;
        int linkWidth = rect.width();
        int linkHeight = rect.height();
        // A small target grows to the minimum around its centre: a 20-pixel-wide rect at left 100
        // with a minimum of 40 becomes 40 wide at left 90.
        if (linkWidth < minLinkWidth) {
            linkLeft -= (minLinkWidth - linkWidth) / 2;
            linkWidth = minLinkWidth;
        }
        if (linkHeight < minLinkHeight) {
            linkTop -= (minLinkHeight - linkHeight) / 2;
            linkHeight = minLinkHeight;
        }
        LayoutParams imageParams = new LayoutParams(linkWidth, linkHeight);
        imageParams.setMargins(linkLeft, linkTop, 0, 0);
        addView(linkImageView, imageParams);
        linkViews.add(linkImageView);

        // The marker fades in over 300 ms, then fades out for 2400 ms starting at 300 ms, so it is
        // gone after 2.7 s.
        AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        inAnimation.setDuration(300);

        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setStartOffset(300);
        outAnimation.setDuration(2400);

        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(inAnimation);
        animation.addAnimation(outAnimation);
        linkImageView.startAnimation(animation);
    }

}
