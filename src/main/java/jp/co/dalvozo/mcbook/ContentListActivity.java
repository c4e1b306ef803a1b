/*
 * Shows the contents of the book currently open in the viewer. The header gets the book cover and
 * name, and each list row gets a thumbnail, a name, a reading-position text from the saved auto
 * bookmark and a description, all pulled from ViewerInfo. Rows are built once in onCreate as maps
 * keyed by mapKeys and bound to viewIds by a SimpleAdapter. Tapping a row saves the scroll state
 * in static fields, returns the tapped index as the "content" extra with RESULT_OK, and finishes.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * 現在の書籍組みに含まれるコンテンツの一覧を表示するアクティビティ
 */
public class ContentListActivity extends Activity {
	/**
	 * Intent extra key; its string value is passed to Bookmarks.loadAutoBookmark along with each
	 * content directory.
	 */
	public static final String CONTENT_ID = "CONTENT_ID";

	/**
	 * Parallel to viewIds: the key at each index is bound to the view id at the same index, so
	 * both arrays must keep the same order and length.
	 */
	private static final String[] mapKeys = new String[]{
			"cover",
			"name",
			"size",
			"description",
	};

	private static final int[] viewIds = new int[]{
			R.id.mor_content_item_cover,
			R.id.mor_content_item_name,
			R.id.mor_content_item_size,
			R.id.mor_content_item_description,
	};

	private ListView listView = null;
	/**
	 * Static so the scroll position survives this activity being finished and recreated; set on
	 * item click and applied in onCreate.
	 */
	private static int savedPosition = 0;
	private static int savedTop = 0;

	private MCBookApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = MCBookApplication.getInstance();

		setContentView(R.layout.mor_content_list);

		listView = (ListView) findViewById(R.id.mor_content_list);

		ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();

		int contentCount = viewerInfo.getContentCount();
		byte[] coverImage = viewerInfo.getCoverImage();
		final Bitmap coverBitmap = (coverImage != null) ?
				BitmapFactory.decodeByteArray(coverImage, 0, coverImage.length) : null;
		if (coverBitmap != null) {
			ImageView coverView = (ImageView) findViewById(R.id.mor_content_cover);
			coverView.setImageBitmap(coverBitmap);
			coverView.setScaleType(ScaleType.FIT_CENTER);
		}

		TextView nameView = (TextView) findViewById(R.id.mor_content_name);
		nameView.setText(viewerInfo.getBIContentName());
		nameView.setBackgroundColor(Color.WHITE);
		nameView.setTextColor(Color.BLACK);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < contentCount; i++) {
			String contentName = viewerInfo.getContentName(i);
			// Missing names and directories fall back to a placeholder, and the directory
			// placeholder is then also used for the bookmark, description and thumbnail lookups.
			if (contentName == null) {
				contentName = "----";
			}
			String contentDir = viewerInfo.getContentDir(i);
			if (contentDir == null) {
				contentDir = "----";
			}

			Bookmark bookmark = Bookmarks.loadAutoBookmark(this, getIntent().getStringExtra(CONTENT_ID), contentDir);

			String contentSize = "未読";

			if (bookmark != null) {
				// Position as a percentage of the content size, e.g. position 250 in content of
				// size 1000 gives 25.0, shown as 位置：25.0%; rows with no auto bookmark keep 未読.
				float rate = ((float)bookmark.getPosition() / (float)viewerInfo.getContentSize(i)) * 100;
				contentSize = String.format("位置：%3.1f%%", rate);
			}

			String description = viewerInfo.getDescriptionText(contentDir);

			Bitmap coverimage = loadContentThumbnail(viewerInfo, contentDir);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put(mapKeys[0], coverimage);
			map.put(mapKeys[1], contentName);
			map.put(mapKeys[2], contentSize);
			map.put(mapKeys[3], description);
			list.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.mor_content_list_item, mapKeys, viewIds);

		adapter.setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepr) {
				boolean bound = false;
				// Only the cover view is handled here; returning false for the other views lets
				// SimpleAdapter bind their text itself.
				if (view.getId() == R.id.mor_content_item_cover) {
					bound = true;

					if (view instanceof ImageView) {
						// A row with no decoded thumbnail shows the default app icon.
						if (data == null || !(data instanceof Bitmap)) {
							((ImageView) view).setImageResource(R.drawable.mor_icon);
						}
						else {
							((ImageView) view).setImageBitmap((Bitmap) data);
						}
					}
				}
				return bound;
			}
		});

		listView.setAdapter(adapter);
		listView.setSelectionFromTop(savedPosition, savedTop);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				savedPosition = listView.getFirstVisiblePosition();
				// Top offset of the first visible row, so setSelectionFromTop restores the exact
				// pixel scroll and not just the row.
				savedTop = listView.getChildAt(0).getTop();

				setResult(RESULT_OK, new Intent().putExtra("content", position));
				finish();
			}
		});
	}

	/**
	 * Decodes the content's image at reduced size. Only the bounds are read first, then
	 * inSampleSize is the larger of width/150 and height/300 in integer division. A 600x900 image
	 * gives max(4,3)=4 and decodes at 150x225. Returns null when ViewerInfo has no image bytes.
	 */
	private static Bitmap loadContentThumbnail(ViewerInfo vi, String dir) {
		String s = "";
		byte[] b=dir.getBytes();
		for(int ix=0;ix<b.length;ix++){
			s += String.format("%x,", b[ix]);
		}

		byte[] imgbuf = vi.getContentImage(dir);
		Bitmap bitmap = null;
		if (imgbuf != null) {
			Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length, options);

			int thw = 150;
			int thh = 300;
			int ss = Math.max(
					options.outWidth / thw,
					options.outHeight / thh);

			options.inJustDecodeBounds = false;
			options.inSampleSize = ss;
			bitmap = BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length, options);
		}
		return bitmap;

	}

}
