/*
 * Keeps a back/forward history of text numbers in which neighbouring entries fall on different
 * sheets. The sheet of each entry comes from wrapper.getSheetNoFromTextNo. add drops every entry
 * after the current position before appending, then fires onUpdate. back and forward jump to the
 * nearest entry on a sheet other than the current entry's sheet, then report that entry's text
 * number through onBack or onForward.
 */
package jp.co.dalvozo.mcbook;

import java.util.ArrayList;

public class History {
	public interface OnHistoryActionListener {
		void onUpdate();
		void onBack(int textNo);
		void onForward(int textNo);
	}
	
	private ArrayList<Integer> textNos = new ArrayList<Integer>();
	OnHistoryActionListener listener = null;
	/**
	 * Index of the current entry in textNos; -1 while the history is empty.
	 */
	private int position = -1;
	private MeCLWrapper wrapper = null;
	
	public History(MeCLWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	public void setOnHistoryActionListener(OnHistoryActionListener listener) {
		this.listener = listener;
	}
	
	public void add(int textNo) {
		// Pulls a position that is past the end back onto the last entry before it is used as an
		// index.
		if (position >= textNos.size()) {
			position = textNos.size() - 1;
		}

		// Appends only when the history is empty, or when the new text differs from the current
		// one and lies on another sheet. For example, if the current text is on sheet 3, any text
		// on sheet 3 is ignored.
		if (position < 0 ||
			textNos.get(position) != textNo &&
			wrapper.getSheetNoFromTextNo(textNos.get(position)) != wrapper.getSheetNoFromTextNo(textNo))
		{
			// Discards the forward part of the history, so after moving back, a new add replaces
			// it.
			for (int i=0; i<textNos.size(); i++) {
				if (i > position) {
					textNos.remove(i);
					i--;
				}
			}

			textNos.add(textNo);
			position++;

			if (listener != null) {
				listener.onUpdate();
			}
		}
	}
	
	/**
	 * Scans backward from position for the first entry whose sheet differs from the current one.
	 * Returns -1 if there is none, if position is out of range, or if any exception is thrown.
	 */
	private int findPrevSheetIndex() {
		int ret = -1;
		if (position >= 0 && position <= textNos.size() - 1) {
			try {
				int sheetNo = wrapper.getSheetNoFromTextNo(textNos.get(position));
				for (int i=position-1; i>=0 && i<textNos.size(); i--) {
					if (sheetNo != wrapper.getSheetNoFromTextNo(textNos.get(i))) {
						return i;
					}
				}
			}
			catch (Exception e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Forward counterpart of findPrevSheetIndex, scanning from position+1 to the end.
	 */
	private int findNextSheetIndex() {
		int ret = -1;
		if (position >= 0 && position <= textNos.size() - 1) {
			try {
				int sheetNo = wrapper.getSheetNoFromTextNo(textNos.get(position));
				for (int i=position+1; i>=0 && i<textNos.size(); i++) {
					if (sheetNo != wrapper.getSheetNoFromTextNo(textNos.get(i))) {
						return i;
					}
				}
			}
			catch (Exception e) {
			}
		}
		
		return ret;
	}
	
	public boolean canBack() {
		return findPrevSheetIndex() >= 0;
	}
	
	public boolean canForward() {
		return findNextSheetIndex() >= 0;
	}

	public void back() {
		int i = findPrevSheetIndex();
		if (i >= 0) {
			position = i;
			if (listener != null) {
				listener.onBack(textNos.get(i));
			}
		}
	}
	
	public void forward() {
		int i = findNextSheetIndex();
		if (i >= 0) {
			position = i;
			if (listener != null) {
				listener.onForward(textNos.get(i));
			}
		}
	}
}
