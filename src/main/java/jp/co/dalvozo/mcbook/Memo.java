/*
 * Holds a memo on a text range: start and end positions, plus optional text, label, comment,
 * update date and registration date. The value constructors and every setter store copies, with
 * null or empty strings kept as null, and getters hand back fresh copies, so no caller shares a
 * String or Date with a memo. It travels between Android components as a Parcelable and sorts by
 * its range.
 */
package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

/**
 * テキスト範囲に付けるメモを表すクラスです。
 */
public class Memo implements Parcelable, Comparable<Memo>
{
    private int startPosition;
    private int endPosition;
    private String text;
    private String label;
    private String comment;
    private Date updateDate;
    private Date registrationDate;

    public Memo()
    {
    }

    public Memo(Memo other)
    {
        // Goes through the main constructor, so the copy shares no String or Date with other.
        this(other.startPosition, other.endPosition, other.text, other.label, other.comment, other.updateDate,
                other.registrationDate);
    }

    public Memo(int startPos, int endPos)
    {
        this(startPos, endPos, null, null, null, null, null);
    }

    public Memo(int startPos, int endPos, String text, String label, String comment)
    {
        this(startPos, endPos, text, label, comment, null, null);
    }

    public Memo(int startPos, int endPos, String text, String label, String comment, Date updateDate,
            Date registrationDate)
    {
        this.startPosition = startPos;
        this.endPosition = endPos;
        this.text = copyStringOrNull(text);
        this.label = copyStringOrNull(label);
        this.comment = copyStringOrNull(comment);
        this.updateDate = copyDateOrNull(updateDate);
        this.registrationDate = copyDateOrNull(registrationDate);
    }

    /**
     * Null or "" gives null and anything else a new String with the same characters; e.g.
     * setLabel("") stores null, so getLabel() then returns null.
     */
    private static String copyStringOrNull(String str)
    {
        return !TextUtils.isEmpty(str) ? new String(str) : null;
    }

    private static Date copyDateOrNull(Date date)
    {
        // Date is mutable, so cloning on the way in and out keeps a caller's later setTime() from
        // changing the stored date.
        return (date != null) ? (Date) date.clone() : null;
    }

    public void setStartPosition(int pos)
    {
        this.startPosition = pos;
    }

    public int getStartPosition()
    {
        return this.startPosition;
    }

    public void setEndPosition(int pos)
    {
        this.endPosition = pos;
    }

    public int getEndPosition()
    {
        return this.endPosition;
    }

    public void setText(String text)
    {
        this.text = copyStringOrNull(text);
    }

    public String getText()
    {
        return copyStringOrNull(this.text);
    }

    public void setLabel(String label)
    {
        this.label = copyStringOrNull(label);
    }

    public String getLabel()
    {
        return copyStringOrNull(this.label);
    }

    public void setComment(String comment)
    {
        this.comment = copyStringOrNull(comment);
    }

    public String getComment()
    {
        return copyStringOrNull(this.comment);
    }

    public void setUpdateDate(Date date)
    {
        this.updateDate = copyDateOrNull(date);
    }

    public Date getUpdateDate()
    {
        return copyDateOrNull(this.updateDate);
    }

    public void setRegistrationDate(Date date)
    {
        this.registrationDate = copyDateOrNull(date);
    }

    public Date getRegistrationDate()
    {
        return copyDateOrNull(this.registrationDate);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    private Memo(Parcel source)
    {
        // Reads in exactly the order writeToParcel() writes; changing one order without the other
        // shifts every field after the change.
        this.startPosition = source.readInt();
        this.endPosition = source.readInt();
        this.text = source.readString();
        this.label = source.readString();
        this.comment = source.readString();
        // Dates read from a parcel may be null.
        this.updateDate = (Date) source.readSerializable();
        this.registrationDate = (Date) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.startPosition);
        dest.writeInt(this.endPosition);
        dest.writeString(this.text);
        dest.writeString(this.label);
        dest.writeString(this.comment);
        // Parcel has no Date writer, so dates go through Java serialization and the private
        // constructor casts them back to Date.
        dest.writeSerializable(this.updateDate);
        dest.writeSerializable(this.registrationDate);
    }

    /**
     * Parcelable requires this static CREATOR; createFromParcel() hands the parcel to the private
     * constructor.
     */
    public static final Parcelable.Creator<Memo> CREATOR = new Parcelable.Creator<Memo>()
    {
        @Override
        public Memo createFromParcel(Parcel in)
        {
            return new Memo(in);
        }

        @Override
        public Memo[] newArray(int size)
        {
            return new Memo[size];
        }
    };

    @Override
    public int compareTo(Memo another)
    {
        // Orders by startPosition, then by endPosition; text, label, comment and dates are
        // ignored, so two memos on the same range compare as 0. E.g. (10,20) sorts before (10,25),
        // which sorts before (12,15).
        int ret = -1;
        if (this.startPosition < another.startPosition)
        {
            ret = -1;
        }
        else if (this.startPosition > another.startPosition)
        {
            ret = 1;
        }
        else
        {
            if (this.endPosition < another.endPosition)
            {
                ret = -1;
            }
            else if (this.endPosition > another.endPosition)
            {
                ret = 1;
            }
            else
            {
                ret = 0;
            }
        }

        return ret;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // A null label, comment or date prints as empty, and a null text prints as "null".
        builder.append(String.format("start=%d, end=%d, text=%s, label=%s, comment=%s, udate=%s, rdate=%s",
                this.startPosition, this.endPosition, this.text, (this.label != null) ? this.label : "",
                (this.comment != null) ? this.comment : "",
                (this.updateDate != null) ? this.updateDate.toLocaleString() : "",
                (this.registrationDate != null) ? this.registrationDate.toLocaleString() : ""));

        return builder.toString();
    }
}
