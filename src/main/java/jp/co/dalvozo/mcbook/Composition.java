/*
 * Wraps a native library, reached through JNI, that lays out a book's text into pages and answers
 * queries about the result, such as per-page image, anchor and link data, text rectangles,
 * full-text search and book metadata. A caller first sets a data source, either a file or
 * directory or a path read through an AssetManager. It then prepares that source synchronously or
 * on a worker thread, composites pages by page number or by text position, and queries the
 * composited result. One int state field orders these calls, and most public methods throw
 * IllegalStateException when called too early. The nested Parcelable classes carry native results
 * between Android components, each writing and reading its fields in one fixed order.
 */
package jp.co.dalvozo.mcbook;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

public class Composition {
	/**
	 * Created by prepareAsync on the calling thread; the worker thread posts the onPrepared
	 * callback through it so the listener runs back on that thread.
	 */
	private Handler handler = null;
	/**
	 * Worker of the current prepareAsync. cancelAsyncPrepare sets it to null, which the worker
	 * checks before preparing and before posting, and prepare compares against it to allow a call
	 * in state 2.
	 */
	private Thread prepareThread = null;
		
	/**
	 * Value returned by the native initializer; reset and release pass it to nativeFinalize and
	 * then set it back to 0.
	 */
	private int handle = 0;
	private AssetManager assetManager = null;
	/**
	 * Absolute path for a File source, or the given path for an AssetManager source; handed
	 * unchanged to the native initializer.
	 */
	private String dataSourcePath = null;
	/**
	 * For a File source this comes from File.isFile(), so a directory gives false.
	 */
	private boolean dataSourceIsFile = false;
	/**
	 * Absolute copy of the constructor's resource directory; only its path string reaches native
	 * code.
	 */
	private File resourceDir = null;
	/**
	 * Both constructors overwrite this default before setDataSource runs.
	 */
	private int dpi = 160;
	/**
	 * Lifecycle values: 0 no source, 1 source set, 2 preparing on a worker, 3 prepared, 5 at least
	 * one page composited. No code here sets 4, so state < 3 and isPrepared both accept exactly 3
	 * and 5; reset and release return it to 0.
	 */
	private int state = 0;
	
	/**
	 * Read only when the posted callback runs, so a listener set after prepareAsync but before the
	 * post is still called.
	 */
	private OnPreparedListener preparedListener = null;
	
	public interface OnPreparedListener {		
		/**
		 * prepareAsync always passes status 0 here and calls it on the thread that called
		 * prepareAsync.
		 */
		void onPrepared(Composition composition, int status);
	}
	
	/**
	 * Indices into the int array from nativeGetParameters. setParameters(Parameters) and the
	 * single-field setters overwrite only these slots and write every other slot back unchanged.
	 */
	public static final int PARAM_DIRECTION = 0;
	public static final int PARAM_RUBY_MODE = 1;
	public static final int PARAM_KANJI_FONT = 2;
	public static final int PARAM_KANA_FONT = 3;
	public static final int PARAM_CHARACTOR_SIZE = 6;
	public static final int PARAM_CHARACTOR_FEED = 7;
	public static final int PARAM_STROKE_COLOR = 9;
	public static final int PARAM_FILL_COLOR = 10;
	public static final int PARAM_LINE_FEED = 12;
	public static final int PARAM_NEGA_MODE = 23;
	public static final int PARAM_AUTO_COLUMN = 24;
	
	/**
	 * One font entry returned by nativeGetFontInfo; type is compared against KANJI or KANA.
	 */
	public static class FontInfo implements Parcelable {
		public static final int KANJI = 0;
		public static final int KANA = 1;
		
		public int id;
		public int type;
		public String label;
		
		public FontInfo() {

		}
		
		/**
		 * Copy constructor; info.label must be non-null because it is passed to new String.
		 */
		public FontInfo(FontInfo info){
			this.id = info.id;
			this.type = info.type;
			this.label = new String(info.label);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Reads id, type, label in the same order writeToParcel writes them; changing one side
		 * alone corrupts every later field.
		 */
		private FontInfo(Parcel in) {
			id = in.readInt();
			type = in.readInt();
			label = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(type);
			dest.writeString(label);
		}
		
		/**
		 * Creator that Parcelable requires so Parcel.readParcelable and Intents can rebuild
		 * instances.
		 */
		public static final Creator<FontInfo> CREATOR = new Creator<FontInfo>() {

			@Override
			public FontInfo createFromParcel(Parcel source) {
				return new FontInfo(source);
			}

			@Override
			public FontInfo[] newArray(int size) {
				return new FontInfo[size];
			}
		};
		
	}
	
	/**
	 * Snapshot of the layout settings kept in the native parameter array; each field maps to the
	 * slot of the PARAM_ constant with the matching name.
	 */
	public static class Parameters implements Parcelable {
		public int direction;
		public int rubyMode;
		public int autoColumn;
		public int kanjiFont;
		public int kanaFont;
		public int charactorSize;
		public int charactorFeed;
		public int strokeColor;
		public int fillColor;
		public int lineFeed;
		public int negaMode;
		
		public Parameters() {

		}
		
		public Parameters(Parameters parameters) {
			this.direction = parameters.direction;
			this.rubyMode = parameters.rubyMode;
			this.autoColumn = parameters.autoColumn;
			this.kanjiFont = parameters.kanjiFont;
			this.kanaFont = parameters.kanaFont;
			this.charactorSize = parameters.charactorSize;
			this.charactorFeed = parameters.charactorFeed;
			this.strokeColor = parameters.strokeColor;
			this.fillColor = parameters.fillColor;
			this.lineFeed = parameters.lineFeed;
			this.negaMode = parameters.negaMode;
		}
		
		/**
		 * Overwrites this instance in place, so every holder of this reference sees the new
		 * values, unlike the copy constructor which makes a new object.
		 */
		public void set(Parameters parameters) {
			this.direction = parameters.direction;
			this.rubyMode = parameters.rubyMode;
			this.autoColumn = parameters.autoColumn;
			this.kanjiFont = parameters.kanjiFont;
			this.kanaFont = parameters.kanaFont;
			this.charactorSize = parameters.charactorSize;
			this.charactorFeed = parameters.charactorFeed;
			this.strokeColor = parameters.strokeColor;
			this.fillColor = parameters.fillColor;
			this.lineFeed = parameters.lineFeed;
			this.negaMode = parameters.negaMode;
		}
		
		/**
		 * Order must match writeToParcel exactly; ViewerSettings nests three of these, so a change
		 * here shifts every field read after them.
		 */
		private Parameters(Parcel in) {
			direction = in.readInt();
			rubyMode = in.readInt();
			autoColumn = in.readInt();
			kanjiFont = in.readInt();
			kanaFont = in.readInt();
			charactorSize = in.readInt();
			charactorFeed = in.readInt();
			strokeColor = in.readInt();
			fillColor = in.readInt();
			lineFeed = in.readInt();
			negaMode = in.readInt();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(direction);
			dest.writeInt(rubyMode);
			dest.writeInt(autoColumn);
			dest.writeInt(kanjiFont);
			dest.writeInt(kanaFont);
			dest.writeInt(charactorSize);
			dest.writeInt(charactorFeed);
			dest.writeInt(strokeColor);
			dest.writeInt(fillColor);
			dest.writeInt(lineFeed);
			dest.writeInt(negaMode);
		}
		
		public static final Creator<Parameters> CREATOR = new Creator<Parameters>() {

			@Override
			public Parameters createFromParcel(Parcel source) {
				return new Parameters(source);
			}

			@Override
			public Parameters[] newArray(int size) {
				return new Parameters[size];
			}

		};
		
		/**
		 * True only for another Parameters with all eleven int fields equal; null or any other
		 * type gives false.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			// instanceof is already false for null, so the null test only makes the intent
			// explicit.
			if ((o != null) && (o instanceof Parameters)) {
				Parameters parameters = (Parameters)o;
				
				if ((direction == parameters.direction) && (rubyMode == parameters.rubyMode) && (autoColumn == parameters.autoColumn) && (kanjiFont == parameters.kanjiFont) && (kanaFont == parameters.kanaFont) && (charactorSize == parameters.charactorSize) && (charactorFeed == parameters.charactorFeed) && (strokeColor == parameters.strokeColor) && (fillColor == parameters.fillColor) && (lineFeed == parameters.lineFeed) && (negaMode == parameters.negaMode)) {
					result = true;
				}
			}
			
			return result;
		}
		
		/**
		 * Fields print in a different order from their declaration, with autoColumn last.
		 */
		public String toString() {
			return String.format("direction=%d;rubyMode=%d;kanjiFont=%d;kanaFont=%d;charactorSize=%d;charactorFeed=%d;strokeColor=%d;fillColor=%d;lineFeed=%d;negaMode=%d;autoColumn=%d", direction, rubyMode, kanjiFont, kanaFont, charactorSize, charactorFeed, strokeColor, fillColor, lineFeed, negaMode, autoColumn);
		}
	}
	
	/**
	 * One image entry from the native image-info methods; the object does not record which of the
	 * four getters produced it.
	 */
	public static class ImageInfo implements Parcelable {
		public int id;
		public int size;
		public int sizeMode;
		public int groupMode;
		public int groupNum;
		public int x;
		public int y;
		public int width;
		public int height;
		public String caption;
		
		public ImageInfo(){	
			
		}
		
		/**
		 * info.caption must be non-null because it is passed to new String.
		 */
		public ImageInfo(ImageInfo info){
			this.id = info.id;
			this.size = info.size;
			this.sizeMode = info.sizeMode;
			this.groupMode = info.groupMode;
			this.groupNum = info.groupNum;
			this.x = info.x;
			this.y = info.y;
			this.width = info.width;
			this.height = info.height;
			this.caption = new String(info.caption);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}	
		
		
		/**
		 * Nine ints then the caption, matching writeToParcel.
		 */
		private ImageInfo(Parcel in) {
			id = in.readInt();
			size = in.readInt();
			sizeMode = in.readInt();
			groupMode = in.readInt();
			groupNum = in.readInt();
			x = in.readInt();
			y = in.readInt();
			width = in.readInt();
			height = in.readInt();
			caption = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(size);
			dest.writeInt(sizeMode);
			dest.writeInt(groupMode);
			dest.writeInt(groupNum);
			dest.writeInt(x);
			dest.writeInt(y);
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeString(caption);
		}
		
		
		   public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>()  {

				@Override
				public ImageInfo createFromParcel(Parcel in) {
					return new ImageInfo(in);
				}

				@Override
				public ImageInfo[] newArray(int size) {
					return new ImageInfo[size];
				}
		    	   
		    };
		
	}
	
	/**
	 * Built by getContentInfo from a consecutive pair of native strings.
	 */
	public static class ContentInfo implements Parcelable {
		public String label;
		public String name;
		
		public ContentInfo(){
			
		}
		
		/**
		 * Both label and name must be non-null.
		 */
		public ContentInfo(ContentInfo info) {
			this.label = new String(info.label);
			this.name = new String(info.name);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		private ContentInfo(Parcel in) {
			label = in.readString();
			name = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(label);
			dest.writeString(name);
		}
		
		public static final Creator<ContentInfo> CREATOR = new Creator<ContentInfo>() {

			@Override
			public ContentInfo createFromParcel(Parcel source) {
				return new ContentInfo(source);
			}

			@Override
			public ContentInfo[] newArray(int size) {
				return new ContentInfo[size];
			}
			
		};
	}
	
	/**
	 * Anchor data returned by nativeGetAnchorInfo; attrType is meant to be compared with the
	 * constants declared here.
	 */
	public static class AnchorInfo implements Parcelable {
		public static final int NO_SUPPORT = 0;
		public static final int LABEL = 1;
		public static final int TEXT_POSITION = 2;
		public static final int HTTP = 3;
		public static final int EMAIL = 4;
		public static final int TEL = 5;
		public static final int SMS = 6;
		public static final int AUDIO = 7;
		
		public String attrText;
		public int attrType;
		public int textPos;
		
		public AnchorInfo() {
			
		}
		
		/**
		 * attrText must be non-null.
		 */
		public AnchorInfo(AnchorInfo info) {
			this.attrText = new String(info.attrText);
			this.attrType = info.attrType;
			this.textPos = info.textPos;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		private AnchorInfo(Parcel in) {
			attrText = in.readString();
			attrType = in.readInt();
			textPos = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(attrText);
			dest.writeInt(attrType);
			dest.writeInt(textPos);
		}
		
		public static final Creator<AnchorInfo> CREATOR = new Creator<AnchorInfo>() {

			@Override
			public AnchorInfo createFromParcel(Parcel source) {
				return new AnchorInfo(source);
			}

			@Override
			public AnchorInfo[] newArray(int size) {
				return new AnchorInfo[size];
			}
			
		};
		
	}
	
	
	/**
	 * Page summary filled by the PageInfo overloads of compositeByPageNumber and
	 * compositeByTextPosition from a ten-int native result.
	 */
	public static class PageInfo implements Parcelable {
		public int separationImageInfoNumber;
		public int integrationImageInfoNumber;
		public int gaijiImageInfoNumber;
		public int anchorInfoNumber;
		public int pageNumber;
		public boolean isLastPage;
		public int startTextPosition;
		public int endTextPosition;
		public int htmlContentNumber;
		public int refImageInfoNumber;
		
		public PageInfo() {
			
		}
		
		public PageInfo(PageInfo info) {
			this.separationImageInfoNumber = info.separationImageInfoNumber;
			this.integrationImageInfoNumber = info.integrationImageInfoNumber;
			this.gaijiImageInfoNumber = info.gaijiImageInfoNumber;
			this.anchorInfoNumber = info.anchorInfoNumber;
			this.pageNumber = info.pageNumber;
			this.isLastPage = info.isLastPage;
			this.startTextPosition = info.startTextPosition;
			this.endTextPosition = info.endTextPosition;
			this.htmlContentNumber = info.htmlContentNumber;
			this.refImageInfoNumber = info.refImageInfoNumber;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * The boolean travels as an int, and only 1 reads back as true. Parcel order puts
		 * isLastPage sixth, while the native result array holds it at index 7, so the two orders
		 * must be maintained separately.
		 */
		private PageInfo(Parcel in) {
			separationImageInfoNumber = in.readInt();
			integrationImageInfoNumber = in.readInt();
			gaijiImageInfoNumber = in.readInt();
			anchorInfoNumber = in.readInt();
			pageNumber = in.readInt();
			isLastPage = (in.readInt() == 1) ? true : false;
			startTextPosition = in.readInt();
			endTextPosition = in.readInt();
			htmlContentNumber = in.readInt();
			refImageInfoNumber = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(separationImageInfoNumber);
			dest.writeInt(integrationImageInfoNumber);
			dest.writeInt(gaijiImageInfoNumber);
			dest.writeInt(anchorInfoNumber);
			dest.writeInt(pageNumber);
			dest.writeInt(isLastPage ? 1 : 0);
			dest.writeInt(startTextPosition);
			dest.writeInt(endTextPosition);
			dest.writeInt(htmlContentNumber);
			dest.writeInt(refImageInfoNumber);
		}
		
		public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {

			@Override
			public PageInfo createFromParcel(Parcel source) {
				return new PageInfo(source);
			}

			@Override
			public PageInfo[] newArray(int size) {
				return new PageInfo[size];
			}
			
		};
	}
	
	/**
	 * Link entry from getContentLink or getIndexLink. It is also Serializable, so any added field
	 * must be serializable too.
	 */
	public static class LinkInfo implements Parcelable, Serializable {
		public int textPos;
		public String label;
		
		public LinkInfo() {
			
		}
		
		/**
		 * label must be non-null.
		 */
		public LinkInfo(int textPos, String label) {
			this.textPos = textPos;
			this.label = new String(label);
		}
		
		public LinkInfo(LinkInfo linkInfo) {
			textPos = linkInfo.textPos;
			label = new String(linkInfo.label);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		private LinkInfo(Parcel in) {
			textPos = in.readInt();
			label = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(textPos);
			dest.writeString(label);
		}
		
		public static final Creator<LinkInfo> CREATOR = new Creator<LinkInfo>() {

			@Override
			public LinkInfo createFromParcel(Parcel source) {
				return new LinkInfo(source);
			}

			@Override
			public LinkInfo[] newArray(int size) {
				return new LinkInfo[size];
			}
			
		};
		
		/**
		 * Example: textPos 12 and label "Intro" give "pos=12, label=Intro".
		 */
		public String toString() {
			return String.format("pos=%d, label=%s", textPos, label);
		}
	}
	
	/**
	 * Headline entry from getHeadlineInfo; same fields as LinkInfo but only Parcelable.
	 */
	public static class HeadlineInfo implements Parcelable{
		public int textPos;
		public String label;
		
		public HeadlineInfo(){
			
		}
		
		public HeadlineInfo(HeadlineInfo headlineInfo){
			this.textPos = headlineInfo.textPos;
			this.label = new String(headlineInfo.label);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(textPos);
			dest.writeString(label);
		}
		
		/**
		 * Reads textPos then label, the order writeToParcel uses.
		 */
		private HeadlineInfo(Parcel in){
			textPos = in.readInt();
			label = in.readString();
		}
		
		public static final Creator<HeadlineInfo> CREATOR = new Creator<HeadlineInfo>() {

			@Override
			public HeadlineInfo createFromParcel(Parcel source) {
				return new HeadlineInfo(source);
			}

			@Override
			public HeadlineInfo[] newArray(int size) {
				return new HeadlineInfo[size];
			}
			
		};
		
	}
	
	/**
	 * Viewer settings unpacked by getViewerSettings. The Validity flags and the three Parameters
	 * sets come from fixed indices of one native int array.
	 */
	public static class ViewerSettings implements Parcelable {
		public boolean rubyValidity;
		public boolean directionValidity;
		public boolean orientationValidity;
		public boolean backgroundValidity;
		
		public int direction;
		public boolean ruby;
		public Parameters standard;
		public Parameters custom1;
		public Parameters custom2;
		
		public boolean autoColumnValidity;
		public boolean autoColumn;
		
		public boolean bgPlainValidity;
		public boolean bgImage1Validity;
		public boolean bgImage2Validity;
		public boolean bgImage3Validity;
		public boolean bgReverseValidity;
		public boolean bgCustomValidity;
		public int bgCustomNumber;
		public int background;
		
		public ViewerSettings() {
			
		}
		
		/**
		 * Deep copy: the three Parameters are cloned, so standard, custom1 and custom2 must be
		 * non-null in the source.
		 */
		public ViewerSettings(ViewerSettings viewerSettings) {
			this.rubyValidity = viewerSettings.rubyValidity;
			this.directionValidity = viewerSettings.directionValidity;
			this.orientationValidity = viewerSettings.orientationValidity;
			this.backgroundValidity = viewerSettings.backgroundValidity;
			
			this.direction = viewerSettings.direction;
			this.ruby = viewerSettings.ruby;
			// A new Parameters per set, so later changes to the copy never reach the source's
			// settings.
			this.standard = new Parameters(viewerSettings.standard);
			this.custom1 = new Parameters(viewerSettings.custom1);
			this.custom2 = new Parameters(viewerSettings.custom2);
			
			this.autoColumnValidity = viewerSettings.autoColumnValidity;
			this.autoColumn = viewerSettings.autoColumn;
			
			this.bgPlainValidity = viewerSettings.bgPlainValidity;
			this.bgImage1Validity = viewerSettings.bgImage1Validity;
			this.bgImage2Validity = viewerSettings.bgImage2Validity;
			this.bgImage3Validity = viewerSettings.bgImage3Validity;
			this.bgReverseValidity = viewerSettings.bgReverseValidity;
			this.bgCustomValidity = viewerSettings.bgCustomValidity;
			this.bgCustomNumber = viewerSettings.bgCustomNumber;
			this.background = viewerSettings.background;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Booleans arrive as ints where only 1 means true.
		 */
		private ViewerSettings(Parcel in) {
			rubyValidity = (in.readInt() == 1) ? true : false;
			directionValidity = (in.readInt() == 1) ? true : false;
			orientationValidity = (in.readInt() == 1) ? true : false;
			backgroundValidity = (in.readInt() == 1) ? true : false;
			
			direction = in.readInt();
			ruby = (in.readInt() == 1) ? true : false;
			// Parameters' own class loader is passed so readParcelable can locate the Parameters
			// CREATOR.
			standard = in.readParcelable(Parameters.class.getClassLoader());
			custom1 = in.readParcelable(Parameters.class.getClassLoader());
			custom2 = in.readParcelable(Parameters.class.getClassLoader());
			
			autoColumnValidity = (in.readInt() == 1) ? true : false;
			autoColumn = (in.readInt() == 1) ? true : false;
			
			bgPlainValidity = (in.readInt() == 1) ? true : false;
			bgImage1Validity = (in.readInt() == 1) ? true : false;
			bgImage2Validity = (in.readInt() == 1) ? true : false;
			bgImage3Validity = (in.readInt() == 1) ? true : false;
			bgReverseValidity = (in.readInt() == 1) ? true : false;
			bgCustomValidity = (in.readInt() == 1) ? true : false;
			bgCustomNumber = in.readInt();
			background = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(rubyValidity ? 1 : 0);
			dest.writeInt(directionValidity ? 1 : 0);
			dest.writeInt(orientationValidity ? 1 : 0);
			dest.writeInt(backgroundValidity ? 1 : 0);
			
			dest.writeInt(direction);
			dest.writeInt(ruby ? 1 : 0);
			// writeParcelable records the class name before the fields, which readParcelable in
			// the constructor needs to rebuild each set.
			dest.writeParcelable(standard, 0);
			dest.writeParcelable(custom1, 0);
			dest.writeParcelable(custom2, 0);
			
			dest.writeInt(autoColumnValidity ? 1 : 0);
			dest.writeInt(autoColumn ? 1 : 0);
			
			dest.writeInt(bgPlainValidity ? 1 : 0);
			dest.writeInt(bgImage1Validity ? 1 : 0);
			dest.writeInt(bgImage2Validity ? 1 : 0);
			dest.writeInt(bgImage3Validity ? 1 : 0);
			dest.writeInt(bgReverseValidity ? 1 : 0);
			dest.writeInt(bgCustomValidity ? 1 : 0);
			dest.writeInt(bgCustomNumber);
			dest.writeInt(background);
		}
		
		public static final Creator<ViewerSettings> CREATOR = new Creator<ViewerSettings>() {

			@Override
			public ViewerSettings createFromParcel(Parcel source) {
				return new ViewerSettings(source);
			}

			@Override
			public ViewerSettings[] newArray(int size) {
				return new ViewerSettings[size];
			}
			
		};
	}
	
	/**
	 * Public native entry; no Java code in this class calls it.
	 */
	public native void readFromAsset(AssetManager assetMgr, String filePath);
	
	/**
	 * Both paths must exist or FileNotFoundException is thrown before any field changes. dpi and
	 * resourceDir are stored first because setDataSource only records the source and moves state
	 * from 0 to 1.
	 */
	public Composition(File dataSource, File resourceDir, int dpi) throws FileNotFoundException {
		if (dataSource.exists() == false || resourceDir.exists() == false) {
			throw new FileNotFoundException();
		}
		
		this.dpi = dpi;
		// Stored as an absolute copy so a relative path keeps working if the working directory
		// changes.
		this.resourceDir = new File(resourceDir.getAbsolutePath());
		
		setDataSource(dataSource);
	}
	
	/**
	 * Only resourceDir is checked for existence; the asset path is stored without any check.
	 */
	public Composition(AssetManager assetManager, String dataSource, boolean isFile, File resourceDir, int dpi) throws FileNotFoundException {
		if (resourceDir.exists() == false) {
			throw new FileNotFoundException();
		}
		
		this.dpi = dpi;
		this.resourceDir = new File(resourceDir.getAbsolutePath());

		setDataSource(assetManager, dataSource, isFile);
	}
	
	/**
	 * Allowed only in state 0, so a second source needs reset or release first. Existence is
	 * tested before state, so a missing file raises FileNotFoundException even in a wrong state.
	 */
	public void setDataSource(File file) throws FileNotFoundException {
		if (file.exists() == false) {
			throw new FileNotFoundException();
		}
		
		if (state != 0) {
			throw new IllegalStateException();
		}
		
		this.dataSourcePath = file.getAbsolutePath();
		this.dataSourceIsFile = file.isFile();
		// Clearing the asset manager makes prepare choose nativeInitialize for this source.
		this.assetManager = null;
		
		state = 1;
	}
	
	/**
	 * filePath must be non-null because it is copied with new String. A non-null assetManager
	 * makes prepare choose nativeInitializeAsset.
	 */
	public void setDataSource(AssetManager assetManager, String filePath, boolean isFile) {
		if (state != 0) {
			throw new IllegalStateException();
		}
		
		this.dataSourcePath = new String(filePath);
		this.dataSourceIsFile = isFile;
		this.assetManager = assetManager;
		
		state = 1;
	}
	
	/**
	 * Synchronous preparation, valid only in state 1, or in state 2 on the prepareAsync worker
	 * thread. state becomes 3 only after the native
	 * initialiser returns. If that call throws, state stays 1.
	 */
	public void prepare() {
		// The second clause lets the prepareAsync worker run while state is 2, but only while it
		// is still the current prepareThread; a cancelled or stale worker fails this test.
		if (state != 1 && !(state == 2 && Thread.currentThread() == prepareThread)) {
			throw new IllegalStateException();
		}
		
		// Both initializers receive the stored path, the file flag, the absolute resource path and
		// dpi; only the asset variant also gets the manager.
		if (assetManager != null) {
			handle = nativeInitializeAsset(assetManager, dataSourcePath, dataSourceIsFile, resourceDir.getAbsolutePath(), dpi);
		}
		else {
			handle = nativeInitialize(dataSourcePath, dataSourceIsFile, resourceDir.getAbsolutePath(), dpi);
		}
		
		state = 3;
	}
	
	/**
	 * Requires state 1. The worker prepares and then posts the listener call through the handler
	 * made here.
	 */
	public void prepareAsync() {
		if (state != 1) {
			throw new IllegalStateException();
		}
		
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread; otherwise it throws.
		handler = new Handler();
		
		// Set before the worker starts so that prepare, when run on the worker, passes its state
		// check.
		state = 2;
		prepareThread = new Thread(new Runnable() {  
			@Override
			public void run() {
			    // Skips preparing when cancelAsyncPrepare has already cleared the field.
			    if (prepareThread != null) {
			       prepare();
			    }
			    
			    // Checked again so that a cancel during the native initializer suppresses the
			    // callback.
			    if (prepareThread != null) {
					// The listener runs on the handler's thread, not on the worker.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (preparedListener != null) {
								preparedListener.onPrepared(Composition.this, 0);
							}
						}
					});
			    } 
			}
		});
		prepareThread.start();
	}
	
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}
	
	public boolean isPrepared() {
		return ((state == 3) || (state == 5));
	}
	
	/**
	 * Passes the size straight to native code with no state check.
	 */
	public void setAreaSize(int width, int height) {
		nativeSetAreaSize(width, height);
	}
	
	/**
	 * Turns the flat native name array into label/name pairs; returns null when native code
	 * returns null. Example: {"A","a","B","b"} gives two entries, (A, a) and (B, b).
	 */
	public ContentInfo[] getContentInfo() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		ContentInfo[] result = null;
		String strs[] = nativeGetContentNames();
		
		if (strs != null) {
			// The unsigned shift halves the length, so a trailing unpaired string is dropped:
			// length 5 gives 2 entries covering indices 0 to 3.
			result = new ContentInfo[strs.length >>> 1];
			for (int i=0; i<result.length; i++) {
				result[i] = new ContentInfo();
				result[i].label = strs[i << 1];
				result[i].name = strs[(i << 1) + 1];
			}
		}
		
		return result;
	}
	public byte[] getCoverImage(String name) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetCoverImage(name);
	}

	public void setTargetContent(String name) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		nativeSetTargetContent(name);
	}
	
	/**
	 * Returns null when the native array is null. It reads indices 0 to 20 and 32 to 41 and skips
	 * 21 to 31. Direction (4), ruby mode (5) and auto column (33) are shared by all three
	 * Parameters sets. Fonts, size, feed and line feed come from separate ranges: 6 to 10 for
	 * standard, 11 to 15 for custom1, 16 to 20 for custom2. negaMode is left 0 in all three.
	 */
	public ViewerSettings getViewerSettings() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		ViewerSettings result = null;
		int[] params = nativeGetViewerSetting();
		if (params != null) {
			result = new ViewerSettings();
			
			result.rubyValidity = (params[0] == 1) ? true : false;
			result.directionValidity = (params[1] == 1) ? true : false;
			result.orientationValidity = (params[2] == 1) ? true : false;
			result.backgroundValidity = (params[3] == 1) ? true : false;
			
			result.direction = params[4];
			result.ruby = (params[5] == 1) ? true : false;
			
			result.standard = new Parameters();
			result.standard.direction = params[4];
			result.standard.rubyMode = params[5];
			result.standard.autoColumn = params[33];
			result.standard.kanjiFont = params[6];
			result.standard.kanaFont = params[7];
			result.standard.charactorSize = params[8];
			result.standard.charactorFeed = params[9];
			// Colors are not read from the viewer-setting array. getStrokeColor and getFillColor
			// each fetch the current parameter array, so all three sets get the same current
			// colors at a cost of six extra native calls.
			result.standard.strokeColor = getStrokeColor();
			result.standard.fillColor = getFillColor();
			result.standard.lineFeed = params[10];
			
			result.custom1 = new Parameters();
			result.custom1.direction = params[4];
			result.custom1.rubyMode = params[5];
			result.custom1.autoColumn = params[33];
			result.custom1.kanjiFont = params[11];
			result.custom1.kanaFont = params[12];
			result.custom1.charactorSize = params[13];
			result.custom1.charactorFeed = params[14];
			result.custom1.strokeColor = getStrokeColor();
			result.custom1.fillColor = getFillColor();
			result.custom1.lineFeed = params[15];
			
			result.custom2 = new Parameters();
			result.custom2.direction = params[4];
			result.custom2.rubyMode = params[5];
			result.custom2.autoColumn = params[33];
			result.custom2.kanjiFont = params[16];
			result.custom2.kanaFont = params[17];
			result.custom2.charactorSize = params[18];
			result.custom2.charactorFeed = params[19];
			result.custom2.strokeColor = getStrokeColor();
			result.custom2.fillColor = getFillColor();
			result.custom2.lineFeed = params[20];
			
			result.autoColumnValidity = (params[32] == 1) ? true : false;
			result.autoColumn = (params[33] == 1) ? true : false;
			
			result.bgPlainValidity = (params[34] == 1) ? true : false;
			result.bgImage1Validity = (params[35] == 1) ? true : false;
			result.bgImage2Validity = (params[36] == 1) ? true : false;
			result.bgImage3Validity = (params[37] == 1) ? true : false;
			result.bgReverseValidity = (params[38] == 1) ? true : false;
			result.bgCustomValidity = (params[39] == 1) ? true : false;
			result.bgCustomNumber = params[40];
			result.background = params[41];
		}
		

		return result;
	}
	
	/**
	 * Raw form of the array that getViewerSettings unpacks.
	 */
	public int[] getViewerSetting() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetViewerSetting();
	}
	
	public int[] getParameters() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetParameters();
	}
	
	/**
	 * Read-modify-write: slots without a PARAM_ constant, such as 4, 5, 8 and 11, keep their
	 * current native values. Example: with charactorSize 20, slot 6 becomes 20 and slot 8 is
	 * written back as it was read.
	 */
	public void setParameters(Parameters params) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}

		int[] params_array = getParameters();
		params_array[PARAM_AUTO_COLUMN] = params.autoColumn;
		params_array[PARAM_CHARACTOR_FEED] = params.charactorFeed;
		params_array[PARAM_CHARACTOR_SIZE] = params.charactorSize;
		params_array[PARAM_FILL_COLOR] = params.fillColor;
		params_array[PARAM_KANA_FONT] = params.kanaFont;
		params_array[PARAM_KANJI_FONT] = params.kanjiFont;
		params_array[PARAM_LINE_FEED] = params.lineFeed;
		params_array[PARAM_NEGA_MODE] = params.negaMode;
		params_array[PARAM_STROKE_COLOR] = params.strokeColor;
		params_array[PARAM_DIRECTION] = params.direction;
		params_array[PARAM_RUBY_MODE] = params.rubyMode;
		
		nativeSetParameters(params_array);
	}
	
	/**
	 * Hands the whole array to native code, so the caller must supply every slot, for example by
	 * editing the result of getParameters.
	 */
	public void setParameters(int[] params) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		nativeSetParameters(params);
	}
	
	/**
	 * Shared by the single-field setters; each call costs one native read and one native write of
	 * the whole array.
	 */
	private void setParameter(int index, int parameter) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		int[] params = nativeGetParameters();
		params[index] = parameter;
		nativeSetParameters(params);
	}
	
	public void setDirection(int direction) throws IllegalStateException {
		// Literal 0 equals PARAM_DIRECTION; each setter below likewise uses the literal that
		// matches its getter's constant.
		setParameter(0, direction);
	}
	
	/**
	 * Each getter fetches the whole native array and, through getParameters, throws unless
	 * prepared.
	 */
	public int getDirection() {
		int[] param_array = getParameters();
		return param_array[PARAM_DIRECTION];
	}
	
	public void setRubyMode(int rubyMode) throws IllegalStateException {
		setParameter(1, rubyMode);
	}
	
	public int getRubyMode() {
		int[] param_array = getParameters();
		return param_array[PARAM_RUBY_MODE];
	}
	
	public void setAutoColumn(int autoColumn) throws IllegalStateException {
		setParameter(24, autoColumn);
	}
	
	public int getAutoColumn() {
		int[] param_array = getParameters();
		return param_array[PARAM_AUTO_COLUMN];
	}
	
	public void setKanjiFont(int kanjiFont) throws IllegalStateException {
		setParameter(2, kanjiFont);
	}
	
	public int getKanjiFont() {
		int[] param_array = getParameters();
		return param_array[PARAM_KANJI_FONT];
	}
	
	public void setKanaFont(int kanaFont) throws IllegalStateException {
		setParameter(3, kanaFont);
	}
	
	public int getKanaFont() {
		int[] param_array = getParameters();
		return param_array[PARAM_KANA_FONT];
	}
	
	public void setCharactorSize(int charactorSize) throws IllegalStateException {
		setParameter(6, charactorSize);
	}
	
	public int getCharactorSize() {
		int[] param_array = getParameters();
		return param_array[PARAM_CHARACTOR_SIZE];
	}
	
	public void setCharactorFeed(int charactorFeed) throws IllegalStateException {
		setParameter(7, charactorFeed);
	}
	
	public int getCharactorFeed() {
		int[] param_array = getParameters();
		return param_array[PARAM_CHARACTOR_FEED];
	}
	
	public void setStrokeColor(int strokeColor) throws IllegalStateException {
		setParameter(9, strokeColor);
	}
	
	public int getStrokeColor() {
		int[] param_array = getParameters();
		return param_array[PARAM_STROKE_COLOR];
	}
	
	public void setFillColor(int fillColor) throws IllegalStateException {
		setParameter(10, fillColor);
	}
	
	public int getFillColor() {
		int[] param_array = getParameters();
		return param_array[PARAM_FILL_COLOR];
	}
	
	public void setLineFeed(int lineFeed) throws IllegalStateException {
		setParameter(12, lineFeed);
	}
	
	public int getLineFeed() {
		int[] param_array = getParameters();
		return param_array[PARAM_LINE_FEED];
	}
	
	public void setNegaMode(int negaMode) throws IllegalStateException {
		setParameter(23, negaMode);
	}
	
	public int getNegaMode() {
		int[] param_array = getParameters();
		return param_array[PARAM_NEGA_MODE];
	}
	
	/**
	 * Raw form, where native code works with the caller's arrays. Afterwards state is 5, which
	 * unlocks getLastPageNumber, the image getters and getSelectedArea. If the native call throws,
	 * state keeps its old value.
	 */
	public void compositeByPageNumber(int pageNumber, int[] parameters, int[] viewerSettings, int[] viewerControl) throws IllegalStateException  {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		nativeCompositeByPageNumber(pageNumber, parameters, viewerSettings, viewerControl);
		state = 5;
	}
	
	public void compositeByTextPosition(int textPosition, int[] parameters, int[] viewerSettings, int[] viewerControl) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		nativeCompositeByTextPosition(textPosition, parameters, viewerSettings, viewerControl);
		state = 5;
	}
	
	/**
	 * Passes a fresh ten-int array as the viewerSettings argument and null as viewerControl, then
	 * copies that array into pageInfo, which must be non-null.
	 */
	public void compositeByPageNumber(int pageNumber, int[] parameters, PageInfo pageInfo) throws IllegalStateException  {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		int[] resultCode = new int[10];
		nativeCompositeByPageNumber(pageNumber, parameters, resultCode, null);
		
		pageInfo.separationImageInfoNumber = resultCode[0];
		pageInfo.integrationImageInfoNumber = resultCode[1];
		pageInfo.gaijiImageInfoNumber = resultCode[2];
		pageInfo.anchorInfoNumber = resultCode[3];
		pageInfo.pageNumber = resultCode[4];
		pageInfo.startTextPosition = resultCode[5];
		pageInfo.endTextPosition = resultCode[6];
		// Only 1 means last page; any other value gives false.
		pageInfo.isLastPage = (resultCode[7] == 1) ? true : false;
		pageInfo.htmlContentNumber = resultCode[8];
		pageInfo.refImageInfoNumber = resultCode[9];
		
		state = 5;
	}
	
	/**
	 * Same mapping as the PageInfo page-number overload, but starting from a text position.
	 */
	public void compositeByTextPosition(int textPosition, int[] parameters, PageInfo pageInfo) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		int[] resultCode = new int[10];
		nativeCompositeByTextPosition(textPosition, parameters, resultCode, null);
		
		pageInfo.separationImageInfoNumber = resultCode[0];
		pageInfo.integrationImageInfoNumber = resultCode[1];
		pageInfo.gaijiImageInfoNumber = resultCode[2];
		pageInfo.anchorInfoNumber = resultCode[3];
		pageInfo.pageNumber = resultCode[4];
		pageInfo.startTextPosition = resultCode[5];
		pageInfo.endTextPosition = resultCode[6];
		pageInfo.isLastPage = (resultCode[7] == 1) ? true : false;
		pageInfo.htmlContentNumber = resultCode[8];
		pageInfo.refImageInfoNumber = resultCode[9];
		
		state = 5;
	}
	
	/**
	 * This getter and the next three call native code without any state check.
	 */
	public ImageInfo[] getSeparationImageInfo() throws IllegalStateException {
		return nativeGetSeparationImageInfo();
	}
	
	public ImageInfo[] getReferenceImageInfo(int referenceNumber) throws IllegalStateException {
		return nativeGetReferenceImageInfo(referenceNumber);
	}
	
	public ImageInfo[] getIntegrationImageInfo() throws IllegalStateException {
		return nativeGetIntegrationImageInfo();
	}
	
	public ImageInfo[] getGaijiImageInfo() throws IllegalStateException {
		return nativeGetGaijiImageInfo();
	}
	
	/**
	 * Needs only preparation (state 3 or 5), not a composited page.
	 */
	public int getLastTextPosition() throws IllegalStateException {
		if (state < 3) {
			throw new IllegalStateException();
		}
		
		return nativeGetLastTextPosition();
	}
	
	/**
	 * Valid only after a composite call has set state 5.
	 */
	public int getLastPageNumber() throws IllegalStateException {
		if (state != 5) {
			throw new IllegalStateException();
		}
		
		return nativeGetLastPageNumber();
	}
	
	/**
	 * Returns null instead of throwing when no page has been composited.
	 */
	public AnchorInfo getAnchorInfo(int anchorNumber, int anchorInfoNumber) throws IllegalStateException {
		return (state == 5) ? nativeGetAnchorInfo(anchorNumber, anchorInfoNumber) : null;
		
	}

	/**
	 * Returns -1 before any composite call, while getHtmlName returns null in that case.
	 */
	public int getHtmlId(int htmlindex) throws IllegalStateException {
		return (state == 5) ? nativeGetHtmlId(htmlindex) : -1;
	}
	
	public String getHtmlName(int htmlindex) throws IllegalStateException {
		return (state == 5) ? nativeGetHtmlName(htmlindex) : null;
	}
	

	
	public int getUserID() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetUserID();
	}
	
	public String[] getVersionInfo() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetVersionInfo();
	}
	
	/**
	 * The native array must hold at least 13 strings. Slots 11 and 12 become booleans:
	 * TextUtils.isEmpty treats null and "" alike, so either means no cover or no thumbnail.
	 */
	public Content getBookInfo() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		String[] bookinfo = nativeGetBookinfo();
		
		Content content = new Content();
		content.setTitle(bookinfo[0]);
		content.setTitleRuby(bookinfo[1]);
		content.setAuthor1(bookinfo[2]);
		content.setAuthor1Ruby(bookinfo[3]);
		content.setAuthor2(bookinfo[4]);
		content.setAuthor2Ruby(bookinfo[5]);
		content.setPublisher(bookinfo[6]);
		content.setPublisherRuby(bookinfo[7]);
		content.setKeyword(bookinfo[8]);
		content.setTarget(bookinfo[9]);
		content.setGenre(bookinfo[10]);
		content.setCoverExists(!TextUtils.isEmpty(bookinfo[11]));
		content.setThumbnailExists(!TextUtils.isEmpty(bookinfo[12]));
		
		return content;
	}
	
	/**
	 * Converts every line break to the platform separator. "\r\n" is replaced first so a CRLF pair
	 * becomes one separator rather than two. Example: "a\r\nb\rc" becomes a, b and c joined by
	 * separators. A null native result passes through as null.
	 */
	public String getColophonText() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		String result = nativeGetColophonText();

		if (result != null) {
			String separator = System.getProperty("line.separator");
			result = result.replace("\r\n", separator);
			result = result.replace("\r", separator);
			result = result.replace("\n", separator);			
		}
		
		return result;
	}
	
	/**
	 * Returns the native array unchanged; getIndexLink below does the same for index links.
	 */
	public LinkInfo[] getContentLink() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetContentLink();
	}
	
	public LinkInfo[] getIndexLink() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetIndexLink();
	}
	
	public FontInfo[] getFontInfo() throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetFontInfo();
	}
	
	/**
	 * The caller allocates buffer, and the native int result is returned unchanged.
	 */
	public int getIllustrationImage(int pageNumber, int imageNumber, byte[] buffer) throws IllegalStateException {
		if (state != 5) {
			throw new IllegalStateException();
		}
		
		return nativeGetIllustrationImage(pageNumber, imageNumber, buffer);
	}
	
	
	public int getReferenceImage(int referenceNumber, byte[] buffer) throws IllegalStateException {
		if (state != 5) {
			throw new IllegalStateException();
		}
		
		return nativeGetReferenceImage(referenceNumber, buffer);
	}
	
	public int getGaijiImage(int gaijiNumber, byte[] buffer) throws IllegalStateException {
		if (state != 5) {
			throw new IllegalStateException();
		}
		
		return nativeGetGaijiImage(gaijiNumber, buffer);
	}
	
	/**
	 * Needs only preparation, unlike the illustration, reference and gaiji getters, which need
	 * state 5.
	 */
	public byte[] getCustomBackgroundImage(int num) throws IllegalStateException {
		if (isPrepared() == false) {
			throw new IllegalStateException();
		}
		
		return nativeGetCustomBackgroundImage(num);
	}
	
	/**
	 * caption and gaijiNumber are arrays handed to native code; the shorter overloads pass null
	 * for them.
	 */
	public Rect[] getSelectedArea(int startPage, int startIndex, int endPage, int endIndex, String[] caption, int[] gaijiNumber) throws IllegalStateException {
		if (state != 5) {
			throw new IllegalStateException();
		}
		
		return nativeGetSelectedArea(startPage, startIndex, endPage, endIndex, caption, gaijiNumber);
	}
	
	public Rect[] getSelectedArea(int startPage, int startIndex, int endPage, int endIndex, String[] caption) throws IllegalStateException {
		return getSelectedArea(startPage, startIndex, endPage, endIndex, caption, null);
	}
	
	public Rect[] getSelectedArea(int startPage, int startIndex, int endPage, int endIndex) throws IllegalStateException {
		return getSelectedArea(startPage, startIndex, endPage, endIndex, null, null);
	}
	
	/**
	 * This and the query methods below call native code with no state check.
	 */
	public Rect[] getTextArea(int beginTextPos, int endTextPos, String[] caption) {
		return nativeGetTextArea(beginTextPos, endTextPos, caption);
	}
	
	public Rect[] getTextAreaByLength(int beginTextPos, int textLength, String[] caption) {
		return nativeGetTextAreaByLength(beginTextPos, textLength, caption);
	}
	
	public int[] searchFullText(String string) {
		return nativeSearchFullText(string);
	}
	
	public String getTextByTextPosition(int position, int length){
		return nativeGetTextByTextPosition(position, length);
	}
	
	public HeadlineInfo[] getHeadlineInfo(){
		return nativeGetHeadlineInfo();
	}
	
	/**
	 * Same steps as release: stop the async worker, finalize the native handle and return to state
	 * 0 so setDataSource may be called again. nativeFinalize is called even when handle is already
	 * 0.
	 */
	public void reset() {
		cancelAsyncPrepare();
		
		nativeFinalize(handle);
		handle = 0;
		state = 0;
	}
	
	public void release() {
		cancelAsyncPrepare();
		
		nativeFinalize(handle);
		handle = 0;
		state = 0;
	}
	
	/**
	 * Clearing prepareThread only signals the worker, which reads the field before preparing and
	 * before posting; the thread is not interrupted or joined. State 2 falls back to 1.
	 */
	private void cancelAsyncPrepare() {
		if (prepareThread != null) {
			prepareThread = null;
		}
		
		if (state == 2) {
			state = 1;
		}
	}
	
	/**
	 * Its return value becomes the handle field that nativeFinalize later receives.
	 */
	private native int nativeInitialize(String dataSource, boolean isFile, String resourceDir, int dispDPI);
	
	private native int nativeInitializeAsset(AssetManager assetManager, String dataSource, boolean isFile, String resourceDir, int dispDPI);
	
	private native void nativeFinalize(int handle);
	
	private native void nativeSetAreaSize(int width, int height);
	
	private native String[] nativeGetContentNames();
	
	private native byte[] nativeGetCoverImage(String contentName);
	
	private native void nativeSetTargetContent(String contentName);
	
	private native int[] nativeGetViewerSetting();
	
	private native int[] nativeGetParameters();
	
	private native void nativeSetParameters(int[] parameters);
	
	private native void nativeCompositeByPageNumber(int pageNumber, int[] parameters, int[] viewerSettings, int[] viewerControl);
	
	private native void nativeCompositeByTextPosition(int textPosition, int[] parameters, int[] viewerSettings, int[] viewerControl);
	
	private native ImageInfo[] nativeGetSeparationImageInfo();
	
	private native ImageInfo[] nativeGetReferenceImageInfo(int pageNumber);
	
	private native ImageInfo[] nativeGetIntegrationImageInfo();
	
	private native ImageInfo[] nativeGetGaijiImageInfo();
	
	private native int nativeGetLastTextPosition();
	
	private native int nativeGetLastPageNumber();
	
	private native AnchorInfo nativeGetAnchorInfo(int anchorNumber, int anchorInfoNumber);
	
	private native int nativeGetHtmlId(int htmlindex);
	
	private native String nativeGetHtmlName(int htmlindex);
	
	private native int nativeGetUserID();

	private native String[] nativeGetVersionInfo();
	
	
	private native String[] nativeGetBookinfo();
	
	private native String nativeGetColophonText();
	
	private native LinkInfo[] nativeGetContentLink();
	
	private native LinkInfo[] nativeGetIndexLink();
	
	private native FontInfo[] nativeGetFontInfo();
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 画像取得系
	private native int nativeGetIllustrationImage(int pageNumber, int imageNumber, byte[] buffer);
	
	private native int nativeGetReferenceImage(int referenceNumber, byte[] buffer);
	
	private native int nativeGetGaijiImage(int gaijiNumber, byte[] buffer);
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// カスタム背景画像関連
	
	private native byte[] nativeGetCustomBackgroundImage(int num);
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 選択範囲塗り潰し
	private native Rect[] nativeGetSelectedArea(int startPage, int startIndex, int endPage, int endIndex, String[] caption, int[] gaijiNumber);
	private native Rect[] nativeGetTextArea(int beginTextPos, int endTextPos, String[] caption);
	private native Rect[] nativeGetTextAreaByLength(int beginTextPos, int textLength, String[] caption);
	private native int[] nativeSearchFullText(String str);
	private native String nativeGetTextByTextPosition(int pos, int length);
	private native HeadlineInfo[] nativeGetHeadlineInfo();	
}
