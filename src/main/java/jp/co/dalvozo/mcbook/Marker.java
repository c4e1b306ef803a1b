/*
 * A colored text range with optional text and date, sortable, parcelable and serializable.
 * compareTo orders by start, then by end, ignoring the other fields. The parcel form holds only
 * start, end, color and text, so a marker read from a parcel has a null date.
 */
package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

class Marker
  implements Parcelable, Serializable, Comparable
{
  public static final Parcelable.Creator<Marker> CREATOR = new Parcelable.Creator()
  {
    @Override
    public final Marker createFromParcel(Parcel parcel)
    {
      return new Marker(parcel);
    }
    
    @Override
    public final Marker[] newArray(int size)
    {
      return new Marker[size];
    }
  };
  public int color;
  public Date date;
  public int end;
  public int start;
  public String text;
  
  @Override
  public int compareTo(Object other)
  {
    // For example (5,9) sorts before (5,12) and after (3,20), because start is compared first.
    other = (Marker)other;
    if (this.start < ((Marker)other).start) {
      return -1;
    }
    if (this.start > ((Marker)other).start) {
      return 1;
    }
    if (this.end < ((Marker)other).end) {
      return -1;
    }
    if (this.end > ((Marker)other).end) {
      return 1;
    }
    return 0;
  }
  
  public Marker() {}
  
  /**
   * Reads fields in the order writeToParcel writes them; changing one order without the other
   * mixes up values.
   */
  private Marker(Parcel parcel)
  {
    this.start = parcel.readInt();
    this.end = parcel.readInt();
    this.color = parcel.readInt();
    this.text = parcel.readString();
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.start);
    parcel.writeInt(this.end);
    parcel.writeInt(this.color);
    parcel.writeString(this.text);
  }
  
  @Override
  public String toString()
  {
    // A null date prints as null; color prints as eight hex digits, such as 0xff00ff00.
    return String.format("start=%d, end=%d, color=0x%08x, text=%s, date=%s", Integer.valueOf(this.start), Integer.valueOf(this.end),
        Integer.valueOf(this.color), this.text, this.date == null ? null : this.date.toLocaleString());
  }
}
