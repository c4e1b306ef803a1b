/*
 * Holds one page entry, backed either by a SheetImgInfo or by raw image bytes with a name and
 * caption, and tracks which of its frames is current. In group mode 3 the entry has
 * getTransitionNum() frames and getImageData() returns the frame at pageIndex; every other entry
 * has exactly one frame. The navigator moves pageIndex forward and back, wrapping only when
 * looping is true. getPageRect and getDrawRect turn the image's fit mode, spread position and a
 * given layout size into placement rectangles.
 */
package jp.co.dalvozo.mcbook.widget;

import android.graphics.Rect;

import jp.co.dalvozo.mecl.SheetImgInfo;

/**
 * ページ管理オブジェクト
 */
final class PageItem {
    /**
     * Null for entries built from raw bytes. Most getters check for this, but getPageRect reads it
     * directly and so needs an imgInfo-backed entry.
     */
    private SheetImgInfo imgInfo;
    private byte[] imageData;
    private String caption;
    private String name;
    private boolean looping;

    /**
     * Upper bound for pageIndex: 1 for single images, or the transition count in group mode 3.
     */
    private int pageCount = 0;
    private int pageIndex = 0;
    /**
     * Both steps keep pageIndex within 0 to pageCount-1. With pageCount 3, stepping forward from 2
     * stays at 2 unless looping is set, in which case it goes to 0. Stepping back from 0 goes to 2
     * only when looping is set.
     */
    private PageStepper navigator = new PageStepper() {
        @Override
        public void stepForward() {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            else if (looping) {
                pageIndex = 0;
            }
        }

        @Override
        public void stepBack() {
            if (pageIndex > 0) {
                pageIndex--;
            }
            else if (looping) {
                pageIndex = pageCount - 1;
            }
        }
    };

    /**
     * imgInfo must be non-null here, because its group mode is read at once.
     */
    public PageItem(SheetImgInfo imgInfo) {
        this.imgInfo = imgInfo;
        // 部分アニメーション, or 非アニメーション
        if (this.imgInfo.getGroupMode() == 3) {
            this.pageCount = this.imgInfo.getTransitionNum();
        }
        else {
            this.pageCount = 1;
        }
    }

    /**
     * Raw-byte entry. With no SheetImgInfo, the image rect falls back to null, the view position
     * to 0, and the caption comes from the argument.
     */
    public PageItem(byte[] imageData, String name, String caption) {
        this.imgInfo = null;
        this.imageData = imageData;
        this.name = name;
        this.caption = caption;
        this.pageCount = 1;
    }


    public final SheetImgInfo getImgInfo() {
        return imgInfo;
    }

    /**
     * Uses the current pageIndex. For entries that are not in group mode 3 the index is ignored
     * and the single image is returned. Returns null when neither source exists.
     */
    public final byte[] getImageData() {
        byte[] imageData = null;

        if (imgInfo != null) {
            // 部分アニメーション, or 非アニメーション
            if (this.imgInfo.getGroupMode() == 3) {
                imageData = imgInfo.getTransitionImgFile(pageIndex);
            }
            else {
                imageData = imgInfo.getImgFile();
            }
        }
        else if (this.imageData != null) {
            imageData = this.imageData;
        }

        return imageData;
    }

    /**
     * Unlike the no-argument form, any index other than 0 returns null for single-image entries,
     * so callers can probe frames without moving pageIndex.
     */
    public final byte[] getImageData(int pageIndex) {
        byte[] imageData = null;

        if (imgInfo != null) {
            // 部分アニメーション, or 非アニメーション
            if (this.imgInfo.getGroupMode() == 3) {
                imageData = imgInfo.getTransitionImgFile(pageIndex);
            }
            else if (pageIndex == 0) {
                imageData = imgInfo.getImgFile();
            }
        }
        else if (this.imageData != null && pageIndex == 0) {
            imageData = this.imageData;
        }

        return imageData;
    }


    // 画像のRect取得
    public final Rect getImageRect() {
        return imgInfo == null ? null : imgInfo.getImgRect();
    }

    /**
     * ページのRect取得
     * 配置・拡縮を反映したもの
     */
    public final Rect getPageRect(int pageWidth, int pageHeight, boolean openSpread) {
        // Fit modes 1 to 3 fill the page, or half of it in a spread, where view position 1 takes
        // the right half: a 1000x700 page in a spread gives 500,0,1000,700. Other modes use the
        // image's own rect.
        Rect pageRect;

        switch (imgInfo.getFitMode()) {
        case 1:
        case 2:
        case 3:
            if (openSpread == false) {
                pageRect = new Rect(0, 0, pageWidth, pageHeight);
            }
            else {
                pageRect = new Rect(0, 0, pageWidth / 2, pageHeight);
                if (imgInfo.getViewPosition() == 1) {
                    pageRect.offset(pageWidth / 2, 0);
                }
            }
            break;

        default:
            pageRect = imgInfo.getImgRect();
            break;
        }

        return pageRect;
    }


    // 画像の見開き配置取得
    public final int getViewPosition() {
        return imgInfo != null ? imgInfo.getViewPosition() : 0;
    }

    /**
     * 画像の表示Rect取得
     * 拡大・縮小・配置を考慮したもの
     */
    public final Rect getDrawRect(int pageWidth, int pageHeight,
                                  boolean openSpread,
                                  int layoutWidth, int layoutHeight) {
        Rect drawRect;
        // These defaults apply when there is no imgInfo: fit mode 2, fitLarge 1 and no spread
        // position, with the whole page as the target box.
        int fitMode = 2;
        int fitLarge = 1;
        int viewPosition = 0;

        drawRect = new Rect(0, 0, pageWidth, pageHeight);
        if (imgInfo != null) {
            fitMode = imgInfo.getFitMode();
            fitLarge = imgInfo.getFitLarge();
            viewPosition = imgInfo.getViewPosition();

            drawRect.set(imgInfo.getImgRect());
        }

        // 見開き配置が無い場合は見開きとして扱わない
        if (viewPosition == 0) {
            openSpread = false;
        }

        if (openSpread) {
            pageWidth /= 2;
        }

        int spreadOffset = 0;
        // For modes 1 to 3 the target box becomes the page, or half of it. The right-hand half of
        // a spread is reached through spreadOffset, not by moving drawRect.
        switch (fitMode) {
        case 1:
        case 2:
        case 3:
            drawRect.set(0, 0, pageWidth, pageHeight);
            if (openSpread && viewPosition == 1) {
                spreadOffset = pageWidth;
            }
            break;

        default:
            break;
        }

        int fit = 0;

        // The scales compare the layout size with the target box. Both operands are float, so a
        // zero-size box gives infinity instead of throwing.
        float widthScale = (float)layoutWidth / drawRect.width();
        float heightScale = (float)layoutHeight / drawRect.height();

        // fit chooses the sizing: 1 keeps the layout size, 2 matches the box width, 3 matches the
        // box height, and 0 centres the layout unscaled. For a 400x300 box and an 800x300 layout,
        // widthScale is 2 and heightScale is 1. Mode 2 then gives 400x150 at offsetY 75, while
        // mode 3 gives 800x300 at offsetX -200. With fitLarge 0, a layout that is smaller falls
        // back to fit 0: in both axes for modes 2, 5 and 7, or in either axis for modes 3 and 6.
        switch (fitMode) {
        case 0:
        case 1:
        case 4:
            fit = 1;
            break;

        case 2:
        case 5:
        case 7:
            if (widthScale >= heightScale) {
                fit = 2;
            }
            else {
                fit = 3;
            }
            if (fitLarge == 0
                    && layoutWidth < drawRect.width()
                    && layoutHeight < drawRect.height()) {
                fit = 0;
            }
            break;

        case 3:
        case 6:
            if (widthScale < heightScale) {
                fit = 2;
            }
            else {
                fit = 3;
            }
            if (fitLarge == 0
                    && (layoutWidth < drawRect.width() || layoutHeight < drawRect.height())) {
                fit = 0;
            }
            break;

        default:
            fit = 0;
            break;
        }

        int offsetX;
        int offsetY;
        // For fit 1, fitLarge 1 or fit mode 0 makes the result equal the box itself. Otherwise
        // each axis keeps a smaller layout size and centres it, or is clamped to the box size.
        switch (fit) {
        case 1:
            if (fitLarge == 1 || fitMode == 0) {
                layoutWidth = drawRect.width();
                layoutHeight = drawRect.height();

                offsetX = 0;
                offsetY = 0;
            }
            else {
                if (layoutWidth < drawRect.width()) {
                    offsetX = (drawRect.width() - layoutWidth) / 2;
                }
                else {
                    offsetX = 0;
                    layoutWidth = drawRect.width();
                }

                if (layoutHeight < drawRect.height()) {
                    offsetY = (drawRect.height() - layoutHeight) / 2;
                }
                else {
                    offsetY = 0;
                    layoutHeight = drawRect.height();
                }
            }
            break;

        case 2:
            layoutWidth = drawRect.width();
            layoutHeight = (int)(layoutHeight / widthScale);

            offsetX = 0;
            offsetY = (drawRect.height() - layoutHeight) / 2;
            break;

        case 3:
            layoutWidth = (int)(layoutWidth / heightScale);
            layoutHeight = drawRect.height();

            offsetX = (drawRect.width() - layoutWidth) / 2;
            offsetY = 0;
            break;

        default: // case 0:
            offsetX = (drawRect.width() - layoutWidth) / 2;
            offsetY = (drawRect.height() - layoutHeight) / 2;
            break;
        }

        // The final rect has the computed size and is moved by the centring offset, the box origin
        // and, for a right-hand spread page, half the page width.
        Rect layoutRect = new Rect(0, 0, layoutWidth, layoutHeight);
        layoutRect.offset(spreadOffset + (offsetX + drawRect.left), offsetY + drawRect.top);

        return layoutRect;
    }

    // 現在のページ番号取得
    public final int getPageIndex() {
        return pageIndex;
    }
    // ページ数取得
    public final int getPageCount() {
        return pageCount;
    }
    // キャプション取得
    public final String getCaption() {
        // Entries with imgInfo take their caption from it and ignore the stored caption field.
        return imgInfo != null ? imgInfo.getCapString() : caption;
    }
    // 名前取得
    public final String getName() {
        return name;
    }
    // ページ送り取得
    public final PageStepper getNavigator() {
        return navigator;
    }

}
