/*
 * Declares what a sheet controller offers: moving through pages by text position, link label,
 * history or left and right spread moves, playing audio and video, reading selection and headline
 * data, and applying SheetParams. Three nested listener interfaces report page changes, finished
 * parameter updates and errors, each with its own add and remove pair.
 */
package jp.co.dalvozo.mcbook.widget;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.Composition;

/**
 * Page steps and moveLeftPage/moveRightPage return a boolean, while history moves pair with
 * canBackHistory and canForwardHistory checks.
 */
public interface ISheetController {
    /**
     * ページが切り替わったことを受け取るリスナー
     * 
     */
    public interface OnPageChangedListener {
        /**
         * ページが変わったことを通知する。
         * 
         * @param ctrl ページを表示したコントローラ
         * @param textPositionHead 表示したページの開始テキスト位置
         * @param textPositionTail 表示したページの終了テキスト位置
         * @param lastPage 最終ページかどうか
         */
        public abstract void onPageChanged(ISheetController ctrl, int textPositionHead, int textPositionTail,
                int lastPage);
    }

    /**
     * パラメータが更新されたことを受け取るリスナー
     * 
     */
    public interface OnParamsUpdatedListener {
        /**
         * パラメータが更新されたことを通知する。
         * 
         * @param ctrl パラメータを持つコントローラ
         * @param p 更新が完了したパラメータ
         */
        public abstract void onParamsUpdated(ISheetController ctrl, SheetParams p);
    }

    /**
     * エラーの発生を受け取るリスナー
     * 
     */
    public interface OnErrorListener {
        /**
         * Each listener receives the reporting controller as well as its data, so one listener can
         * serve several controllers.
         */
        public abstract void onError(ISheetController ctrl, int errorCode);
    }

    /**
     * 見開き表示かどうか.
     * 
     */
    boolean isMihiraki();

    /**
     * テキスト位置先頭.
     * 
     */
    int getTextPositionHead();

    /**
     * テキスト位置終端.
     * 
     */
    int getTextPositionTail();

    /**
     * リンク箇所ジャンプ
     * 
     */
    void jumpByLinkLabel(String label);

    /**
     * 直接指定
     * 
     */
    void jumpByTextPosition(int position);

    /**
     * 直接指定
     * 
     */
    void jumpByTextPositionAndSelect(int start, int end);

    /**
     * 次ページ
     * 
     */
    boolean nextPage();

    /**
     * 前ページ
     * 
     */
    boolean prevPage();

    /**
     * 履歴追加
     * 
     */
    void addHistory(int position);

    /**
     * 履歴を戻る
     * 
     */
    void backHistory();

    /**
     * 履歴を進む
     * 
     */
    void forwardHistory();

    /**
     * 履歴確認
     * 
     */
    boolean canBackHistory();

    /**
     * 履歴確認
     * 
     */
    boolean canForwardHistory();

    /**
     * 表示イメージを作って表示を更新する。
     * 
     */
    void forceUpdate();

    /**
     * シート画像の一覧を取得する。
     * 
     */
    ArrayList<PageItem> getSheetImages();

    /**
     * 表示ページ.
     * 
     */
    int getPageNumber();

    /**
     * 音声再生・停止.
     * 
     */
    void startAudio(String path) ;

    /**
     * stopAudio and pauseAudio take no path, unlike startAudio, so they refer to playback already
     * under way.
     */
    void stopAudio();

    void pauseAudio();

    /**
     * 動画再生.
     * 
     */
    void startVideo(String path);

    /**
     * 見開き左に移動.
     * 
     * @return true:成功 ,false:失敗
     */
    boolean moveLeftPage();

    /**
     * 見開き右に移動.
     * 
     * @return true:成功 ,false:失敗
     */
    boolean moveRightPage();

    /**
     * 見開き最終ページ化しているか？
     * 
     */
    boolean isLastPage();

    /**
     * パラメータ設定.
     * 
     */
    void update(SheetParams params);

    /**
     * リスナ設定・解除
     * 
     */
    void addOnPageChangedListener(OnPageChangedListener listener);

    /**
     * Each remove takes the same listener instance its add received, so callers keep the reference
     * they registered in order to detach it.
     */
    void removeOnPageChangedListener(OnPageChangedListener listener);

    void addOnParamsUpdatedListener(OnParamsUpdatedListener listener);

    void removeOnParamsUpdatedListener(OnParamsUpdatedListener listener);

    void addOnErrorListener(OnErrorListener listener);

    void removeOnErrorListener(OnErrorListener listener);

    /**
     * Takes no SheetParams, unlike update, which supplies new ones.
     */
    void refresh();

    /**
     * テキスト音声選択範囲
     * 
     */
    int selectReadAloudText(int start, int end);

    /**
     * パラメータ取得.
     * 
     */
    SheetParams getParams();

    /**
     * 音声再生停止
     * 
     */
    void stopSound();

    /**
     * 音声/動画の再生○停止.
     * 
     */
    void startOrPauseSound();

    /**
     * HEIADLINE情報.
     * 
     */
    Composition.HeadlineInfo[] getHeadlineInfo();

    /**
     * 最終テキスト位置.
     * 
     */
    int getLastTextPosition();

    /**
     * 選択範囲文字列取得
     * 
     */
    String getSelectedText();

    /**
     * Overload of getSelectedText taking an int array in addition.
     */
    String getSelectedText(int[] aArrayInd);
}
