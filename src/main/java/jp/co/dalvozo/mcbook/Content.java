package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * コンテンツ上架対応でコンテンツ情報を保持するクラス
 */
public class Content implements Parcelable, Serializable {
	/** 改訂No */
	private String revision;
	/** 書名(漢字) */
	private String title;
	/** 書名(ふりがな) */
	private String titleRuby;

	/** 著者名(漢字) */
	private String author1;
	/** 著者名(ふりがな) */
	private String author1Ruby;

	/** 著者名(漢字) */
	private String author2;
	/** 著者名(ふりがな) */
	private String author2Ruby;

	/** 出版社名(漢字) */
	private String publisher;
	/** 出版社名(ふりがな) */
	private String publisherRuby;

	/** キーワード */
	private String keyword;
	/** 対象 */
	private String target;
	/** ジャンル */
	private String genre;

	/** 表紙画像有無 */
	private boolean coverExists;

	/** サムネイル画像有無	 */
	private boolean thumbnailExists;

	/** 最終更新日 */
	private Date updateDate;
	/** 登録日 */
	private Date registrationDate;

	/**
	 * コンストラクタ。<br>
	 * このクラスのインスタンスを構築する。
	 */
	public Content() {
	}

	/**
	 * コピーコンストラクタ。<br>
	 * このクラスのインスタンスを構築する。
	 *
	 * @param src コピー元
	 */
	public Content(final Content src) {
		// Every string goes through copyString, so an empty field in src becomes null in the copy.
		// Dates are cloned, so the copy shares no mutable Date with src.
		revision = copyString(src.revision);
		title = copyString(src.title);
		titleRuby = copyString(src.titleRuby);
		author1 = copyString(src.author1);
		author1Ruby = copyString(src.author1Ruby);
		author2 = copyString(src.author2);
		author2Ruby = copyString(src.author2Ruby);
		publisher = copyString(src.publisher);
		publisherRuby = copyString(src.publisherRuby);
		keyword = copyString(src.keyword);
		target = copyString(src.target);
		genre = copyString(src.genre);
		coverExists = src.coverExists;
		thumbnailExists = src.thumbnailExists;
		updateDate = copyDate(src.updateDate);
		registrationDate = copyDate(src.registrationDate);
	}

	/**
	 * 文字列をコピーする。
	 */
	private static String copyString(final String src) {
		// Null and empty both come back as null, so no field ever holds "" and no getter returns
		// it. new String hands out a distinct instance.
		return !TextUtils.isEmpty(src) ? new String(src) : null;
	}

	/**
	 * 日付をコピーする。
	 */
	private static Date copyDate(final Date src) {
		// Date is mutable. Cloning on the way in and out keeps callers from changing the stored
		// dates through a shared reference.
		return src != null ? (Date)src.clone() : null;
	}

	/**
	 * 改訂Noを設定する。
	 *
	 * @param revision 改訂No
	 */
	public void setRevision(final String revision) {
		// Every setter and getter below copies the same way. setRevision("") therefore stores
		// null, and getRevision() then returns null.
		this.revision = copyString(revision);
	}

	/**
	 * 改訂Noを取得する。
	 *
	 * @return 改訂No
	 */
	public String getRevision() {
		return copyString(revision);
	}

	/**
	 * 書名(漢字)を設定する。
	 *
	 * @param title 書名(漢字)
	 */
	public void setTitle(final String title) {
		this.title = copyString(title);
	}

	/**
	 * 書名(漢字)を取得する。
	 *
	 * @return 書名(漢字)
	 */
	public String getTitle() {
		return copyString(title);
	}

	/**
	 * 書名(ふりがな)を設定する。
	 *
	 * @param titleRuby 書名(ふりがな)
	 */
	public void setTitleRuby(final String titleRuby) {
		this.titleRuby = copyString(titleRuby);
	}

	/**
	 * 書名(ふりがな)を取得する。
	 *
	 * @return 書名(ふりがな)
	 */
	public String getTitleRuby() {
		return copyString(titleRuby);
	}

	/**
	 * 著者名(漢字)を設定する。
	 *
	 * @param author 著者名(漢字)
	 */
	public void setAuthor1(final String author) {
		this.author1 = copyString(author);
	}

	/**
	 * 著者名(漢字)を取得する。
	 *
	 * @return 著者名(漢字)
	 */
	public String getAuthor1() {
		return copyString(author1);
	}

	/**
	 * 著者名(ふりがな)を設定する。
	 *
	 * @param author1Ruby 著者名(ふりがな)
	 */
	public void setAuthor1Ruby(final String author1Ruby) {
		this.author1Ruby = copyString(author1Ruby);
	}

	/**
	 * 著者名(ふりがな)を取得する。
	 *
	 * @return 著者名(ふりがな)
	 */
	public String getAuthor1Ruby() {
		return copyString(author1Ruby);
	}

	/**
	 * 著者名(漢字)を設定する。
	 *
	 * @param author 著者名(漢字)
	 */
	public void setAuthor2(final String author) {
		this.author2 = copyString(author);
	}

	/**
	 * 著者名(漢字)を取得する。
	 *
	 * @return 著者名(漢字)
	 */
	public String getAuthor2() {
		return copyString(author2);
	}

	/**
	 * 著者名(ふりがな)を設定する。
	 *
	 * @param author2Ruby 著者名(ふりがな)
	 */
	public void setAuthor2Ruby(final String author2Ruby) {
		this.author2Ruby = copyString(author2Ruby);
	}

	/**
	 * 著者名(ふりがな)を取得する。
	 *
	 * @return 著者名(ふりがな)
	 */
	public String getAuthor2Ruby() {
		return copyString(author2Ruby);
	}

	/**
	 * 出版社名(漢字)を設定する。
	 *
	 * @param publisher 出版社名(漢字)
	 */
	public void setPublisher(final String publisher) {
		this.publisher = copyString(publisher);
	}

	/**
	 * 出版社名(漢字)を取得する。
	 *
	 * @return 出版社名(漢字)
	 */
	public String getPublisher() {
		return copyString(publisher);
	}

	/**
	 * 出版社名(ふりがな)を設定する。
	 *
	 * @param publisherRuby 出版社名(ふりがな)
	 */
	public void setPublisherRuby(final String publisherRuby) {
		this.publisherRuby = copyString(publisherRuby);
	}

	/**
	 * 出版社名(ふりがな)を取得する。
	 *
	 * @return 出版社名(ふりがな)
	 */
	public String getPublisherRuby() {
		return copyString(publisherRuby);
	}

	/**
	 * キーワードを設定する。
	 *
	 * @param keyword キーワード
	 */
	public void setKeyword(final String keyword) {
		this.keyword = copyString(keyword);
	}

	/**
	 * キーワードを取得する。
	 *
	 * @return キーワード
	 */
	public String getKeyword() {
		return copyString(keyword);
	}

	/**
	 * 対象を設定する。
	 *
	 * @param target 対象
	 */
	public void setTarget(final String target) {
		this.target = copyString(target);
	}

	/**
	 * 対象を取得する。
	 *
	 * @return 対象
	 */
	public String getTarget() {
		return copyString(target);
	}

	/**
	 * ジャンルを設定する。
	 *
	 * @param genre ジャンル
	 */
	public void setGenre(final String genre) {
		this.genre = copyString(genre);
	}

	/**
	 * ジャンルを取得する。
	 *
	 * @return ジャンル
	 */
	public String getGenre() {
		return copyString(genre);
	}

	/**
	 * 表紙ファイルの有無を設定する。
	 *
	 * @param coverExists 表紙ファイル
	 */
	public void setCoverExists(final boolean coverExists) {
		this.coverExists = coverExists;
	}

	/**
	 * 表紙ファイルの有無を取得する。
	 *
	 * @return true:表紙ファイル有り / false:表紙ファイル無し
	 */
	public boolean isCoverExists() {
		return coverExists;
	}

	/**
	 * サムネイルファイルの有無を設定する。
	 *
	 * @param thumbnailExists サムネイルファイル有無
	 */
	public void setThumbnailExists(final boolean thumbnailExists) {
		this.thumbnailExists = thumbnailExists;
	}

	/**
	 * サムネイルファイルの有無を取得する。
	 *
	 * @return true:サムネイルファイル有り / false:サムネイルファイル無し
	 */
	public boolean isThumbnailExists() {
		return thumbnailExists;
	}

	/**
	 * 最終更新日を設定する。
	 *
	 * @param updateDate 最終更新日
	 */
	public void setUpdateDate(final Date updateDate) {
		this.updateDate = copyDate(updateDate);
	}

	/**
	 * 最終更新日を取得する。
	 *
	 * @return 最終更新日
	 */
	public Date getUpdateDate() {
		// Each call returns a fresh clone, so changing the returned Date leaves this object
		// unchanged.
		return copyDate(updateDate);
	}

	/**
	 * 登録日を設定する。
	 *
	 * @param registrationDate 登録日
	 */
	public void setRegistrationDate(final Date registrationDate) {
		this.registrationDate = copyDate(registrationDate);
	}

	/**
	 * 登録日を取得する。
	 *
	 * @return 登録日
	 */
	public Date getRegistrationDate() {
		return copyDate(registrationDate);
	}

	/**
	 * コンストラクタ。<br>
	 * このクラスのインスタンスを構築する。
	 *
	 * @param in パーセルオブジェクト
	 */
	private Content(final Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. A field added, removed
		// or moved in one place must be changed in the other too, or every later value shifts.
		revision = in.readString();
		title = in.readString();
		titleRuby = in.readString();
		author1 = in.readString();
		author1Ruby = in.readString();
		author2 = in.readString();
		author2Ruby = in.readString();
		publisher = in.readString();
		publisherRuby = in.readString();
		keyword = in.readString();
		target = in.readString();
		genre = in.readString();
		coverExists = in.readInt() != 0;
		thumbnailExists = in.readInt() != 0;
		// Dates travel as epoch milliseconds. Reading always yields a non-null Date.
		updateDate = new Date(in.readLong());
		registrationDate = new Date(in.readLong());
	}

	/**
	 * パーセル作成。
	 */
	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
		/**
		 * パーセル作成。
		 * @param in 作成源
		 * @return Contentオブジェクト
		 */
		@Override
		public final Content createFromParcel(final Parcel in) {
			return new Content(in);
		}

		/**
		 * 配列作成。
		 * @param size 配列の要素数
		 * @return Content配列
		 */
		@Override
		public final Content[] newArray(final int size) {
			return new Content[size];
		}
	};

	/**
	 * 内容記述を支援する特殊オブジェクトの型を書き出す。<br>
	 *
	 * @return 特殊オブジェクトの型
	 */
	@Override
	public int describeContents() {
		// 0 because no file descriptors are written to the parcel.
		return 0;
	}

	/**
	 * パーセル作成。
	 * @param out パーセルオブジェクト
	 * @param flags フラグ
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The write order must mirror the read order in Content(Parcel).
		out.writeString(revision);
		out.writeString(title);
		out.writeString(titleRuby);
		out.writeString(author1);
		out.writeString(author1Ruby);
		out.writeString(author2);
		out.writeString(author2Ruby);
		out.writeString(publisher);
		out.writeString(publisherRuby);
		out.writeString(keyword);
		out.writeString(target);
		out.writeString(genre);
		out.writeInt(coverExists ? 1 : 0);
		out.writeInt(thumbnailExists ? 1 : 0);
		// Dates are written as epoch milliseconds; a null date is written as 0.
		out.writeLong((updateDate != null) ? updateDate.getTime() : 0L);
		out.writeLong((registrationDate != null) ? registrationDate.getTime() : 0L);
	}

	/**
	 * このクラスのオブジェクトを文字列に変換する。
	 *
	 * @return 文字列に変換されたこのクラスのオブジェクト
	 */
	@Override
	public String toString() {
		// Dates are formatted with toLocaleString, which uses the device's default locale and time
		// zone. A null date prints as the text null.
		return String.format(
			"rev=%s, t=%s(%s), a1=%s(%s), a2=%s(%s), p=%s(%s), k=%s, t=%s, g=%s, cover=%b, thumb=%b, date=%s, reg=%s",
			revision, title, titleRuby, author1, author1Ruby, author2, author2Ruby, publisher, publisherRuby, keyword, target,
			genre, coverExists, thumbnailExists,
			(updateDate != null) ? updateDate.toLocaleString() : "null", (registrationDate != null) ? registrationDate.toLocaleString() : "null"
			);
	}
}
