/*
 * Reads a UTF-16 text stream of tab-separated lines into a list of label and text-position items.
 * The first two lines are skipped. Each later line with at least two fields yields an item from
 * the first field and the integer parsed from the second. A line with fewer fields, or with a
 * second field that is not a number, is skipped. An I/O error stops parsing and keeps the items
 * read so far.
 */
package jp.co.dalvozo.mcbook;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * テキストから柱のインデックス情報を取得するクラス
 * 
 */
public class MCCHashiraInfo {
	/**
	 * ひとつの柱項目の情報を保持するクラス
	 * 
	 */
	public class HashiraItem {
		private String label;
		private int textPos;
		
		public String getLabel() {
			return label;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}
		
		public int getTextPos() {
			return textPos;
		}
		
		public void setTextPos(int textPos) {
			this.textPos = textPos;
		}
	}

	/**
	 * Filled by the constructor in file order; it is empty if the stream could not be read.
	 */
	private ArrayList<HashiraItem> items = new ArrayList<HashiraItem>();
	
	/**
	 * コンストラクタ
	 * 
	 * @param in 柱の情報が書き出されたテキストファイルのストリーム
	 */
	public MCCHashiraInfo(InputStream in) {
		BufferedReader reader = null;
		
		try {
			// With the "UTF-16" charset, a byte-order mark sets the byte order, and without one
			// big-endian is assumed.
			reader = new BufferedReader(
					new InputStreamReader(in, "UTF-16"));
			
			reader.readLine();
			reader.readLine();
			
			String line = reader.readLine();
			while (line != null) {
				HashiraItem item = new HashiraItem();
				
				try {
					// The -1 limit keeps trailing empty fields, so "label\t" gives two tokens,
					// parseInt("") throws, and the line is skipped.
					String[] toks = line.split("\t", -1);
				
					if (toks.length >= 2) {
						item.setLabel(toks[0]);
						item.setTextPos(Integer.parseInt(toks[1]));
						items.add(item);
					}
					
					line = reader.readLine();
				}
				catch (NullPointerException e) {
				}
				catch (NumberFormatException e) {
					// skip the malformed line
					line = reader.readLine();
				}
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 柱のリストを返す
	 * 
	 * @return 柱リスト
	 */
	public ArrayList<HashiraItem> getHashiraItems() {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return items;
	}
}
