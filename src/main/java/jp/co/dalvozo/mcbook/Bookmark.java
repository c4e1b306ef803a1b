/*
 * Holds a bookmark: a position in the text, an optional label and update and registration dates.
 * Constructors and setters store copies of the label and dates and getters return copies, so
 * callers cannot change a stored Date through a shared reference. Instances travel between
 * components as Parcels and sort by position alone through compareTo.
 */
package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

/**
 * しおりの情報を保持します。
 */
public class Bookmark implements Parcelable, Comparable<Bookmark> {
	/**
	 * Character position in the text; the only field compareTo looks at.
	 */
	private int position;
	private String label;
	private Date  updateDate;
	private Date registrationDate;

	//-------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 */
	//-------------------------------------------------------------------------
	public Bookmark() {
	}
	
	//-------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 * 
	 * @param source
	 */
	//-------------------------------------------------------------------------
	public Bookmark(Bookmark source) {
		// Goes through the four-argument constructor, so the copy gets its own label and Date
		// objects.
		this(source.position, source.label, source.updateDate, source.registrationDate);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 * 
	 * @param position
	 * @param label
	 */
	//-------------------------------------------------------------------------
	public Bookmark(int position, String label) {
		this(position, label, null, null);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 * 
	 * @param position
	 * @param label
	 * @param updateDate
	 * @param registrationDate
	 */
	//-------------------------------------------------------------------------
	public Bookmark(int position, String label, Date updateDate, Date registrationDate) {
		this.position = position;
		// An empty label is stored as null.
		this.label = copyString(label);
		this.updateDate = copyDate(updateDate);
		this.registrationDate = copyDate(registrationDate);
	}
	
	private static String copyString(String src) {
		// Returns null for both a null and an empty string, so an empty label never survives a set
		// or get.
		return !TextUtils.isEmpty(src) ? new String(src) : null;
	} 
	
	private static Date copyDate(Date src) {
		// Cloned so later changes to the caller's Date do not reach this bookmark, and the other
		// way round.
		return (src != null) ? (Date) src.clone() : null;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 位置情報（文字列の位置）を設定します。
	 * 
	 * @param position
	 */
	//-------------------------------------------------------------------------
	public void setPosition(int position) {
		this.position = position;
	}

	//-------------------------------------------------------------------------
	/**
	 * 位置情報（文字列の位置）を取得します。
	 * 
	 * @return 位置
	 */
	//-------------------------------------------------------------------------
	public int getPosition() {
		return this.position;
	}

	//-------------------------------------------------------------------------
	/**
	 * ラベル文字列を設定します。
	 * 
	 * @param label ラベル
	 */
	//-------------------------------------------------------------------------
	public void setLabel(String label) {
		this.label = copyString(label);
	}

	//-------------------------------------------------------------------------
	/**
	 * ラベル文字列を取得します。
	 * 
	 * @return ラベル文字列
	 */
	//-------------------------------------------------------------------------
	public String getLabel() {
		// Returns null when no label is set.
		return copyString(this.label);
	}

	//-------------------------------------------------------------------------
	/**
	 * 更新日時を設定します。
	 * 
	 * @param date
	 */
	//-------------------------------------------------------------------------
	public void setUpdateDate(Date date) {
		this.updateDate = copyDate(date);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 更新日時を得ます。
	 * 
	 * @return Date 更新日時
	 * @see java.util.Date
	 */
	//-------------------------------------------------------------------------
	public Date getUpdateDate() {
		return copyDate(this.updateDate);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 登録日時を設定します。
	 * 
	 * @param date
	 */
	//-------------------------------------------------------------------------
	public void setRegistrationDate(Date date) {
		this.registrationDate = copyDate(date);
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 登録日時を得ます。
	 * 
	 * @return 登録日時
	 * @see java.util.Date
	 */
	//-------------------------------------------------------------------------
	public Date getRegistrationDate() {
		return copyDate(this.registrationDate);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; a date written as null comes back
	 * as a Date at epoch 0, not null, and the label is read without copyString.
	 */
	private Bookmark(Parcel source) {
		position = source.readInt();
		label = source.readString();
		updateDate = new Date(source.readLong());
		registrationDate = new Date(source.readLong());
	}
	
	/**
	 * Lets Parcel rebuild Bookmark objects and arrays.
	 */
	public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator() {
		@Override
		public Bookmark createFromParcel(Parcel parcel) {
			return new Bookmark(parcel);
		}

		@Override
		public Bookmark[] newArray(int size) {
			return new Bookmark[size];
		}
	};
	
	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Dates are written as epoch milliseconds; a null date is written as 0.
		dest.writeInt(position);
		// The label may be null, which Parcel accepts for strings.
		dest.writeString(label);
		dest.writeLong((updateDate != null) ? updateDate.getTime() : 0L);
		dest.writeLong((registrationDate != null) ? registrationDate.getTime() : 0L);
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Bookmark rhs) {
		// Bookmarks at the same position compare as equal whatever their labels and dates.
		return (position > rhs.position) ? 1 : ((position < rhs.position) ? -1 : 0);
	}
	
	@Override
	public String toString() {
		// Null dates are shown as empty strings.
		return String.format("position=%d, label=%s, udate=%s, rdate=%s",
				position, label, (updateDate != null) ? updateDate.toLocaleString() : "",
				(registrationDate != null) ? registrationDate.toLocaleString() : "");
	}
}
