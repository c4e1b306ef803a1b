package jp.co.dalvozo.mcbook;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Page index reader.
 * <p>
 * Reads a UTF-16 tab-separated stream. The first two lines are skipped;
 * from each remaining line with at least three columns, the second and
 * third columns are read as start and end positions, each plus 2.
 */
final class PageIndexReader {

	/** Listing of entries in the order they appear in the stream. */
	private ArrayList<Entry> entries;

	/** 
	 * Constructor.<br> 
	 * @param inputStream Stream of the index data.
	 */
	public PageIndexReader(InputStream inputStream) {
		BufferedReader br = null;
		String line = "";
		entries = new ArrayList<Entry>();

		try {
			// The UTF-16 decoder follows a byte-order mark if one is present.
			br = new BufferedReader(new InputStreamReader(inputStream, "UTF-16"));
			// The first two lines are skipped and never produce entries.
			br.readLine();
			br.readLine();

			for (;;) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				Entry entry = new Entry();
				try {
					// Limit -1 keeps trailing empty fields, so "a\tb\t" still gives three columns.
					// Its empty third field then fails to parse and the line is skipped.
					String[] line_entries = line.split("\t", -1);
					if (line_entries.length >= 3) {
						// Example: the line "x\t10\t25" gives charStart 12 and charEnd 27.
						entry.charStart = Integer.parseInt(line_entries[1]) + 2;
						entry.charEnd = Integer.parseInt(line_entries[2]) + 2;
						entries.add(entry);
					}
				}
				catch (NullPointerException e) {
					continue;
				}
				catch (NumberFormatException e) {
					continue;
				}
			}
		}
		catch (FileNotFoundException e) {
			// Ignored.
		}
		catch (IOException e) {
			// Ignored.
		}
		finally {
			try {
				// If opening the reader failed, br is null and the resulting exception is
				// swallowed. Closing br also closes the caller's stream.
				br.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Entry listing getter.<br>
	 * @return ArrayList of entries.
	 */
	public final ArrayList<Entry> getEntries() {
		// Returns the live list, which is empty when nothing could be read.
		return entries;
	}

	/**
	 * Index entry definition.
	 */
	final class Entry {
		/** Start position. */
		private int charStart;
		/** End position. */
		private int charEnd;

		/**
		 * Start position getter.<br>
		 * @return Start character position.
		 */
		public final int getCharStart() {
			return charStart;
		}

		/**
		 * End position getter.<br>
		 * @return End character position.
		 */
		public final int getCharEnd() {
			return charEnd;
		}
	}
}
