package jp.co.dalvozo.mcbook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

/**
 * A highlighted text range with a color, optional display text and two dates. Text and dates are
 * copied on the way in and out, so callers never share a mutable Date with this object.
 */
public class Highlighter implements Parcelable, Comparable<Highlighter> {

	/**
	 * This is the start index.
	 */
	private int startPosition;
	/**
	 * This is the end index.
	 */
	private int endPosition;
	/**
	 * This is the highlighter color.
	 */
	private int color;
	/**
	 * This is the highlighter display text.
	 */
	private String text;
	/**
	 * This is the date that was last updated.
	 */
	private Date updateDate;
	/**
	 * This is the date that this object was registered.
	 */
	private Date registrationDate;

	/**
	 * Constructs default object.
	 */
	public Highlighter() {
	}

	/**
	 * Constructs object from another highlighter given as a parameter.
	 * @param highlighter    another highlighter used for the construction
	 */
	public Highlighter(Highlighter highlighter) {
		// Goes through the full constructor so that the copy gets its own Date objects.
		this(highlighter.startPosition,
		     highlighter.endPosition,
		     highlighter.color,
		     highlighter.text,
		     highlighter.updateDate,
		     highlighter.registrationDate);
	}

	/**
	 * Constructs the object with a given start and end text position and color.
	 * @param start    the start text position
	 * @param end      the end text position
	 * @param color    the highlighter color
	 */
	public Highlighter(int start, int end, int color) {
		this(start, end, color, null, null, null);
	}

	/**
	 * Constructs the object with a given start and end text position, color and text.
	 * @param start    the start text position
	 * @param end      the end text position
	 * @param color    the highlighter color
	 * @param text     the highlighter display text
	 */
	public Highlighter(int start, int end, int color, String text) {
		this(start, end, color, text, null, null);
	}

	/**
	 * Constructs the object with given parameters.
	 * @param start       the start text position
	 * @param end         the end text position
	 * @param color       the highlighter color
	 * @param text        the highlighter display text
	 * @param udate       the date that this object was last updated
	 * @param rdate       the date that this object was registered
	 */
	public Highlighter(int start, int end, int color, String text, Date udate, Date rdate) {
		this.startPosition = start;
		this.endPosition = end;
		this.color = color;
		this.text = copyString(text);
		this.updateDate = copyDate(udate);
		this.registrationDate = copyDate(rdate);
	}

	/**
	 * Returns a newly created string object.
	 * @param text    the string
	 * @return The newly created string.
	 */
	private static String copyString(String text) {
		// Empty text is stored and returned as null, so getText() never returns "".
		return (!TextUtils.isEmpty(text)) ? new String(text) : null;
	}

	/**
	 * Returns a newly created date object.
	 * @param date    the date
	 * @return The newly created date.
	 */
	private static Date copyDate(Date date) {
		// clone gives a separate Date, so changing a passed or returned Date does not alter this
		// object.
		return (date != null) ? (Date)date.clone() : null;
	}

	/**
	 * Sets the start index of a highlighted section.
	 * @param start    the start index of a highlighted section
	 */
	public void setStartPosition(int start) {
		this.startPosition = start;
	}

	/**
	 * Returns the start index of a highlighted section.
	 * @return The start index of a highlighted section.
	 */
	public int getStartPosition() {
		return this.startPosition;
	}

	/**
	 * Sets the end index of a highlighted section.
	 * @param end    the end index of a highlighted section
	 */
	public void setEndPosition(int end) {
		this.endPosition = end;
	}

	/**
	 * Returns the end index of a highlighted section.
	 * @return The end index of a highlighted section.
	 */
	public int getEndPosition() {
		return this.endPosition;
	}

	/**
	 * Sets the color of a highlighted section.
	 * @param color    the color of a highlighted section
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Returns the color of a highlighted section.
	 * @return The color of a highlighted section.
	 */
	public int getColor() {
		return this.color;
	}

	/**
	 * Sets the display text of a highlighted section.
	 * @param text    the display text of a highlighted section
	 */
	public void setText(String text) {
		this.text = copyString(text);
	}

	/**
	 * Returns the display text of a highlighted section.
	 * @return The display text of a highlighted section.
	 */
	public String getText() {
		return copyString(this.text);
	}

	/**
	 * Sets the date that this highlight was last updated.
	 * @param udate    the date that this highlight was last updated
	 */
	public void setUpdateDate(Date udate) {
		this.updateDate = copyDate(udate);
	}

	/**
	 * Returns the date that this highlight was last updated.
	 * @return The date that this highlight was last updated.
	 */
	public Date getUpdateDate() {
		return (Date)copyDate(this.updateDate);
	}

	/**
	 * Sets the date that this highlight was registered.
	 * @param rdate    the date that this highlight was registered
	 */
	public void setRegistrationDate(Date rdate) {
		this.registrationDate = copyDate(rdate);
	}

	/**
	 * Returns the date that this highlight was registered.
	 * @return The date that this highlight was registered.
	 */
	public Date getRegistrationDate() {
		return (Date)copyDate(this.registrationDate);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
	 * the other misreads every later field. Dates come back as Date objects, or null if unset.
	 */
	private Highlighter(Parcel in) {
		startPosition = in.readInt();
		endPosition = in.readInt();
		color = in.readInt();
		text = in.readString();
		updateDate = (Date)in.readValue(Date.class.getClassLoader());
		registrationDate = (Date)in.readValue(Date.class.getClassLoader());
	}

	/**
	 * Creates a Parcelable.Creator instance.
	 */
	public static final Parcelable.Creator<Highlighter> CREATOR = new Parcelable.Creator<Highlighter>() {
		public Highlighter createFromParcel(Parcel in) {
			return new Highlighter(in);
		}

		public Highlighter[] newArray(int size) {
			return new Highlighter[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(startPosition);
		out.writeInt(endPosition);
		out.writeInt(color);
		out.writeString(text);
		// Dates travel as nullable values.
		out.writeValue(updateDate);
		out.writeValue(registrationDate);
	}

	/**
	 * Compares the object to another highlight given as a parameter.
	 * @param another    highlight for comparison with object
	 * @return Integer value that shows whether the object is less than, greater than,
	 *         or equal to another given as a parameter.
	 */
	@Override
	public int compareTo(Highlighter another) {
		// Orders by start, then by end. Color, text and dates are ignored, so two highlights over
		// the same range compare as 0.
		if ((startPosition < another.startPosition) ||
		    (startPosition == another.startPosition &&
		     endPosition < another.endPosition)) {
			return -1;
		} else if ((startPosition > another.startPosition) ||
		           (startPosition == another.startPosition &&
		            endPosition > another.endPosition)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns a string in the following format:
	 * "start={start}, end={end}, color=0x{color}, text={text},
	 * udate={udate}, rdate={rdate}"
	 * @return A string in the following format:
	 *         "start={start}, end={end}, color=0x{color}, text={text},
	 *         udate={udate}, rdate={rdate}"
	 */
	@Override
	public String toString() {
		// %08x prints the color's 32 bits as 8 hex digits; for example, -16711936 gives
		// "0xff00ff00".
		return String.format("start=%d, end=%d, color=0x%08x, text=%s, udate=%s, rdate=%s",
				             startPosition,
				             endPosition,
				             color,
				             text,
				             (updateDate != null) ? updateDate.toLocaleString() : null,
				             (registrationDate != null) ? registrationDate.toLocaleString() : null);
	}
}
