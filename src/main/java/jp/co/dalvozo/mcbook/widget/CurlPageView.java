/*
 * Draws one frame of a page-curl animation as an Android View, taking all of its geometry from a
 * CurlPageFlip: the front and back corner quads, the flip origin, the back-shadow gradient line
 * and whether a two-page spread with a fixed spine is shown. onDraw builds a polygon that enlarges
 * the front quad outward by one shadowScale-th of its edges, clips to it and paints a shadow
 * bitmap sized from the back quad's bounding box. It then narrows the clip to the front quad,
 * paints the page bitmap through drawPageContent and buildTransform, and ends with a gradient over
 * bounds. The polygon helpers also write the shadowPosition field, so they must run before the
 * shadow bitmap is placed in the same onDraw call. Every switch on the flip origin goes through
 * originSwitchTable, which maps enum constants to shared case numbers.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import jp.co.dalvozo.mcbook.R;

/**
 * Package-private and final; all drawing happens in onDraw, which reads pageFlip anew on each
 * frame, so the view shows whatever state that object holds when a draw is requested.
 */
final class CurlPageView extends View {
    /**
     * Cache for originSwitchTable: null until the first call builds it, then shared by every
     * instance because it is static.
     */
    private static int[] originTable;
    /**
     * Two-page colours used when lightShadow is off and an overlay bitmap is set: white at alpha
     * 64 at the start of the backShadow line, black at alpha 64 through the middle stops, fully
     * transparent at the end.
     */
    private static final int[] gradientColors1;
    /**
     * Stop positions shared by every gradient drawn here: the colour changes across the first 20%
     * of the line from backShadow.from to backShadow.to, then fades slowly to the last colour
     * at the far end.
     */
    private static final float[] gradientLocations;
    /**
     * Two-page colours used when lightShadow is off and overlayBitmap is null: light greys at
     * alpha 220, ending in white at alpha 208, so the painted area stays mostly opaque.
     */
    private static final int[] whiteGradientColors2;
    /**
     * Two-page colours used whenever lightShadow is on, whether or not an overlay is set:
     * near-black and dark grey at alpha 220, ending in black at alpha 208.
     */
    private static final int[] whiteGradientColors3;
    /**
     * Scratch colour array for the single-page gradient; onDraw overwrites all four entries on
     * every single-page draw, so its contents between draws carry no meaning.
     */
    private int[] gradientColors4 = new int[4];
    /**
     * Default Paint for the page bitmap; the overlay instead gets a fresh Paint with alpha 190
     * each time it is drawn.
     */
    private Paint bitmapPaint = new Paint();
    /**
     * The view's own copy of the constructor's rectangle. It is the area filled by the closing
     * gradient, and on single pages its width sets the horizontal source offset into pageBitmap.
     */
    public RectF bounds;
    /**
     * Dark shadow image, decoded from resources on the first draw that needs it and then reused by
     * this instance.
     */
    private Bitmap shadowBitmap = null;
    /**
     * Light shadow image, decoded lazily in the same way on the first draw with lightShadow on.
     */
    private Bitmap whiteShadowBitmap = null;
    /**
     * Picks the light shadow image and the light gradient colours; it can change between draws
     * through setLightShadow.
     */
    private boolean lightShadow;
    /**
     * Source image of the page; page drawing is skipped when it is null, and drawPageContent locks
     * on this object while reading it.
     */
    private Bitmap pageBitmap;
    /**
     * Supplies every coordinate used for drawing; this class only reads its fields and never
     * writes them.
     */
    private CurlPageFlip pageFlip;
    /**
     * Canvas point where the scaled and rotated shadow bitmap's origin is placed. The polygon
     * computations assign it as a side effect; branches that don't assign it leave the value from
     * an earlier frame, which starts at (0, 0).
     */
    private PointF shadowPosition;
    /**
     * Divisor for every outward push of the shadow polygon and for the shadow bitmap margin; with
     * 11, a 220 px edge moves a corner 20 px outward.
     */
    private int shadowScale;
    private Bitmap overlayBitmap = null;

    static {
        // Each colour array has four entries to match the four stops in gradientLocations;
        // LinearGradient rejects arrays of unequal length, so both must change together.
        gradientColors1 = new int[] {
            Color.argb(64, 255, 255, 255),
            Color.argb(64, 0, 0, 0),
            Color.argb(64, 0, 0, 0),
            Color.argb(0, 0, 0, 0)
        };
        whiteGradientColors2 = new int[] {
            Color.argb(220, 255, 255, 255),
            Color.argb(220, 192, 192, 192),
            Color.argb(220, 192, 192, 192),
            Color.argb(208, 255, 255, 255)
        };
        whiteGradientColors3 = new int[] {
            Color.argb(220, 0, 0, 0),
            Color.argb(220, 64, 64, 64),
            Color.argb(220, 64, 64, 64),
            Color.argb(208, 0, 0, 0)
        };
        gradientLocations = new float[] {
            0.0f,
            0.1f,
            0.2f,
            1.0f
        };
    }

    // Maps each flip origin to a fixed case number: 1 nowhere, 2 left, 3 left top, 4 left bottom,
    // 5 right, 6 right top, 7 right bottom.
    private static int[] originSwitchTable() {
        // Returns the cached table when an earlier call already built it.
        int[] table = CurlPageView.originTable;
        if (table != null) {
            return table;
        }

        // Sized by the number of enum constants so every ordinal indexes in range; slots that are
        // never assigned stay 0, which no switch here handles, so those origins take each switch's
        // default branch.
        final int[] newTable = new int[CurlPageFlip.PageFlipOrigin.values().length];
        try {
            // Each assignment sits in its own try, so a constant absent from PageFlipOrigin at run
            // time only leaves its slot at 0 instead of aborting the whole table.
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromLeft.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromLeftBottom.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromLeftTop.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromNowhere.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromRight.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            newTable[CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        // Stores the finished table in the static cache and returns it in one expression.
        return CurlPageView.originTable = newTable;
    }

    /**
     * Keeps references to pageFlip, pageBitmap and overlayBitmap, so later changes to those
     * objects appear on the next draw; only bounds is copied into a new RectF.
     */
    public CurlPageView(final Context context, final RectF bounds, final CurlPageFlip pageFlip, final Bitmap pageBitmap, final boolean lightShadow, final Bitmap overlayBitmap) {
        super(context);
        this.lightShadow = lightShadow;
        this.bounds = new RectF(bounds);
        // Set to 11 here; no code in this class changes it afterwards.
        this.shadowScale = 11;
        this.pageFlip = pageFlip;
        this.shadowPosition = new PointF();
        this.pageBitmap = pageBitmap;
        this.overlayBitmap = overlayBitmap;
    }

    /**
     * Switches both the two-page gradient colours and whether an overlay is painted; nothing here
     * calls invalidate, so the change appears at the next draw.
     */
    public final void setOverlayBitmap(final Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    /**
     * Takes effect at the next draw, which then picks the matching shadow image and gradient
     * colours.
     */
    public final void setLightShadow(final boolean lightShadow) {
        this.lightShadow = lightShadow;
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        PointF[] polygon = null;
        // Chooses how the shadow polygon is built: single pages use computeFlipPolygon, a right
        // fixed spine uses computeRightSpinePolygon, a left fixed spine is computed inline below,
        // and any other spine value leaves polygon null so the first clip is skipped.
        if (!this.pageFlip.twoPage) {
            polygon = computeFlipPolygon(this.shadowScale);
        } else if (this.pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
            polygon = computeRightSpinePolygon(this.shadowScale);
        } else if (this.pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
            // Left-spine case. q1..q4 are the front quad corners, and outer1..outer4 start as
            // copies of them, so any origin the switch does not handle yields a polygon equal to
            // the front quad.
            float scale = this.shadowScale;
            PointF q1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
            PointF q2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
            PointF q3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
            PointF q4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
            PointF outer1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
            PointF outer2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
            PointF outer3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
            PointF outer4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
            // Remain null for four-point polygons; the six-point shapes set both together.
            PointF outer5 = null;
            PointF outer6 = null;
            // Fourth corner of a parallelogram spanned by q1 and two of its neighbours; q1, and in
            // some shapes q4, are pushed away from it by 1/scale of that diagonal.
            PointF opposite = new PointF();
            // Case numbers come from originSwitchTable; origins 1, 3 and 4 fall to default in this
            // switch.
            switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
                case 2: {
                    // From the left with q1 above q2 in screen coordinates, where a smaller y is
                    // higher.
                    if (q1.y < q2.y) {
                        if (q1.x == q4.x) {
                            // Worked example: q1 (0,0), q2 (110,10), q3 (0,220) give opposite
                            // (110,230), so outer1 = (−10, about −20.9); the shadow anchors at
                            // outer3 = q3 + (q3 − q2)/11 = (−10, about 239.1).
                            opposite.x = q2.x + (q3.x - q1.x);
                            opposite.y = q2.y + (q3.y - q1.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q3.x) / scale;
                            outer2.y = q2.y + (q2.y - q3.y) / scale;
                            outer3.x = q3.x + (q3.x - q2.x) / scale;
                            outer3.y = q3.y + (q3.y - q2.y) / scale;
                            outer4.x = q4.x + (q4.x - opposite.x) / scale;
                            outer4.y = q4.y + (q4.y - opposite.y) / scale;
                            shadowPosition = new PointF(outer3.x, outer3.y);
                            break;
                        }
                        // Slanted q1–q4 edge with q4 above q1: a six-point polygon keeps q2 and q3
                        // in place and surrounds them with four pushed corners.
                        if (q1.y > q4.y) {
                            opposite.x = q2.x + (q4.x - q1.x);
                            opposite.y = q2.y - (q1.y - q4.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q4.x) / scale;
                            outer2.y = q2.y + (q2.y - q4.y) / scale;
                            // outer3 and outer4 are the unmoved q2 and q3; outer5 pushes q3 away
                            // from q1 and outer6 pushes q4 away from q2, each by one scale-th of
                            // that diagonal.
                            outer3.x = q2.x;
                            outer3.y = q2.y;
                            outer4.x = q3.x;
                            outer4.y = q3.y;
                            outer5 = new PointF();
                            outer5.x = q3.x + (q3.x - q1.x) / scale;
                            outer5.y = q3.y + (q3.y - q1.y) / scale;
                            outer6 = new PointF();
                            outer6.x = q4.x + (q4.x - q2.x) / scale;
                            outer6.y = q4.y + (q4.y - q2.y) / scale;
                            shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                            shadowPosition = new PointF(outer6.x, outer6.y);
                        }
                        // If neither inner test matched, the outers stay equal to the front
                        // corners and shadowPosition keeps its earlier value.
                        break;
                    }
                    // q1 not above q2: when q1 shares x with q4 and y with q2, only outer1 and
                    // outer4 move, along the diagonals from q3 and from q2, while q2 and q3 stay
                    // put and the shadow anchors at pushed q4.
                    if (q1.x == q4.x && q1.y == q2.y) {
                        outer1.x = q1.x + (q1.x - q3.x) / scale;
                        outer1.y = q1.y + (q1.y - q3.y) / scale;
                        outer2.x = q2.x;
                        outer2.y = q2.y;
                        outer3.x = q3.x;
                        outer3.y = q3.y;
                        outer4.x = q4.x + (q4.x - q2.x) / scale;
                        outer4.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(outer4.x, outer4.y);
                        break;
                    }
                    // Remaining left shape: the same parallelogram completion q2 + (q3 − q1),
                    // written with a subtraction for y; all four corners move outward and the
                    // shadow anchors at pushed q1.
                    opposite.x = q2.x + (q3.x - q1.x);
                    opposite.y = q2.y - (q1.y - q3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer1.x, outer1.y);
                    break;
                }
                // From the right. The first block covers q2 left of q3 with q3 above q1.
                case 5: {
                    if (q2.x < q3.x && q3.y < q1.y) {
                        // A slanted q1–q4 edge gives the six-point shape anchored at outer6;
                        // otherwise the x order of q1 and q2 picks whether the four-point shape's
                        // shadow sits at pushed q1 or pushed q3.
                        if (q4.x != q1.x) {
                            opposite.x = q4.x + (q2.x - q1.x);
                            opposite.y = q4.y + (q2.y - q1.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q4.x) / scale;
                            outer2.y = q2.y + (q2.y - q4.y) / scale;
                            outer3.x = q2.x;
                            outer3.y = q2.y;
                            outer4.x = q3.x;
                            outer4.y = q3.y;
                            outer5 = new PointF();
                            outer5.x = q3.x + (q3.x - q1.x) / scale;
                            outer5.y = q3.y + (q3.y - q1.y) / scale;
                            outer6 = new PointF();
                            outer6.x = q4.x + (q4.x - q2.x) / scale;
                            outer6.y = q4.y + (q4.y - q2.y) / scale;
                            shadowPosition = new PointF(outer6.x, outer6.y);
                            break;
                        }
                        if (q1.x > q2.x) {
                            opposite.x = q2.x + (q3.x - q1.x);
                            opposite.y = q2.y - (q1.y - q3.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q3.x) / scale;
                            outer2.y = q2.y + (q2.y - q3.y) / scale;
                            outer3.x = q3.x + (q3.x - q2.x) / scale;
                            outer3.y = q3.y + (q3.y - q2.y) / scale;
                            outer4.x = q4.x + (q4.x - opposite.x) / scale;
                            outer4.y = q4.y + (q4.y - opposite.y) / scale;
                            shadowPosition = new PointF(outer1.x, outer1.y);
                            break;
                        }
                        opposite.x = q3.x + (q2.x - q1.x);
                        opposite.y = q3.y + (q2.y - q1.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer3.x, outer3.y);
                        break;
                    }
                    // q1 shares x with q4 and q3 shares y with q4. If q1 and q4 also coincide, the
                    // four points surround a parallelogram completion; otherwise every corner
                    // moves along its own diagonal.
                    if (q1.x == q4.x && q3.y == q4.y) {
                        if (q1.x == q4.x && q1.y == q4.y) {
                            opposite.x = q2.x + (q3.x - q1.x);
                            opposite.y = q2.y + (q3.y - q1.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q3.x) / scale;
                            outer2.y = q2.y + (q2.y - q3.y) / scale;
                            outer3.x = q3.x + (q3.x - q2.x) / scale;
                            outer3.y = q3.y + (q3.y - q2.y) / scale;
                            outer4.x = q4.x + (q4.x - opposite.x) / scale;
                            outer4.y = q4.y + (q4.y - opposite.y) / scale;
                            shadowPosition = new PointF(outer1.x, outer1.y);
                            break;
                        }
                        // Worked example: q1 (0,0) and q3 (110,220) give outer1 = (0 − 10, 0 − 20)
                        // = (−10, −20).
                        outer1.x = q1.x + (q1.x - q3.x) / scale;
                        outer1.y = q1.y + (q1.y - q3.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q3.x + (q3.x - q1.x) / scale;
                        outer3.y = q3.y + (q3.y - q1.y) / scale;
                        outer4.x = q4.x + (q4.x - q2.x) / scale;
                        outer4.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(outer4.x, outer4.y);
                        break;
                    }
                    // q1 and q4 coincide, so the quad has collapsed to the triangle q1, q2, q3;
                    // the sign of q1.x − q2.x chooses the parallelogram completion and whether the
                    // shadow anchors at pushed q3 or pushed q1.
                    if (q1.x == q4.x && q1.y == q4.y) {
                        if (q1.x > q2.x) {
                            opposite.x = q3.x - (q1.x - q2.x);
                            opposite.y = q3.y + (q2.y - q1.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q3.x) / scale;
                            outer2.y = q2.y + (q2.y - q3.y) / scale;
                            outer3.x = q3.x + (q3.x - q2.x) / scale;
                            outer3.y = q3.y + (q3.y - q2.y) / scale;
                            outer4.x = q4.x + (q4.x - opposite.x) / scale;
                            outer4.y = q4.y + (q4.y - opposite.y) / scale;
                            shadowPosition = new PointF(outer3.x, outer3.y);
                            break;
                        }
                        opposite.x = q3.x + (q2.x - q1.x);
                        opposite.y = q3.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer1.x, outer1.y);
                        break;
                    }
                    // Default right-origin shape: six points with the shadow anchored at pushed
                    // q1.
                    opposite.x = q2.x + (q4.x - q1.x);
                    opposite.y = q2.y - (q1.y - q4.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q3.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer1.x, outer1.y);
                    break;
                }
                // From the right top: six points when q1 and q4 differ on both axes, otherwise
                // four points around q2 + (q3 − q1); both anchor the shadow at pushed q1.
                case 6: {
                    if (q1.x != q4.x && q1.y != q4.y) {
                        opposite.x = q4.x + (q2.x - q1.x);
                        opposite.y = q4.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(outer1.x, outer1.y);
                        break;
                    }
                    opposite.x = q2.x + (q3.x - q1.x);
                    opposite.y = q2.y - (q1.y - q3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer1.x, outer1.y);
                    break;
                }
                // From the right bottom: a q1–q4 edge that is not horizontal gives the six-point
                // shape with the shadow at outer6; a horizontal one gives four points anchored at
                // pushed q3.
                case 7: {
                    if (q1.y != q4.y) {
                        opposite.x = q2.x + (q4.x - q1.x);
                        opposite.y = q2.y + (q4.y - q1.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(outer6.x, outer6.y);
                        break;
                    }
                    opposite.x = q3.x + (q2.x - q1.x);
                    opposite.y = q3.y + (q2.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer3.x, outer3.y);
                    break;
                }
                // Origins 1, 3 and 4 land here, leaving the polygon equal to the front quad and
                // shadowPosition as it was.
                default:
                    break;
            }
            // Six points when outer5 was set, four otherwise.
            polygon = buildPolygon(outer1, outer2, outer3, outer4, outer5, outer6);
        }
        // Confines the shadow bitmap to the enlarged polygon; a null polygon leaves the clip
        // unchanged.
        clipToPolygon(canvas, polygon);
        // The shadow is sized from the back quad, not from the front quad used for the polygon.
        PointF[] backCorners = new PointF[4];
        backCorners[0] = new PointF(this.pageFlip.backRegion.p1.x, this.pageFlip.backRegion.p1.y);
        backCorners[1] = new PointF(this.pageFlip.backRegion.p2.x, this.pageFlip.backRegion.p2.y);
        backCorners[2] = new PointF(this.pageFlip.backRegion.p3.x, this.pageFlip.backRegion.p3.y);
        backCorners[3] = new PointF(this.pageFlip.backRegion.p4.x, this.pageFlip.backRegion.p4.y);
        // Bounding box of the back quad, with each coordinate truncated to int before subtracting.
        int width = boundingRect(backCorners).width();
        int height = boundingRect(backCorners).height();
        // The shadow is drawn only when that box has a positive width.
        if (width > 0 || width > 0) {
            // Adds a margin of 2/shadowScale on each axis using integer division: width 300 gives
            // 300/11 = 27, so shadowWidth is 300 + 54 = 354.
            int shadowWidth = width + width / this.shadowScale * 2;
            int shadowHeight = height / this.shadowScale * 2 + height;
            Resources resources = getContext().getResources();
            Bitmap shadow;
            // Each image is decoded once per instance and kept in its field for later frames.
            if (lightShadow) {
                if (this.whiteShadowBitmap == null) {
                    this.whiteShadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.mor_shadow_white);
                }
                shadow = this.whiteShadowBitmap;
            } else {
                if (shadowBitmap == null) {
                    shadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.mor_shadow);
                }
                shadow = shadowBitmap;
            }
            // Scale factors that stretch the shadow image to exactly shadowWidth by shadowHeight;
            // a 100 px wide image with shadowWidth 354 gets 3.54.
            float scaleX = (float) shadowWidth / shadow.getWidth();
            float scaleY = (float) shadowHeight / shadow.getHeight();
            Matrix matrix = new Matrix();
            // Scale, then rotate about the canvas origin, then translate: the image is sized,
            // turned by 57.29 times frontRegion.angle (postRotate takes degrees), and only then
            // moved so its origin lands on shadowPosition. Translating before rotating would swing
            // the image around the origin instead.
            matrix.postScale(scaleX, scaleY);
            matrix.postRotate((float) (57.29 * this.pageFlip.frontRegion.angle));
            matrix.postTranslate(shadowPosition.x, shadowPosition.y);
            // A null paint draws the image with default settings.
            canvas.drawBitmap(shadow, matrix, null);
        }
        // Second clip: clipPath intersects with the current clip, so page content and gradient are
        // confined to the front quad and, when a polygon was set, to its overlap with that
        // polygon.
        PointF[] frontCorners = new PointF[4];
        frontCorners[0] = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
        frontCorners[1] = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
        frontCorners[2] = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
        frontCorners[3] = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
        clipToPolygon(canvas, frontCorners);
        // Paints the page bitmap, plus the overlay on two-page spreads, inside the front-quad
        // clip; its boolean result is not used here.
        drawPageContent(canvas);
        Paint paint = new Paint();
        // End points of the gradient line; the stops in gradientLocations are measured along this
        // segment.
        PointF from = new PointF(this.pageFlip.backShadow.from.x, this.pageFlip.backShadow.from.y);
        PointF to = new PointF(this.pageFlip.backShadow.to.x, this.pageFlip.backShadow.to.y);
        LinearGradient gradient;
        // Single pages get a band that is clear at both ends; two-page spreads pick a static array
        // by lightShadow first, then by whether an overlay is set.
        if (!this.pageFlip.twoPage) {
            if (lightShadow) {
                // Light mode: white at alpha 64 from 10% to 20% of the line, clear at 0%, fading
                // to clear at 100%.
                this.gradientColors4[0] = Color.argb(0, 255, 255, 255);
                this.gradientColors4[1] = Color.argb(64, 255, 255, 255);
                this.gradientColors4[2] = Color.argb(64, 255, 255, 255);
                this.gradientColors4[3] = Color.argb(0, 255, 255, 255);
                gradient = new LinearGradient(from.x, from.y, to.x, to.y, this.gradientColors4, gradientLocations, Shader.TileMode.CLAMP);
            } else {
                // Dark mode: the same band in black.
                this.gradientColors4[0] = Color.argb(0, 0, 0, 0);
                this.gradientColors4[1] = Color.argb(64, 0, 0, 0);
                this.gradientColors4[2] = Color.argb(64, 0, 0, 0);
                this.gradientColors4[3] = Color.argb(0, 0, 0, 0);
                gradient = new LinearGradient(from.x, from.y, to.x, to.y, this.gradientColors4, gradientLocations, Shader.TileMode.CLAMP);
            }
        } else if (lightShadow) {
            // Light two-page spreads use whiteGradientColors3 whether or not an overlay is set.
            gradient = new LinearGradient(from.x, from.y, to.x, to.y, whiteGradientColors3, gradientLocations, Shader.TileMode.CLAMP);
        } else if (overlayBitmap == null) {
            gradient = new LinearGradient(from.x, from.y, to.x, to.y, whiteGradientColors2, gradientLocations, Shader.TileMode.CLAMP);
        } else {
            gradient = new LinearGradient(from.x, from.y, to.x, to.y, gradientColors1, gradientLocations, Shader.TileMode.CLAMP);
        }
        // CLAMP extends the first and last colours past the ends of the line, so the whole
        // rectangle gets a colour; the clip still limits what is shown.
        paint.setShader(gradient);
        // Covers the full bounds rectangle; only the part inside the accumulated clip is painted.
        canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom, paint);
    }

    /**
     * Returns the integer box around the points, or null for a null array; at least one point is
     * needed because array[0] seeds both min and max.
     */
    private static Rect boundingRect(final PointF[] array) {
        int i = 0;
        if (array != null) {
            final PointF min = new PointF(array[0].x, array[0].y);
            final PointF max = new PointF(array[0].x, array[0].y);
            for (; i < array.length; ++i) {
                if (min.x > array[i].x) {
                    min.x = array[i].x;
                }
                if (min.y > array[i].y) {
                    min.y = array[i].y;
                }
                if (max.x < array[i].x) {
                    max.x = array[i].x;
                }
                if (max.y < array[i].y) {
                    max.y = array[i].y;
                }
            }
            // Each coordinate is truncated before subtracting: x values 10.7 and 50.2 give left 10
            // and width 50 − 10 = 40.
            final int left = (int) min.x;
            final int top = (int) min.y;
            final int width = (int) max.x - (int) min.x;
            final int height = (int) max.y - (int) min.y;
            return new Rect(left, top, left + width, height + top);
        }
        return null;
    }

    /**
     * Builds the matrix that maps a page or overlay bitmap onto the turned front page: scale,
     * shift by (translateX, translateY), rotate about the origin by the front angle, then shift to
     * a corner-based offset chosen by flip origin and spine.
     */
    private Matrix buildTransform(final float scaleX, final float scaleY, final float translateX, final float translateY) {
        final Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(translateX, translateY);
        matrix.postRotate((float)(57.29 * this.pageFlip.frontRegion.angle));
        // Stays (0, 0) when no branch assigns it, for example an unmapped origin on a single page
        // or a two-page spread with neither fixed spine.
        PointF offset = new PointF();
        // Labelled block: 'break resolved' skips the fallback assignments below and goes straight
        // to the final translation.
        resolved: {
            // Single page. Every offset is a front corner, or a corner shifted by an edge vector,
            // truncated to int; p2 at (120.7, 40.2) gives (120, 40).
            if (!this.pageFlip.twoPage) {
                offset = new PointF();
                final PointF q1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
                final PointF q2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
                final PointF q3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
                final PointF q4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
                switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
                    case 2:
                        // From the left with q2 right of q3 and q3 above q1, the same first test
                        // as computeFlipPolygon: a slanted q1–q4 edge uses p4 shifted by p2 − p1;
                        // otherwise the x order of q1 and q2 picks p2 alone or p2 shifted by p3 −
                        // p1.
                        if (q2.x > q3.x && q3.y < q1.y) {
                            if (q4.x != q1.x) {
                                offset.x = (int)this.pageFlip.frontRegion.p4.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p2.x);
                                offset.y = (int)this.pageFlip.frontRegion.p4.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p2.y);
                                break;
                            }
                            if (q1.x < q2.x) {
                                offset.x = (int)this.pageFlip.frontRegion.p2.x;
                                offset.y = (int)this.pageFlip.frontRegion.p2.y;
                                break;
                            }
                            offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                            offset.y = (int)this.pageFlip.frontRegion.p2.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p3.y);
                            break;
                        }
                        // Axis-aligned shapes: p2 when q1 and q4 coincide, otherwise p3.
                        if ((q1.x == q4.x && q1.y == q2.y) || (q1.x == q2.x && q1.y == q3.y)) {
                            if (q1.x == q4.x && q1.y == q4.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p2.x;
                                offset.y = (int)this.pageFlip.frontRegion.p2.y;
                                break;
                            }
                            offset.x = (int)this.pageFlip.frontRegion.p3.x;
                            offset.y = (int)this.pageFlip.frontRegion.p3.y;
                            break;
                        }
                        // Remaining left shapes: p2 shifted by p3 − p1 only when q1 is left of and
                        // above q2; every other combination uses p2.
                        if (q1.x < q2.x) {
                            if (q1.y < q2.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                break;
                            }
                            offset.x = (int)this.pageFlip.frontRegion.p2.x;
                            offset.y = (int)this.pageFlip.frontRegion.p2.y;
                            break;
                        }
                        offset.x = (int)this.pageFlip.frontRegion.p2.x;
                        offset.y = (int)this.pageFlip.frontRegion.p2.y;
                        break;
                    // Left top always anchors at p2; left bottom uses p4 shifted by p2 − p1 unless
                    // q1 and q4 share a y.
                    case 3:
                        offset.x = (int)this.pageFlip.frontRegion.p2.x;
                        offset.y = (int)this.pageFlip.frontRegion.p2.y;
                        break;
                    case 4:
                        if (q1.y != q4.y) {
                            offset.x = (int)this.pageFlip.frontRegion.p4.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p2.x);
                            offset.y = (int)this.pageFlip.frontRegion.p4.y + ((int)this.pageFlip.frontRegion.p2.y - (int)this.pageFlip.frontRegion.p1.y);
                            break;
                        }
                        offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                        offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                        break;
                    // From the right: offsets are plain corners, p4, p1 or p3, picked by the same
                    // shape tests as the right-origin polygon code.
                    case 5:
                        if (q2.x < q3.x && q3.y < q1.y) {
                            if (q4.x != q1.x) {
                                offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                break;
                            }
                            if (q1.x > q2.x) {
                                offset.x = (int)this.pageFlip.frontRegion.p1.x;
                                offset.y = (int)this.pageFlip.frontRegion.p1.y;
                                break;
                            }
                            offset.x = (int)this.pageFlip.frontRegion.p3.x;
                            offset.y = (int)this.pageFlip.frontRegion.p3.y;
                            break;
                        }
                        if (q1.x == q4.x && q3.y == q4.y) {
                            offset.x = (int)this.pageFlip.frontRegion.p4.x;
                            offset.y = (int)this.pageFlip.frontRegion.p4.y;
                            break;
                        }
                        if (!(q1.x > q2.x)) {
                            offset.x = (int)this.pageFlip.frontRegion.p1.x;
                            offset.y = (int)this.pageFlip.frontRegion.p1.y;
                            break;
                        }
                        offset.x = (int)this.pageFlip.frontRegion.p3.x;
                        offset.y = (int)this.pageFlip.frontRegion.p3.y;
                        break;
                    // Right top always anchors at p1; right bottom at p4 unless q1 and q4 share a
                    // y, then at p3.
                    case 6:
                        offset.x = (int)this.pageFlip.frontRegion.p1.x;
                        offset.y = (int)this.pageFlip.frontRegion.p1.y;
                        break;
                    case 7:
                        if (q1.y != q4.y) {
                            offset.x = (int)this.pageFlip.frontRegion.p4.x;
                            offset.y = (int)this.pageFlip.frontRegion.p4.y;
                            break;
                        }
                        offset.x = (int)this.pageFlip.frontRegion.p3.x;
                        offset.y = (int)this.pageFlip.frontRegion.p3.y;
                        break;
                    // Origin 1 and unmapped origins keep offset at (0, 0).
                    default:
                        break;
                }
            } else {
                // Labelled block: 'break useThirdCorner', or leaving the left-spine switch with a
                // plain break, reaches the p3 assignment after this block.
                useThirdCorner: {
                    // Right spine: a plain break out of this switch reaches the p2 fallback below,
                    // while 'break useThirdCorner' selects p3.
                    if (this.pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
                        offset = new PointF();
                        final PointF q1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
                        final PointF q2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
                        final PointF q3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
                        final PointF q4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
                        switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
                            case 2:
                                // Left origin with q2 right of q3 and q3 above q1: a vertical
                                // q1–q4 edge with q1 left of q2 takes the plain break and so the
                                // p2 fallback.
                                if (q2.x > q3.x && q3.y < q1.y) {
                                    if (q4.x != q1.x) {
                                        offset.x = (int)this.pageFlip.frontRegion.p4.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p2.x);
                                        offset.y = (int)this.pageFlip.frontRegion.p4.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p2.y);
                                        break resolved;
                                    }
                                    if (!(q1.x < q2.x)) {
                                        offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                        offset.y = (int)this.pageFlip.frontRegion.p2.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p3.y);
                                        break resolved;
                                    }
                                    break;
                                }
                                // q2 and q3 share an x and q3 and q4 share a y: anchor at p3.
                                if (q2.x == q3.x && q3.y == q4.y) {
                                    break useThirdCorner;
                                }
                                if (q1.x < q2.x) {
                                    offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                    break resolved;
                                }
                                // q1 not left of q2: when q1 shares x with q2 and y with q3, the y
                                // order of q1 and q2 picks p2 shifted by p3 − p1 or plain p2; all
                                // other shapes use p2.
                                if (q1.x == q2.x && q1.y == q3.y) {
                                    if (q1.y < q2.y) {
                                        offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                        offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                        break resolved;
                                    }
                                    offset.x = (int)this.pageFlip.frontRegion.p2.x;
                                    offset.y = (int)this.pageFlip.frontRegion.p2.y;
                                    break resolved;
                                }
                                offset.x = (int)this.pageFlip.frontRegion.p2.x;
                                offset.y = (int)this.pageFlip.frontRegion.p2.y;
                                break resolved;
                            // Left top and left bottom follow the single-page rules.
                            case 3:
                                offset.x = (int)this.pageFlip.frontRegion.p2.x;
                                offset.y = (int)this.pageFlip.frontRegion.p2.y;
                                break resolved;
                            case 4:
                                if (q1.y != q4.y) {
                                    offset.x = (int)this.pageFlip.frontRegion.p4.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p2.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p4.y + ((int)this.pageFlip.frontRegion.p2.y - (int)this.pageFlip.frontRegion.p1.y);
                                    break resolved;
                                }
                                offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                break resolved;
                            case 5:
                                // From the right with q3 above q1 and q2 below q1: a slanted q1–q4
                                // edge anchors at p2 shifted by p4 − p1, otherwise at p2 shifted
                                // by p3 − p1.
                                if (q3.y < q1.y && q2.y > q1.y) {
                                    if (q1.y != q4.y) {
                                        offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p4.x);
                                        offset.y = (int)this.pageFlip.frontRegion.p2.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p4.y);
                                        break resolved;
                                    }
                                    offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p2.y - ((int)this.pageFlip.frontRegion.p1.y - (int)this.pageFlip.frontRegion.p3.y);
                                    break resolved;
                                }
                                // q1 below both q2 and q3 takes the plain break to the p2
                                // fallback.
                                if (q1.y > q2.y && q1.y > q3.y) {
                                    break;
                                }
                                if (q1.y < q2.y && q1.y < q3.y) {
                                    offset.x = (int)this.pageFlip.frontRegion.p3.x + ((int)this.pageFlip.frontRegion.p2.x - (int)this.pageFlip.frontRegion.p1.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p3.y + ((int)this.pageFlip.frontRegion.p2.y - (int)this.pageFlip.frontRegion.p1.y);
                                    break resolved;
                                }
                                // Same axis-aligned test as in the left case, anchoring at p3.
                                if (q3.x == q2.x && q3.y == q4.y) {
                                    break useThirdCorner;
                                }
                                if (q1.x == q2.x && q1.y == q3.y) {
                                    offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p1.x - (int)this.pageFlip.frontRegion.p3.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p2.y + ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                    break resolved;
                                }
                                if (q1.x == q2.x && q1.y == q3.y && q1.y < q2.y) {
                                    offset.x = (int)this.pageFlip.frontRegion.p2.x - ((int)this.pageFlip.frontRegion.p3.x - (int)this.pageFlip.frontRegion.p1.x);
                                    offset.y = (int)this.pageFlip.frontRegion.p2.y - ((int)this.pageFlip.frontRegion.p3.y - (int)this.pageFlip.frontRegion.p1.y);
                                    break resolved;
                                }
                                // Any right shape left over takes the p2 fallback.
                                break;
                            // Right top, right bottom and origin 1 have no entry for this spine
                            // and end with offset (0, 0).
                            default:
                                break resolved;
                        }
                        // Fallback for the right spine, reached only through a plain break out of
                        // the switch above.
                        offset.x = (int)this.pageFlip.frontRegion.p2.x;
                        offset.y = (int)this.pageFlip.frontRegion.p2.y;
                        break resolved;
                    }
                    // A spine other than left or right leaves offset at (0, 0).
                    if (this.pageFlip.fixedSpine != CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
                        break resolved;
                    }
                    offset = new PointF();
                    // The left spine reads frontRegion directly rather than through q copies; a
                    // plain break from this switch falls through to the p3 assignment.
                    switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
                        case 2:
                            // From the left with p1 above p2: a vertical p1–p4 edge takes p3;
                            // otherwise p4 is used only when p1 is below p4, and if not the offset
                            // stays (0, 0).
                            if (this.pageFlip.frontRegion.p1.y < this.pageFlip.frontRegion.p2.y) {
                                if (this.pageFlip.frontRegion.p1.x != this.pageFlip.frontRegion.p4.x) {
                                    if (this.pageFlip.frontRegion.p1.y > this.pageFlip.frontRegion.p4.y) {
                                        offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                        offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                    }
                                    break resolved;
                                }
                                break;
                            }
                            // p1 not above p2: p4 when p1 shares x with p4 and y with p2, else p1.
                            if (this.pageFlip.frontRegion.p1.x == this.pageFlip.frontRegion.p4.x && this.pageFlip.frontRegion.p1.y == this.pageFlip.frontRegion.p2.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                break resolved;
                            }
                            offset.x = (int)this.pageFlip.frontRegion.p1.x;
                            offset.y = (int)this.pageFlip.frontRegion.p1.y;
                            break resolved;
                        // From the right: the same corner choices as the single-page rule, plus p1
                        // when p1 and p4 differ on both axes; a p1 right of p2 after those tests
                        // falls through to p3.
                        case 5:
                            if (this.pageFlip.frontRegion.p2.x < this.pageFlip.frontRegion.p3.x && this.pageFlip.frontRegion.p3.y < this.pageFlip.frontRegion.p1.y) {
                                if (this.pageFlip.frontRegion.p4.x != this.pageFlip.frontRegion.p1.x) {
                                    offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                    offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                    break resolved;
                                }
                                if (this.pageFlip.frontRegion.p1.x > this.pageFlip.frontRegion.p2.x) {
                                    offset.x = (int)this.pageFlip.frontRegion.p1.x;
                                    offset.y = (int)this.pageFlip.frontRegion.p1.y;
                                    break resolved;
                                }
                                offset.x = (int)this.pageFlip.frontRegion.p3.x;
                                offset.y = (int)this.pageFlip.frontRegion.p3.y;
                                break resolved;
                            }
                            if (this.pageFlip.frontRegion.p1.x == this.pageFlip.frontRegion.p4.x && this.pageFlip.frontRegion.p3.y == this.pageFlip.frontRegion.p4.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                break resolved;
                            }
                            if (this.pageFlip.frontRegion.p1.x != this.pageFlip.frontRegion.p4.x && this.pageFlip.frontRegion.p1.y != this.pageFlip.frontRegion.p4.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p1.x;
                                offset.y = (int)this.pageFlip.frontRegion.p1.y;
                                break resolved;
                            }
                            if (!(this.pageFlip.frontRegion.p1.x > this.pageFlip.frontRegion.p2.x)) {
                                offset.x = (int)this.pageFlip.frontRegion.p1.x;
                                offset.y = (int)this.pageFlip.frontRegion.p1.y;
                                break resolved;
                            }
                            break;
                        // Right top anchors at p1; right bottom at p4 unless p1 and p4 share a y,
                        // then at p3 through the plain break.
                        case 6:
                            offset.x = (int)this.pageFlip.frontRegion.p1.x;
                            offset.y = (int)this.pageFlip.frontRegion.p1.y;
                            break resolved;
                        case 7:
                            if (this.pageFlip.frontRegion.p1.y != this.pageFlip.frontRegion.p4.y) {
                                offset.x = (int)this.pageFlip.frontRegion.p4.x;
                                offset.y = (int)this.pageFlip.frontRegion.p4.y;
                                break resolved;
                            }
                            break;
                        // Left top, left bottom and origin 1 keep offset at (0, 0).
                        default:
                            break resolved;
                    }
                }
                // Third-corner fallback, reached by 'break useThirdCorner' or by a plain break
                // from the left-spine switch.
                offset.x = (int)this.pageFlip.frontRegion.p3.x;
                offset.y = (int)this.pageFlip.frontRegion.p3.y;
            }
        }
        // Applied last, after the rotation, so it moves the already turned image without turning
        // the offset itself.
        matrix.postTranslate(offset.x, offset.y);
        return matrix;
    }

    /**
     * Packs the corners in path order: 1, 2, 3, 4, then 5 and 6 when the fifth point is non-null;
     * the six-point form expects the sixth point to be set together with the fifth.
     */
    private static PointF[] buildPolygon(final PointF pointF, final PointF pointF2, final PointF pointF3, final PointF pointF4, final PointF pointF5, final PointF pointF6) {
        PointF[] array;
        if (pointF5 != null) {
            array = new PointF[6];
            array[4] = pointF5;
            array[5] = pointF6;
        }
        else {
            array = new PointF[4];
        }
        array[0] = pointF;
        array[1] = pointF2;
        array[2] = pointF3;
        array[3] = pointF4;
        return array;
    }

    /**
     * Draws pageBitmap into the current clip. The back quad's bounding box, with truncated ints,
     * gives the size of the source rectangle; the method returns true on every path.
     */
    private boolean drawPageContent(final Canvas canvas) {
        final PointF[] array = { new PointF(this.pageFlip.backRegion.p1.x, this.pageFlip.backRegion.p1.y), new PointF(this.pageFlip.backRegion.p2.x, this.pageFlip.backRegion.p2.y), new PointF(this.pageFlip.backRegion.p3.x, this.pageFlip.backRegion.p3.y), new PointF(this.pageFlip.backRegion.p4.x, this.pageFlip.backRegion.p4.y) };
        final PointF min = new PointF(array[0].x, array[0].y);
        final PointF max = new PointF(array[0].x, array[0].y);
        for (int i = 0; i < 4; ++i) {
            if (min.x > array[i].x) {
                min.x = array[i].x;
            }
            if (min.y > array[i].y) {
                min.y = array[i].y;
            }
            if (max.x < array[i].x) {
                max.x = array[i].x;
            }
            if (max.y < array[i].y) {
                max.y = array[i].y;
            }
        }
        // With no page image there is nothing to draw, and the lock below is never taken.
        if (this.pageBitmap == null) {
            return true;
        }
        // Holds the bitmap's monitor while drawing, so other code that locks the same bitmap
        // object waits until this finishes.
        synchronized (this.pageBitmap) {
            if (this.pageFlip.twoPage) {
                // Two-page: the source box starts at the back quad's own left and top.
                final int left = (int)min.x;
                final int top = (int)min.y;
                final int width = (int)max.x - (int)min.x;
                final int height = (int)max.y - (int)min.y;
                // Draws only when the box has positive size and lies entirely inside pageBitmap;
                // otherwise this frame shows no page content.
                if (left >= 0 && top >= 0 && width > 0 && height > 0 && this.pageBitmap.getWidth() >= left + width && this.pageBitmap.getHeight() >= top + height) {
                    // scaleX −1 mirrors the page, and translating by width + left brings the box
                    // back: with left 100 and width 200, column 100 maps to x 200 and column 300
                    // to x 0, while −top lifts the box's top row to 0.
                    canvas.drawBitmap(this.pageBitmap, this.buildTransform(-1.0f, 1.0f, (float)(width + left), (float)(-top)), this.bitmapPaint);
                    if (this.overlayBitmap != null) {
                        // The overlay is stretched to the box size, so a 400 px wide overlay over
                        // a 200 px box gets scaleX 0.5, and it shares the page's rotation and
                        // corner offset.
                        final Matrix transform = this.buildTransform((float) width / this.overlayBitmap.getWidth(), (float) height / this.overlayBitmap.getHeight(), 0.0f, 0.0f);
                        final Paint paint = new Paint();
                        // Alpha 190 of 255 lets the page show through the overlay.
                        paint.setAlpha(190);
                        canvas.drawBitmap(this.overlayBitmap, transform, paint);
                    }
                }
            } else {
                final int width = (int)max.x - (int)min.x;
                final int height = (int)max.y - (int)min.y;
                int offsetX;
                // Single page: flips from left, left top, left bottom or nowhere take their source
                // strip from the right edge of bounds; flips from right, right top or right bottom
                // start at column 0.
                if (this.pageFlip.origin != CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop && this.pageFlip.origin != CurlPageFlip.PageFlipOrigin.PageFlipFromRight && this.pageFlip.origin != CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom) {
                    // Example: bounds width 800 and box width 250 give offsetX 550, so bitmap
                    // columns 550 to 800 are used.
                    offsetX = (int)(this.bounds.width() - width);
                }
                else {
                    offsetX = 0;
                }
                final int top = (int)min.y;
                // Draws unmirrored, shifted left by offsetX and up by top, only when that strip
                // fits inside pageBitmap.
                if (offsetX >= 0 && top >= 0 && width > 0 && height > 0 && this.pageBitmap.getWidth() >= width + offsetX && this.pageBitmap.getHeight() >= height + top) {
                    canvas.drawBitmap(this.pageBitmap, this.buildTransform(1.0f, 1.0f, (float)(-offsetX), (float)(-top)), this.bitmapPaint);
                }
            }
        }
        return true;
    }

    /**
     * Single-page shadow polygon: starts from the front quad corners and pushes them outward by
     * 1/scale of an edge or diagonal, returning four or six points and setting shadowPosition for
     * the shadow bitmap.
     */
    private PointF[] computeFlipPolygon(float scale) {
        PointF outer6 = null;
        PointF q1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
        PointF q2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
        PointF q3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
        PointF q4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
        PointF outer1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
        PointF outer2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
        PointF outer3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
        PointF outer4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
        PointF opposite = new PointF();
        PointF outer5;

        // Only origins 2 to 7 have cases; origin 1 and unmapped values fall to default and keep
        // the unmodified front quad.
        switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
            case 2:
                // From the left with q2 right of q3 and q3 above q1, the same first test as
                // buildTransform uses, so polygon and page offset change shape together.
                if (this.pageFlip.frontRegion.p2.x > this.pageFlip.frontRegion.p3.x && this.pageFlip.frontRegion.p3.y < this.pageFlip.frontRegion.p1.y) {
                    if (q4.x != q1.x) {
                        // Six-point shape with opposite = q4 + (q2 − q1). The shadow goes one
                        // scale-th beyond opposite, away from q1: q1 (0,0) and opposite (110,0)
                        // put it at (120,0).
                        opposite.x = q4.x - (q1.x - q2.x);
                        opposite.y = q4.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                        break;
                    }
                    // Vertical q1–q4 edge: four points around opposite = q2 + (q3 − q1); the x
                    // order of q1 and q2 only changes the shadow anchor, pushed q2 or one step
                    // past opposite.
                    if (q1.x < q2.x) {
                        opposite.x = q2.x - (q1.x - q3.x);
                        opposite.y = q2.y - (q1.y - q3.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer2.x, outer2.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q2.x - (q1.x - q3.x);
                    opposite.y = q2.y - (q1.y - q3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // Axis-aligned shapes, matching buildTransform's test: coinciding q1 and q4 give a
                // parallelogram shape anchored at pushed q2; otherwise every corner moves along
                // its diagonal and the shadow sits at pushed q3.
                if (q1.x == q4.x && q1.y == q2.y || q1.x == q2.x && q1.y == q3.y) {
                    if (q1.x == q4.x && q1.y == q4.y) {
                        opposite.x = q3.x;
                        opposite.y = q3.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer2.x, outer2.y);
                        outer5 = null;
                        break;
                    }
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer3.x, outer3.y);
                    outer5 = null;
                    break;
                }
                // q2 above q1: coinciding q1 and q4 give four points, anything else the six-point
                // shape; every branch here anchors the shadow at pushed q2.
                if (q2.y < q1.y) {
                    if (q1.x == q4.x && q1.y == q4.y) {
                        if (q1.x < q2.x) {
                            opposite.x = q3.x + (q2.x - q1.x);
                            opposite.y = q3.y - (q1.y - q2.y);
                            outer1.x = q1.x + (q1.x - opposite.x) / scale;
                            outer1.y = q1.y + (q1.y - opposite.y) / scale;
                            outer2.x = q2.x + (q2.x - q3.x) / scale;
                            outer2.y = q2.y + (q2.y - q3.y) / scale;
                            outer3.x = q3.x + (q3.x - q2.x) / scale;
                            outer3.y = q3.y + (q3.y - q2.y) / scale;
                            outer4.x = q4.x + (q4.x - opposite.x) / scale;
                            outer4.y = q4.y + (q4.y - opposite.y) / scale;
                            shadowPosition = new PointF(outer2.x, outer2.y);
                            outer5 = null;
                            break;
                        }
                        opposite.x = q3.x - (q1.x - q2.x);
                        opposite.y = q3.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer2.x, outer2.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q4.x - (q1.x - q2.x);
                    opposite.y = q4.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q4.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    break;
                }
                // q2 at or below q1 with q1 left of q2: four points, with the shadow one step past
                // opposite.
                if (q1.x < q2.x) {
                    opposite.x = q2.x - (q1.x - q3.x);
                    opposite.y = q2.y + (q3.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // Any other left shape keeps the front quad and leaves shadowPosition unchanged.
                outer5 = null;
                break;
            // From the left top: axis-aligned, collapsed and six-point shapes are tried in that
            // order, and each anchors the shadow at pushed q2.
            case 3: {
                if (q1.x == q4.x && q1.y == q2.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                if (q1.x == q4.x && q1.y == q4.y) {
                    opposite.x = q2.x - (q1.x - q3.x);
                    opposite.y = q2.y - (q1.y - q3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                opposite.x = q4.x - (q1.x - q2.x);
                opposite.y = q4.y - (q1.y - q2.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q4.x) / scale;
                outer2.y = q2.y + (q2.y - q4.y) / scale;
                outer3.x = q2.x;
                outer3.y = q2.y;
                outer4.x = q3.x;
                outer4.y = q3.y;
                outer5 = new PointF();
                outer5.x = q3.x + (q3.x - q1.x) / scale;
                outer5.y = q4.y + (q3.y - q1.y) / scale;
                outer6 = new PointF();
                outer6.x = q4.x + (q4.x - q2.x) / scale;
                outer6.y = q4.y + (q4.y - q2.y) / scale;
                shadowPosition = new PointF(outer2.x, outer2.y);
                break;
            }
            // From the left bottom: the axis-aligned shape anchors at pushed q2; the others put
            // the shadow one scale-th past opposite.
            case 4: {
                if (q1.x == q4.x && q1.y == q2.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                if (q1.y != q4.y) {
                    opposite.x = q4.x - (q1.x - q2.x);
                    opposite.y = q4.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q4.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    break;
                }
                opposite.x = q2.x - (q1.x - q3.x);
                opposite.y = q2.y - (q1.y - q3.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q3.x) / scale;
                outer2.y = q2.y + (q2.y - q3.y) / scale;
                outer3.x = q3.x + (q3.x - q2.x) / scale;
                outer3.y = q3.y + (q3.y - q2.y) / scale;
                outer4.x = q4.x + (q4.x - opposite.x) / scale;
                outer4.y = q4.y + (q4.y - opposite.y) / scale;
                shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                outer5 = null;
                break;
            }
            // From the right: computes the same points and shadow anchors as the inline left-spine
            // case 5 in onDraw, branch for branch.
            case 5: {
                if (q2.x < q3.x && q3.y < q1.y) {
                    if (q4.x != q1.x) {
                        opposite.x = q2.x + (q4.x - q1.x);
                        opposite.y = q2.y - (q1.y - q4.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(outer6.x, outer6.y);
                        break;
                    }
                    if (q1.x > q2.x) {
                        opposite.x = q2.x + (q3.x - q1.x);
                        opposite.y = q2.y - (q1.y - q3.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer1.x, outer1.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q3.x + (q2.x - q1.x);
                    opposite.y = q3.y + (q2.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer3.x, outer3.y);
                    outer5 = null;
                    break;
                }
                if (q1.x == q4.x && q3.y == q4.y) {
                    if (q1.x == q4.x && q1.y == q4.y) {
                        opposite.x = q2.x + (q3.x - q1.x);
                        opposite.y = q2.y;
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer1.x, outer1.y);
                        outer5 = null;
                        break;
                    }
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer4.x, outer4.y);
                    outer5 = null;
                    break;
                }
                if (q1.x == q4.x && q1.y == q4.y) {
                    if (q1.x > q2.x) {
                        opposite.x = q3.x - (q1.x - q2.x);
                        opposite.y = q3.y + (q2.y - q1.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer3.x, outer3.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q3.x + (q2.x - q1.x);
                    opposite.y = q3.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer1.x, outer1.y);
                    outer5 = null;
                    break;
                }
                opposite.x = q4.x + (q2.x - q1.x);
                opposite.y = q4.y - (q1.y - q2.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q4.x) / scale;
                outer2.y = q2.y + (q2.y - q4.y) / scale;
                outer3.x = q2.x;
                outer3.y = q2.y;
                outer4.x = q3.x;
                outer4.y = q3.y;
                outer5 = new PointF();
                outer5.x = q3.x + (q3.x - q1.x) / scale;
                outer5.y = q3.y + (q3.y - q1.y) / scale;
                outer6 = new PointF();
                outer6.x = q4.x + (q4.x - q2.x) / scale;
                outer6.y = q4.y + (q4.y - q2.y) / scale;
                shadowPosition = new PointF(outer1.x, outer1.y);
                break;
            }
            // From the right top: always four points around opposite = q2 + (q3 − q1), with the
            // shadow at pushed q1.
            case 6: {
                opposite.x = q2.x + (q3.x - q1.x);
                opposite.y = q2.y - (q1.y - q3.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q3.x) / scale;
                outer2.y = q2.y + (q2.y - q3.y) / scale;
                outer3.x = q3.x + (q3.x - q2.x) / scale;
                outer3.y = q3.y + (q3.y - q2.y) / scale;
                outer4.x = q4.x + (q4.x - opposite.x) / scale;
                outer4.y = q4.y + (q4.y - opposite.y) / scale;
                shadowPosition = new PointF(outer1.x, outer1.y);
                outer5 = null;
                break;
            }
            // From the right bottom: the same points and anchors as the inline left-spine case 7
            // in onDraw.
            case 7: {
                if (q1.y != q4.y) {
                    opposite.x = q4.x + (q2.x - q1.x);
                    opposite.y = q4.y + (q2.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q3.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer6.x, outer6.y);
                    break;
                }
                opposite.x = q3.x + (q2.x - q1.x);
                opposite.y = q3.y + (q2.y - q1.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q3.x) / scale;
                outer2.y = q2.y + (q2.y - q3.y) / scale;
                outer3.x = q3.x + (q3.x - q2.x) / scale;
                outer3.y = q3.y + (q3.y - q2.y) / scale;
                outer4.x = q4.x + (q4.x - opposite.x) / scale;
                outer4.y = q4.y + (q4.y - opposite.y) / scale;
                shadowPosition = new PointF(outer3.x, outer3.y);
                outer5 = null;
                break;
            }
            // Origin 1 and unmapped origins keep the front quad.
            default:
                outer5 = null;
                break;
        }

        return buildPolygon(outer1, outer2, outer3, outer4, outer5, outer6);
    }

    /**
     * Traces the points in order, the last joining the first as for any filled path, and
     * intersects the canvas clip with the enclosed area; a null array leaves the clip unchanged.
     * Clips only narrow, so successive calls within one onDraw accumulate.
     */
    private static void clipToPolygon(final Canvas canvas, final PointF[] array) {
        if (array != null) {
            final Path path = new Path();
            for (int i = 0; i < array.length; ++i) {
                if (i == 0) {
                    path.moveTo(array[i].x, array[i].y);
                }
                else {
                    path.lineTo(array[i].x, array[i].y);
                }
            }
            canvas.clipPath(path);
        }
    }

    /**
     * Right-spine shadow polygon: left, left top and left bottom closely follow
     * computeFlipPolygon, origin 5 has its own tests, and right top, right bottom and origin 1
     * keep the front quad.
     */
    private PointF[] computeRightSpinePolygon(float scale) {
        PointF outer6 = null;
        PointF q1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
        PointF q2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
        PointF q3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
        PointF q4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
        PointF outer1 = new PointF(this.pageFlip.frontRegion.p1.x, this.pageFlip.frontRegion.p1.y);
        PointF outer2 = new PointF(this.pageFlip.frontRegion.p2.x, this.pageFlip.frontRegion.p2.y);
        PointF outer3 = new PointF(this.pageFlip.frontRegion.p3.x, this.pageFlip.frontRegion.p3.y);
        PointF outer4 = new PointF(this.pageFlip.frontRegion.p4.x, this.pageFlip.frontRegion.p4.y);
        PointF opposite = new PointF();
        PointF outer5;

        switch (originSwitchTable()[this.pageFlip.origin.ordinal()]) {
            case 2: {
                // Same first left test as computeFlipPolygon, and its branches produce the same
                // points and anchors.
                if (q2.x > q3.x && q3.y < q1.y) {
                    if (q4.x != q1.x) {
                        opposite.x = q4.x - (q1.x - q2.x);
                        opposite.y = q4.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                        break;
                    }
                    if (q1.x < q2.x) {
                        opposite.x = q2.x - (q1.x - q3.x);
                        opposite.y = q2.y - (q1.y - q3.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer2.x, outer2.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q3.x - (q1.x - q2.x);
                    opposite.y = q3.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // q2 and q3 share an x and q3 and q4 share a y: each corner moves along its
                // diagonal and the shadow anchors at pushed q3.
                if (q2.x == q3.x && q3.y == q4.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer3.x, outer3.y);
                    outer5 = null;
                    break;
                }
                // outer1..outer4 are still unmodified copies of q1..q4 here, so this compares q2.y
                // with q1.y.
                if (outer2.y < outer1.y) {
                    if (outer1.x == outer4.x && outer1.y == outer4.y) {
                        opposite.x = q3.x + (q2.x - q1.x);
                        opposite.y = q3.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(outer2.x, outer2.y);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q4.x - (q1.x - q2.x);
                    opposite.y = q4.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q4.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    break;
                }
                // Because the outers are still copies, this tests whether q1 and q4 coincide;
                // whichever x order q1 and q2 have, the four points and the anchor past opposite
                // come out the same.
                if (outer1.x == outer4.x && outer1.y == outer4.y) {
                    if (q1.x < q2.x) {
                        opposite.x = q3.x + (q2.x - q1.x);
                        opposite.y = q3.y + (q2.y - q1.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q3.x + (q2.x - q1.x);
                    opposite.y = q3.y + (q2.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // Otherwise the six-point shape, with the shadow anchored at pushed q2.
                opposite.x = q4.x - (q1.x - q2.x);
                opposite.y = q4.y - (q1.y - q2.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q4.x) / scale;
                outer2.y = q2.y + (q2.y - q4.y) / scale;
                outer3.x = q2.x;
                outer3.y = q2.y;
                outer4.x = q3.x;
                outer4.y = q3.y;
                outer5 = new PointF();
                outer5.x = q3.x + (q3.x - q1.x) / scale;
                outer5.y = q4.y + (q3.y - q1.y) / scale;
                outer6 = new PointF();
                outer6.x = q4.x + (q4.x - q2.x) / scale;
                outer6.y = q4.y + (q4.y - q2.y) / scale;
                shadowPosition = new PointF(outer2.x, outer2.y);
                break;
            }
            // From the left top: the same three shapes as computeFlipPolygon; the collapsed branch
            // reads outer values that still equal the q values.
            case 3: {
                if (q1.x == q4.x && q1.y == q2.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                if (q1.x == q4.x && q1.y == q4.y) {
                    opposite.x = outer2.x - (outer1.x - outer3.x);
                    opposite.y = outer2.y - (outer1.y - outer3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                opposite.x = q4.x - (q1.x - q2.x);
                opposite.y = q4.y - (q1.y - q2.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q4.x) / scale;
                outer2.y = q2.y + (q2.y - q4.y) / scale;
                outer3.x = q2.x;
                outer3.y = q2.y;
                outer4.x = q3.x;
                outer4.y = q3.y;
                outer5 = new PointF();
                outer5.x = q3.x + (q3.x - q1.x) / scale;
                outer5.y = q4.y + (q3.y - q1.y) / scale;
                outer6 = new PointF();
                outer6.x = q4.x + (q4.x - q2.x) / scale;
                outer6.y = q4.y + (q4.y - q2.y) / scale;
                shadowPosition = new PointF(outer2.x, outer2.y);
                break;
            }
            // From the left bottom: the same branch tests and shadow anchors as
            // computeFlipPolygon.
            case 4: {
                if (q1.x == q4.x && q1.y == q2.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q3.x + (q3.x - q1.x) / scale;
                    outer3.y = q3.y + (q3.y - q1.y) / scale;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                if (q1.y != q4.y) {
                    opposite.x = q4.x - (q1.x - q2.x);
                    opposite.y = q4.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q4.x) / scale;
                    outer2.y = q2.y + (q2.y - q4.y) / scale;
                    outer3.x = q2.x;
                    outer3.y = q2.y;
                    outer4.x = q3.x;
                    outer4.y = q3.y;
                    outer5 = new PointF();
                    outer5.x = q3.x + (q3.x - q1.x) / scale;
                    outer5.y = q3.y + (q3.y - q1.y) / scale;
                    outer6 = new PointF();
                    outer6.x = q4.x + (q4.x - q2.x) / scale;
                    outer6.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    break;
                }
                opposite.x = q2.x - (q1.x - q3.x);
                opposite.y = q2.y - (q1.y - q3.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q3.x) / scale;
                outer2.y = q2.y + (q2.y - q3.y) / scale;
                outer3.x = q3.x + (q3.x - q2.x) / scale;
                outer3.y = q3.y + (q3.y - q2.y) / scale;
                outer4.x = q4.x + (q4.x - opposite.x) / scale;
                outer4.y = q4.y + (q4.y - opposite.y) / scale;
                shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                outer5 = null;
                break;
            }
            // From the right with q3 above q1 and q2 below q1: six points for a slanted q1–q4 edge
            // or four points otherwise, both anchored one step past opposite.
            case 5: {
                if (q3.y < q1.y && q2.y > q1.y) {
                    if (q1.y != q4.y) {
                        opposite.x = q4.x - (q1.x - q2.x);
                        opposite.y = q4.y - (q1.y - q2.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q4.x) / scale;
                        outer2.y = q2.y + (q2.y - q4.y) / scale;
                        outer3.x = q2.x;
                        outer3.y = q2.y;
                        outer4.x = q3.x;
                        outer4.y = q3.y;
                        outer5 = new PointF();
                        outer5.x = q3.x + (q3.x - q1.x) / scale;
                        outer5.y = q3.y + (q3.y - q1.y) / scale;
                        outer6 = new PointF();
                        outer6.x = q4.x + (q4.x - q2.x) / scale;
                        outer6.y = q4.y + (q4.y - q2.y) / scale;
                        shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                        break;
                    }
                    opposite.x = q2.x - (q1.x - q3.x);
                    opposite.y = q2.y - (q1.y - q3.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // q1 below both q2 and q3: four points around q3 + (q2 − q1), with the shadow at
                // pushed q2.
                if (q1.y > q2.y && q1.y > q3.y) {
                    opposite.x = q3.x + (q2.x - q1.x);
                    opposite.y = q3.y - (q1.y - q2.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                // q1 above both: the compound assignments act on outers that still equal the q
                // values, so outer1 becomes q1 + (q1 − opposite)/scale as in the other branches.
                if (q1.y < q2.y && q1.y < q3.y) {
                    opposite.x = q3.x - (outer1.x - outer2.x);
                    opposite.y = q3.y + (outer2.y - outer1.y);
                    outer1.x += (outer1.x - opposite.x) / scale;
                    outer1.y += (outer1.y - opposite.y) / scale;
                    outer2.x += (outer2.x - q3.x) / scale;
                    outer2.y += (outer2.y - q3.y) / scale;
                    outer3.x += (outer3.x - q2.x) / scale;
                    outer3.y += (outer3.y - q2.y) / scale;
                    outer4.x += (outer4.x - opposite.x) / scale;
                    outer4.y += (outer4.y - opposite.y) / scale;
                    shadowPosition = new PointF(opposite.x + (opposite.x - q1.x) / scale, opposite.y + (opposite.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // Only q1 and q4 are pushed; the shadow starts one scale-th of q3 − q1 beyond q3,
                // so q1 (0,0) and q3 (110,220) put it at (120,240).
                if (q3.x == q2.x && q3.y == q4.y) {
                    outer1.x = q1.x + (q1.x - q3.x) / scale;
                    outer1.y = q1.y + (q1.y - q3.y) / scale;
                    outer2.x = q2.x;
                    outer2.y = q2.y;
                    outer3.x = q3.x;
                    outer3.y = q3.y;
                    outer4.x = q4.x + (q4.x - q2.x) / scale;
                    outer4.y = q4.y + (q4.y - q2.y) / scale;
                    shadowPosition = new PointF(outer3.x + (q3.x - q1.x) / scale, outer3.y + (q3.y - q1.y) / scale);
                    outer5 = null;
                    break;
                }
                // q1 and q4 coincide: four points around q2 + (q3 − q1); the inner test only moves
                // the shadow to one step past opposite, measured from pushed q1, instead of pushed
                // q2.
                if (q1.x == q4.x && q1.y == q4.y) {
                    if (q1.x == q2.x && q1.y == q3.y && q1.y < q2.y) {
                        opposite.x = q2.x - (q1.x - q3.x);
                        opposite.y = q2.y + (q3.y - q1.y);
                        outer1.x = q1.x + (q1.x - opposite.x) / scale;
                        outer1.y = q1.y + (q1.y - opposite.y) / scale;
                        outer2.x = q2.x + (q2.x - q3.x) / scale;
                        outer2.y = q2.y + (q2.y - q3.y) / scale;
                        outer3.x = q3.x + (q3.x - q2.x) / scale;
                        outer3.y = q3.y + (q3.y - q2.y) / scale;
                        outer4.x = q4.x + (q4.x - opposite.x) / scale;
                        outer4.y = q4.y + (q4.y - opposite.y) / scale;
                        shadowPosition = new PointF(opposite.x + (opposite.x - outer1.x) / scale, opposite.y + (opposite.y - outer1.y) / scale);
                        outer5 = null;
                        break;
                    }
                    opposite.x = q2.x - (q1.x - q3.x);
                    opposite.y = q2.y + (q3.y - q1.y);
                    outer1.x = q1.x + (q1.x - opposite.x) / scale;
                    outer1.y = q1.y + (q1.y - opposite.y) / scale;
                    outer2.x = q2.x + (q2.x - q3.x) / scale;
                    outer2.y = q2.y + (q2.y - q3.y) / scale;
                    outer3.x = q3.x + (q3.x - q2.x) / scale;
                    outer3.y = q3.y + (q3.y - q2.y) / scale;
                    outer4.x = q4.x + (q4.x - opposite.x) / scale;
                    outer4.y = q4.y + (q4.y - opposite.y) / scale;
                    shadowPosition = new PointF(outer2.x, outer2.y);
                    outer5 = null;
                    break;
                }
                // Fallback six-point shape whose opposite is q4 + (q2 − q1), read through outers
                // that still equal the q values.
                opposite.x = q4.x - (outer1.x - outer2.x);
                opposite.y = q4.y - (outer1.y - outer2.y);
                outer1.x = q1.x + (q1.x - opposite.x) / scale;
                outer1.y = q1.y + (q1.y - opposite.y) / scale;
                outer2.x = q2.x + (q2.x - q4.x) / scale;
                outer2.y = q2.y + (q2.y - q4.y) / scale;
                outer3.x = q2.x;
                outer3.y = q2.y;
                outer4.x = q3.x;
                outer4.y = q3.y;
                outer5 = new PointF();
                outer5.x = q3.x + (q3.x - q1.x) / scale;
                outer5.y = q3.y + (q3.y - q1.y) / scale;
                outer6 = new PointF();
                outer6.x = q4.x + (q4.x - q2.x) / scale;
                outer6.y = q4.y + (q4.y - q2.y) / scale;
                shadowPosition = new PointF(outer2.x, outer2.y);
                break;
            }
            // Right top, right bottom and origin 1 keep the front quad and leave shadowPosition
            // unchanged.
            default:
                outer5 = null;
                break;
        }
        return buildPolygon(outer1, outer2, outer3, outer4, outer5, outer6);
    }
}
