/*
 * Computes page-curl geometry from a touch point and the corner or edge the flip began at.
 * computeFoldPoint gives the fold position, either directly or through computeCurlPoint when an
 * edge is dragged on the fixed-spine side. computeEndPoint gives the target the flip settles at,
 * and advanceSmoothing eases drag positions. The page rect, page mode, spine and origin are shared
 * state, and the fold methods record which mirroring they applied in verticalFlip and
 * horizontalFlip. smoothedPoint must be set before advanceSmoothing is called, and fixedPoint must
 * be set before computeEndPoint is called for edge origins.
 */
package jp.co.dalvozo.mcbook.widget;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.util.Log;

final class CurlPageFlip {
	private boolean debugLog = false;

	public final double M_PI  = 3.14159265358979323846;
	public final double M_PI_2 = 1.57079632679489661923;

	/**
	 * A Left or Right spine changes the mirroring in computeFoldPoint and the targets in
	 * computeEndPoint.
	 */
	public enum MCBVPageFlipFixedSpine
	{
		MCBVPageFlipFixedSpineFree,
		MCBVPageFlipFixedSpineLeft,
		MCBVPageFlipFixedSpineRight
		
	}

	/**
	 * Left* values count as the left side and Right* values as the right side.
	 */
	public enum PageFlipOrigin
	{
		PageFlipFromNowhere,
		PageFlipFromLeft,
		PageFlipFromLeftTop,
		PageFlipFromLeftBottom,
		PageFlipFromRight,
		PageFlipFromRightTop,
		PageFlipFromRightBottom
	}

	// Member
	public PageFlipOrigin origin;		// page flip origin
	
	/**
	 * Halved by setPageRect in single-page mode.
	 */
	float  pageWidth;					// page width
	float  pageHeight;					// page height
	public RectF pageRect;				// page size
	
	PointF fixedPoint;					// fixed point
	public boolean              twoPage;            // two page mode flag
	public MCBVPageFlipFixedSpine fixedSpine;          // fixed spine

	float curlFactor;            	// curl factor

	PointF lastPoint;
	PointF smoothedPoint;
	
	/**
	 * Hold the mirroring applied by the last fold computation.
	 */
	boolean	verticalFlip  = false;
	boolean	horizontalFlip  = false;

	/**
	 * Plain holders that are created here and filled in elsewhere.
	 */
	public PageFlipRegion frontRegion;    // front page visible
	public PageFlipRegion backRegion;     // back page visible
	public PageFlipRegion foldRegion;     // fold region
	public PageFlipRegion turnRegion;     // turn back side visible

	public PageFlipShadow frontShadow;    // shadow of front page
	public PageFlipShadow backShadow;     // shadow of back page
	public PageFlipShadow foldShadow;     // shadow of folding page
	public PageFlipShadow turnShadow;     // shadow of turning back page


	public CurlPageFlip( RectF r, boolean two ) {
		fixedSpine = MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineFree;
		// Must be assigned before setPageRect, which reads it to decide whether to halve the
		// width.
		twoPage = two;

		setPageRect( r );

		origin = PageFlipOrigin.PageFlipFromRightBottom;

		curlFactor = 0.1f;

		frontRegion = new PageFlipRegion();
		backRegion = new PageFlipRegion();
		foldRegion = new PageFlipRegion();
		turnRegion = new PageFlipRegion();

		frontShadow = new PageFlipShadow();
		backShadow = new PageFlipShadow();
		foldShadow = new PageFlipShadow();
		turnShadow = new PageFlipShadow();
	}

	public final PointF mirrorPoint( PointF p, boolean upDown, boolean rightLeft )
	{
		PointF m = new PointF();

		if ( rightLeft ) {
			// Reflects x across the rect's vertical centre: with left 0 and width 200, x 50
			// becomes 150.
			m.x = pageRect.left + (pageRect.width() - (p.x - pageRect.left));
		}
		else {
			m.x = p.x;
		}

		if ( upDown ) {
			m.y = pageRect.top + (pageRect.height() - (p.y - pageRect.top));
		}
		else {
			m.y = p.y;
		}

		return m;
	}

    /* the following 2 functions compute addition / subtraction with the y-axis flipped
     (y-axis is upward) */
	public static PointF subtractFlipY( PointF p1, PointF p2){
		// Treats y as pointing upward: p1 (10,30) minus p2 (0,10) gives (10,-20).
		PointF pF =new PointF(p1.x - p2.x, -(p1.y - p2.y));
		return pF;
	}

	public static PointF addFlipY( PointF p1, PointF p2){
		// Adds a y-up vector p1 to the screen point p2, so addFlipY(subtractFlipY(a,b), b) gives a
		// back.
		PointF pF =new PointF(p1.x + p2.x, p2.y - p1.y);
		return pF;
	}

	// private
	private PointF computeCurlPoint( PointF touch, PointF origin0, PageFlipOrigin orig )
	{
		PointF n0;
		PointF nNew;
		PointF d;
		float  adj;
		float  opp;
		float  turnPageRadius;
		double newAngle;

		boolean rightLeft;
		boolean upDown;

		PointF o;
		PointF t;
		PointF odtemp;
		PointF omovedtemp;
		PointF pdvectorPost;
		PointF tmovedtemp;
		PointF vDiffVec;
		PointF tOutPix;
		PointF tdvectorPostFlip;

		float  sinMultiplier;
		float cosMultiplier;
		PointF offsetf;

		// bRight is true for the Left origins, and rightLeft is its inverse.
		boolean bRight = ( orig == PageFlipOrigin.PageFlipFromLeft || orig == PageFlipOrigin.PageFlipFromLeftTop || orig == PageFlipOrigin.PageFlipFromLeftBottom );
		rightLeft = !bRight;
		// True when the touch is above the origin point.
		upDown = touch.y < origin0.y;


		if ( bRight )
		{
			// o is the bottom of the chosen page edge, and t is that edge's midpoint.
			o = new PointF( pageRect.left,  pageRect.top + pageRect.height());
			t = new PointF( pageRect.left,  pageRect.top + pageRect.height()/2);
		}
		else
		{
			o = new PointF( pageRect.left + pageWidth,  pageRect.top + pageRect.height());
			t = new PointF( pageRect.left + pageWidth, pageRect.top + pageRect.height()/2);
		}

		// vectors of the origin and touch points relative to the middle of the page edge
		odtemp = subtractFlipY(origin0, t);
		pdvectorPost = subtractFlipY(touch, t);

		// mirror the vectors
		if ( rightLeft )
		{
			// Mirroring brings every drag into one quadrant, so the same formulas apply to all of
			// them.
			odtemp.x = -odtemp.x;
			pdvectorPost.x = -pdvectorPost.x;
		}
		if ( upDown )
		{
			odtemp.y = -odtemp.y;
			pdvectorPost.y = -pdvectorPost.y;
		}

		omovedtemp = addFlipY(odtemp, t);
		tmovedtemp = addFlipY(pdvectorPost, t);

		d = subtractFlipY(omovedtemp, o);
		// Only the vertical offset of the origin from o is kept.
		d.x = 0;
		vDiffVec = subtractFlipY(tmovedtemp, addFlipY(d, o));
		tOutPix = subtractFlipY(tmovedtemp, o);

		// radius of the turning page, clamped to the page width
		adj = Math.abs(vDiffVec.x);
		// A zero horizontal difference would divide by zero, so opp is set to 0 instead.
		if ( Math.abs(vDiffVec.x) == 0 )
			opp = 0;
		else
			opp = Math.abs(tOutPix.y)*Math.abs(vDiffVec.y)/Math.abs(vDiffVec.x);
		turnPageRadius = adj - opp;
		// The radius is clamped to the range 0 to pageWidth.
		if ( turnPageRadius < 0 ) turnPageRadius = 0;
		if ( turnPageRadius > pageWidth ) turnPageRadius = pageWidth;

		n0 = new PointF(turnPageRadius,0);
		n0= addFlipY(n0, o);

		tdvectorPostFlip = subtractFlipY(tmovedtemp,n0);
		// Doubles the angle of the vector from n0 to the touch point.
		newAngle = (float)(Math.atan2( tdvectorPostFlip.y, tdvectorPostFlip.x ) * 2.0);

		offsetf = new PointF( pageWidth - turnPageRadius, 0 );

		cosMultiplier = FloatMath.cos((float) newAngle);
		sinMultiplier = FloatMath.sin((float) newAngle);

		// A point at distance pageWidth minus radius from n0, at newAngle with y up. A radius of 0
		// and an angle of 0 give n0 plus (pageWidth, 0).
		nNew = new PointF( offsetf.x * cosMultiplier , offsetf.x * sinMultiplier );

		nNew = addFlipY(nNew, n0);

		if ( !bRight )
		{
			// Shifts the result back one page width for right-side origins.
			nNew.x = nNew.x - pageWidth;
		}

		verticalFlip = upDown;
		horizontalFlip = rightLeft;

		return nNew;
	}

	public final PointF computeFoldPoint( PointF touch, PointF opposite, PageFlipOrigin orig )
	{
		PointF p0;

		// Every origin other than plain Left or Right, including Nowhere, counts as a corner.
		boolean corner = orig != PageFlipOrigin.PageFlipFromLeft && orig != PageFlipOrigin.PageFlipFromRight;
		boolean rightLeft = orig == PageFlipOrigin.PageFlipFromLeft || orig == PageFlipOrigin.PageFlipFromLeftTop || orig == PageFlipOrigin.PageFlipFromLeftBottom;
		boolean upDown;

		if ( fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft && orig == PageFlipOrigin.PageFlipFromLeft )
		{
			p0 = computeCurlPoint( touch, opposite, orig );
		}
		else if ( fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight && orig == PageFlipOrigin.PageFlipFromRight )
		{
			p0 = computeCurlPoint( touch, opposite, orig );
		}
		else
		{
			// With a fixed spine, the horizontal mirroring is inverted on the spine's side.
			if ( fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft && rightLeft ||
					fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight && !rightLeft )
				rightLeft = !rightLeft;

			if ( corner )
			{
				upDown = orig == PageFlipOrigin.PageFlipFromLeftTop || orig == PageFlipOrigin.PageFlipFromRightTop;
			}
			else
			{
				// For an edge drag, this is true when the touch is below the opposite point.
				upDown = touch.y > opposite.y;
			}


			PointF myopposite = mirrorPoint( opposite, upDown, rightLeft );
			PointF mytouch = mirrorPoint( touch, upDown, rightLeft );

			if ( corner )
			{
				// For a corner drag, the fold point is simply the mirrored touch.
				p0 = new PointF( mytouch.x, mytouch.y );
			}
			else
			{
				PointF o = new PointF( pageRect.left + pageRect.width(), pageRect.top + pageRect.height());
				PointF d = subtractFlipY( myopposite, o);
				d.x = 0;

				PointF t = subtractFlipY( mytouch, addFlipY( d, o ) );

				double dv = (float)Math.atan2( t.y , t.x );
				// Equals 2·dv − 3π/2. With dv = π/2 this gives −π/2, so H2 = 0 and V2 = |d.y|.
				float newAngle = (float)( dv - ( M_PI_2 + (M_PI - dv) ) );

				float H2 = Math.abs(d.y*FloatMath.cos( newAngle ));
				float V2 = Math.abs(d.y*FloatMath.sin( newAngle ));

				PointF n = new PointF( H2, V2);
				// The result stays in mirrored coordinates, and the caller reads the flags to map
				// it back.
				p0 = new PointF( mytouch.x - n.x, mytouch.y + n.y);
			}
			verticalFlip = upDown;
			horizontalFlip = rightLeft;
		}

		return p0;
	}


	// public
	public final boolean advanceSmoothing( PointF p, boolean forward )
	{
		boolean f;
		// Copies p, so the caller may reuse its point.
		lastPoint = new PointF(p.x, p.y);

		if ( forward )
		{
			// Moving forward jumps straight to the target and always reports true.
			smoothedPoint.x = lastPoint.x;
			smoothedPoint.y = lastPoint.y;
			f = true;
		}
		else
		{
			// Moving backward covers 40% of the remaining gap per call, so 0 toward 100 goes 40,
			// 64 and so on. The call returns true until the rounded x step is 0, and the y step is
			// not checked.
			float dx = (lastPoint.x-smoothedPoint.x)*0.4f;
			float dy = (lastPoint.y-smoothedPoint.y)*0.4f;
			smoothedPoint.x += dx;
			smoothedPoint.y += dy;

			f = Math.round(dx) != 0;
		}

		return f;
	}

	// public
	public final PointF computeEndPoint( boolean forward )
	{
		PointF endPoint = new PointF();

		switch ( origin )
		{
			case PageFlipFromLeft:
			case PageFlipFromLeftTop:
			case PageFlipFromLeftBottom:
				{
					if (twoPage && fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft && origin != PageFlipOrigin.PageFlipFromLeft )
					{
						if(debugLog){Log.d("FlipForm : ", "Left-2P");}
						// For a two-page left-spine corner drag, forward lands one width right of
						// left and backward one width left of it.
						endPoint.x = forward ? pageRect.left+pageRect.width()  : pageRect.left-pageRect.width() ;
					}
						else if (fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
							if(debugLog){Log.d("FlipForm : ", "Right-Back");}
							// With a right spine, the left side's forward target lies two widths
							// from left.
							endPoint.x = forward ? pageRect.left+(pageRect.width()*2)  : pageRect.left;
					}		  else
					{

						if(debugLog){Log.d("FlipForm : ", "Left-Other");}
						endPoint.x = forward ? pageRect.left+pageRect.width()   : pageRect.left;
					}
				}
				break;

			case PageFlipFromRight:
			case PageFlipFromRightTop:
			case PageFlipFromRightBottom:
			default:
				{
					if (twoPage && fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight && origin != PageFlipOrigin.PageFlipFromRight)
					{
						if(debugLog){Log.d("FlipForm : ", "Right-2P");}
						// For a two-page right-spine corner drag, backward reaches two widths
						// right of left.
						endPoint.x = forward ? pageRect.left : pageRect.left+(pageRect.width()*2);
					} else
					{
						if (fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft)
						{
							if(debugLog){Log.d("FlipForm : ", "Right-Next");}
							// With a left spine, the right side's forward target lies one width
							// left of pageRect.left.
							endPoint.x = forward ? pageRect.left - pageRect.width()  : pageRect.left + pageRect.width();
						}
						else{
							if(debugLog){Log.d("FlipForm : ", "Right-Other");}
							endPoint.x = forward ? pageRect.left        : pageRect.left + pageRect.width();
						}
					}
				}
				break;
		}

		// Corner drags finish on the top or bottom edge, and edge drags and Nowhere keep
		// fixedPoint.y.
		switch ( origin )
		{
			case PageFlipFromLeftTop:
			case PageFlipFromRightTop:
				endPoint.y = pageRect.top;
				break;

			case PageFlipFromLeftBottom:
			case PageFlipFromRightBottom:
				endPoint.y = pageRect.top + pageRect.height();
				break;

			default:
				endPoint.y = fixedPoint.y;
				break;
		}
		if(debugLog){Log.d("EndPoint : ", "x="+endPoint.x+":y="+endPoint.y);}
		return endPoint;
	}

	// public
	public final PageFlipOrigin getSide()
	{
		// Reduces the six directional values to Left or Right, and Nowhere is passed through
		// unchanged.
		return origin == PageFlipOrigin.PageFlipFromNowhere ? PageFlipOrigin.PageFlipFromNowhere :
			origin == PageFlipOrigin.PageFlipFromRight || origin == PageFlipOrigin.PageFlipFromRightTop || origin == PageFlipOrigin.PageFlipFromRightBottom ?
			PageFlipOrigin.PageFlipFromRight : PageFlipOrigin.PageFlipFromLeft;
	}

	public final void setPageRect( RectF r )
	{
		pageRect = r;
		pageWidth = pageRect.width();
		pageHeight = pageRect.height();

		// In single-page mode pageWidth is half of the rect's width.
		if ( !twoPage ) pageWidth /= 2.0f;
	}
	
	public class PageFlipRegion
    {
	public PointF p1 = new PointF();
	public PointF p2 = new PointF();
	public PointF p3 = new PointF();
	public PointF p4 = new PointF();
	public PointF offset = new PointF();
    	public double angle = 0.0; 
    	public PointF controlPoint = new PointF();
    	public PointF anchorPoint = new PointF();
    }
    
    public class PageFlipShadow
    {
    	public PointF from = new PointF();
    	public PointF to = new PointF();
    }
}
