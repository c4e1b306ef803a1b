/*
 * Holds a text position and a label. It can be carried in an Android Parcel or by Java
 * serialization.
 */
package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LinkInfo implements Parcelable, Serializable {
	
	public int textPos;
	public String label;

	public LinkInfo() {
	}
	
	public LinkInfo(int textPos, String label) {
 		this.textPos = textPos;
		// A null label stays null instead of being wrapped.
		this.label = (label != null) ? new String(label) : null;
	}
	
	/**
	 * linkInfo must be non-null, because its fields are read directly.
	 */
	public LinkInfo(LinkInfo linkInfo) {
		this.textPos = linkInfo.textPos;
		this.label = (linkInfo.label != null) ? new String(linkInfo.label) : null;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, so the two methods must change
	 * together.
	 */
	private LinkInfo(Parcel in) {
		textPos = in.readInt();
		label = in.readString();
	}
	
	public static final Parcelable.Creator<LinkInfo> CREATOR = new Parcelable.Creator<LinkInfo>() {
		public LinkInfo createFromParcel(Parcel in) {
			return new LinkInfo(in);
		}
		
		public LinkInfo[] newArray(int size) {
			return new LinkInfo[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(textPos);
		dest.writeString(label);
	}
}
