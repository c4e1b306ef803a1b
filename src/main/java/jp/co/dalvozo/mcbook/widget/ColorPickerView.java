package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import jp.co.dalvozo.mcbook.R;

/*
 * class: ColorPickerView
 *
 * color picker
 * 
 */

public class ColorPickerView extends GridView {
	/**
	 * ARGB values with a 0xFF alpha, so every swatch is opaque.
	 */
	private int[] colors = { 0xFFFBA9DB, 0xFFFFB94F, 0xFFF4E767, 0xFFD9BDEE, 0xFF8DC6F3, 0xFFC9E973 };

	/*
	 * ColorAdapter
	 * 
	 */
	public class ColorAdapter extends BaseAdapter {
		private Context context;
		private int[] colors;
		private int layoutResId = 0;
		
		/**
		 * Constructor
		 * 
		 * @param ctx Context
		 * @param colors int[]
		 */
		public ColorAdapter(Context ctx, int[] colors) {
			this(ctx, 0, colors);
		}
		
		/**
		 * Constructor
		 * 
		 * @param ctx Context
		 * @param layoutResourceId layout resource ID
		 * @param colors int[]
		 */
		public ColorAdapter(Context ctx, int layoutResourceId, int[] colors) {
			context = ctx;
			layoutResId = layoutResourceId;
			// The array is cloned, so later changes to the caller's array do not reach the
			// adapter.
			this.colors = colors.clone();
		}

		/*
		 * @see BaseAdapter.getCount()
		 */
		@Override
		public int getCount() {
			return colors.length;
		}

		/*
		 * @see BaseAdapter.getItem()
		 */
		@Override
		public Object getItem(int position) {
			// The position must lie within 0 to getCount() - 1.
			return Integer.valueOf(colors[position]);
		}

		/*
		 * @see BaseAdapter.getItemId()
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * @see BaseAdapter.getView()
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A view is inflated only when a layout id above 0 was given. Otherwise convertView is
			// returned as it is.
			if (v == null && layoutResId > 0) {
				// Inflated without a parent, so the root's own layout attributes are not applied
				// through a parent.
				v = View.inflate(context, layoutResId, null);
			}
			
			// The colour is set only when the layout root is a ColorIconView. Any other root is
			// returned unchanged.
			if (v instanceof ColorIconView) {
				((ColorIconView)v).setColor(colors[position]);
			}
			
			return v;
		}
	};
	
	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final int layoutResId = R.layout.mor_color_icon;
		// The adapter keeps its own copy of colors, so changing the field afterwards does not
		// alter the grid.
		ColorAdapter adapter = new ColorAdapter(getContext(), layoutResId, colors);
		setAdapter(adapter);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context Context
	 */
	public ColorPickerView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/*
	 * @see View.onDraw()
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/*
	 * @see View.onTouchEvent()
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		
		return ret;
	}
}
