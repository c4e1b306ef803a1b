/*
 * Parses a tab-separated note table from a UTF-16 stream into NoteItem records, keyed by "note:"
 * plus the label and, for items whose fifth column is 0, also listed in file order for display.
 * Lookups go by that key or by a text position inside an item's range.
 */
package jp.co.dalvozo.mcbook;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Note {
	//表示用の注釈の配列
	private ArrayList<NoteItem> visibleNotes = new ArrayList<NoteItem>();

	//"note:" + ラベルをキーにした注釈
	private HashMap<String, NoteItem> items = new HashMap<String, NoteItem>();

	public Note( InputStream in ) {
		BufferedReader br = null;

		// A stream error ends parsing without being reported; items read before it are kept.
		try {
			br = new BufferedReader( new InputStreamReader( in, "UTF-16" ) );
		      String lineBuffer;

		      // 先頭2行を読み飛ばす
		      br.readLine();
		      br.readLine();
		      lineBuffer = br.readLine();

			while( null != lineBuffer ) {
				NoteItem item = new NoteItem();

				try{
					//--------------------------------
					//	0:ラベル
					//	1:開始位置
					//	2:終了位置
					//	3:タイトル
					//	4:リスト表示(0 表示する)
					//--------------------------------
					String result[] = lineBuffer.split( "\t", -1 );	//タブで区切る
					// The split above uses limit -1 so trailing empty fields are kept; e.g.
					// "a\t1\t5\t\t0" yields five fields with an empty title.
					if (result.length >= 5) { //配列の要素数が足りない場合はデータが不正なので無視する
						item.label = result[0];
						item.startPointer = Integer.parseInt( result[1] );
						item.endPointer   = Integer.parseInt( result[2] );
						item.title        = result[3];
						item.listView     = Integer.parseInt( result[4] );

						// A repeated label replaces the earlier item in the map, but the earlier
						// one stays in visibleNotes.
						items.put( "note:" + item.label, item );

						// 表示対象リストに登録
						if( item.listView == 0 ) {
							visibleNotes.add( item );
						}
					}
				} catch (java.lang.NullPointerException e) {
					//不正な行は無視する
				} catch (java.lang.NumberFormatException e) {
					//数値に変換できない場合は何もしない
				}

				lineBuffer = br.readLine();
			}

		} catch( FileNotFoundException e ) {
		} catch( IOException e ) {
		} finally {
			try{if( br != null ) br.close();}catch( Exception e ){;}
		}
	}

	// コメントテーブルからの検索
	public NoteItem findByLabel( String label ) {
		NoteItem item;
		// Keys carry the "note:" prefix, so label must include it; an unknown key gives null.
		item = items.get( label );
		return item;
	}

	// コメントテーブルからテキストポインタで検索
	public NoteItem findByTextPosition( int pos ) {
		NoteItem item;
		for( Iterator<NoteItem> i = items.values().iterator(); i.hasNext(); ) {
			item = i.next();
			// Ranges are half-open: an item from 3 to 6 covers positions 3, 4 and 5. When ranges
			// overlap, whichever match the HashMap yields first is returned.
			if( pos >= item.startPointer && pos < item.endPointer ) {
				return item;
			}
		}
		return null;
	}

	// 表示対象コメントリストを返す
	public ArrayList<NoteItem> getVisibleNoteList() {
		// The internal list itself is returned, so changes made by the caller show up in later
		// calls.
		return visibleNotes;
	}

	public class NoteItem {
		public String label = "";
		public int startPointer = 0;
		public int endPointer = 0;
		public String title = "";
		public int listView = 0;// [0:表示][1:非表示]
	}
}
