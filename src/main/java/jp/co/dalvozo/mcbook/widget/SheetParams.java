/*
 * Holds one set of reader display settings: text layout values (direction, ruby, autoColumn,
 * disableMihiraki, three fonts, size, feeds, color, background, nega), the page-turn effect, and
 * two 12-entry tap-area tables, one for vertical text and one for horizontal text. Instances are
 * copied field by field through set, which the copy constructor also uses. The tap arrays are
 * copied whenever they go in or out, so callers never share the internal arrays. equals compares
 * all sixteen fields, while isReComposition compares only the thirteen layout fields.
 * setBackground and setNega both write the nega flag, so the order of those two calls matters.
 */
package jp.co.dalvozo.mcbook.widget;

import java.util.Arrays;

public class SheetParams
{
    /**
     * Codes kept in background. BACKGROUND_REVERSE is never stored there; setBackground turns it
     * into nega = true instead.
     */
    public static final int BACKGROUND_NORMAL = 0;
    public static final int BACKGROUND_IMAGE_1 = 1;
    public static final int BACKGROUND_IMAGE_2 = 2;
    public static final int BACKGROUND_IMAGE_3 = 3;
    public static final int BACKGROUND_REVERSE = 4;
    public static final int BACKGROUND_CUSTOM = 5;

    /**
     * Codes kept in pageEffect; a new instance starts with PAGE_EFFECT_SLIDE.
     */
    public static final int PAGE_EFFECT_NONE = 0;
    public static final int PAGE_EFFECT_SLIDE = 1;
    public static final int PAGE_EFFECT_FADE = 2;
    public static final int PAGE_EFFECT_CURL = 3;

    /**
     * Entry values for the tap-area tables: tapping that area does nothing, goes to the next page,
     * or goes to the previous page.
     */
    public static final int TAP_AREA_NONE = 0;
    public static final int TAP_AREA_NEXT = 1;
    public static final int TAP_AREA_PREV = 2;

    /**
     * The layout ints below start at 0 and nega starts false until a setter or set assigns them.
     */
    private int direction;//整形方向
    private int ruby;//ルビ
    private int autoColumn;//縦横組推奨設定の有効化
    private int disableMihiraki;//見開き表示を無効化(片ページ表示有効)
    private int kanjiFont;//漢字フォント
    private int kanaFont;//かなフォント
    private int romanFont;//欧文フォント
    private int charactorSize;//文字サイズ
    private int charactorFeed;//字送り
    private int lineFeed;//行送り
    private int textColor;//文字色
    private int background = BACKGROUND_NORMAL;//背景画像
    private boolean nega;//ネガポジ反転
    private int pageEffect = PAGE_EFFECT_SLIDE;//ページ捲り効果
    /**
     * In the defaults, the first four entries are NONE in both tables, and entries 4 to 11 of the
     * horizontal table are the vertical ones with NEXT and PREV swapped. For example, index 4 is
     * NEXT here and PREV in horizontalTapArea.
     */
    private int[] verticalTapArea = { 
            TAP_AREA_NONE, TAP_AREA_NONE, TAP_AREA_NONE, TAP_AREA_NONE,
            TAP_AREA_NEXT, TAP_AREA_PREV, TAP_AREA_NEXT, TAP_AREA_PREV, 
            TAP_AREA_NEXT, TAP_AREA_NEXT, TAP_AREA_PREV, TAP_AREA_PREV 
            };//縦書き時のタップエリア設定
    private int[] horizontalTapArea = { 
            TAP_AREA_NONE, TAP_AREA_NONE, TAP_AREA_NONE, TAP_AREA_NONE,
            TAP_AREA_PREV, TAP_AREA_NEXT, TAP_AREA_PREV, TAP_AREA_NEXT, 
            TAP_AREA_PREV, TAP_AREA_PREV, TAP_AREA_NEXT, TAP_AREA_NEXT 
            };//横書き時のタップエリア設定

    /**
     * Keeps the field initializers: layout ints 0, nega false, background NORMAL, pageEffect
     * SLIDE, and the default tap tables.
     */
    public SheetParams(){ }

    /**
     * Copies every field from params through set, so the new instance gets its own tap arrays. A
     * null params throws NullPointerException.
     */
    public SheetParams(SheetParams params)
    {
        set(params);
    }

    @Override
    public boolean equals(Object that)
    {
        boolean ret = false;
        if(that != null && that instanceof SheetParams)
        {
            SheetParams params = (SheetParams)that;
            // The tap arrays are compared by content, so two instances holding separate but
            // identical arrays are equal.
            if(  direction == params.direction
              && ruby == params.ruby
              && autoColumn == params.autoColumn
              && disableMihiraki == params.disableMihiraki
              && kanjiFont == params.kanjiFont
              && kanaFont == params.kanaFont
              && romanFont == params.romanFont
              && charactorSize == params.charactorSize
              && charactorFeed == params.charactorFeed
              && lineFeed == params.lineFeed
              && textColor == params.textColor
              && background == params.background
              && nega == params.nega
              && pageEffect == params.pageEffect
              && Arrays.equals(verticalTapArea, params.verticalTapArea)
              && Arrays.equals(horizontalTapArea, params.horizontalTapArea) )
                ret = true;
        }
        return ret;
    }

    /**
     * Returns true when any of the thirteen fields from direction through nega differs from that.
     * pageEffect and both tap arrays are not compared, so changing only pageEffect from SLIDE to
     * FADE returns false. A null that returns false.
     */
    public boolean isReComposition(SheetParams that)
    {
        boolean ret = false;
        if(that != null)
        {
            if(  direction != that.direction
              || ruby != that.ruby
              || autoColumn != that.autoColumn
              || disableMihiraki != that.disableMihiraki
              || kanjiFont != that.kanjiFont
              || kanaFont != that.kanaFont
              || romanFont != that.romanFont
              || charactorSize != that.charactorSize
              || charactorFeed != that.charactorFeed
              || lineFeed != that.lineFeed
              || textColor != that.textColor
              || background != that.background
              || nega != that.nega )
                ret = true;
        }
        return ret;
    }

    @Override
    public String toString()
    {
        // Builds semicolon-separated key=value pairs. A default instance ends with
        // "background=0;nega=false;effect=1;vtap=[0, 0, 0, 0, 1, 2, 1, 2, 1, 1, 2, 2];htap=[0, 0,
        // 0, 0, 2, 1, 2, 1, 2, 2, 1, 1]".
        return String.format(
                "direction=%d;" +
                "ruby=%d;" +
                "autoColumn=%d;" +
                "disableMihiraki=%d;" +
                "kanjiFont=%d;" +
                "kanaFont=%d;" +
                "romanFont=%d;" +
                "charSize=%d;" +
                "charFeed=%d;" +
                "lineFeed=%d;" +
                "textColor=%d;" +
                "background=%d;" +
                "nega=%b;" +
                "effect=%d;" +
                "vtap=%s;" +
                "htap=%s",
                direction,
                ruby,
                autoColumn,
                disableMihiraki,
                kanjiFont,
                kanaFont,
                romanFont,
                charactorSize,
                charactorFeed,
                lineFeed,
                textColor,
                background,
                nega,
                pageEffect,
                Arrays.toString(verticalTapArea),
                Arrays.toString(horizontalTapArea) );
    }

    /**
     * Overwrites every field with the values from source. The tap arrays go through the setters so
     * this instance holds its own copies. A null source throws NullPointerException on the first
     * read.
     */
    public void set(SheetParams source)
    {
        direction = source.direction;
        ruby = source.ruby;
        autoColumn = source.autoColumn;
        disableMihiraki = source.disableMihiraki;
        kanjiFont = source.kanjiFont;
        kanaFont = source.kanaFont;
        romanFont = source.romanFont;
        charactorSize = source.charactorSize;
        charactorFeed = source.charactorFeed;
        lineFeed = source.lineFeed;
        textColor = source.textColor;
        background = source.background;
        nega = source.nega;
        pageEffect = source.pageEffect;
        setVerticalTapArea(source.verticalTapArea);
        setHorizontalTapArea(source.horizontalTapArea);
    }

    /**
     * 縦横組設定
     * @param value 縦横組設定値
     */
    public void setDirection(int value) {
        direction = value;
    }

    /**
     * 現在設定中の縦横組設定値を取得
     * @return 縦横組設定値
     */
    public int getDirection() {
        return direction;
    }

    /**
     * ルビ設定
     * @param value ルビ設定値
     */
    public void setRuby(int value) {
        ruby = value;
    }

    /**
     * 現在設定中のルビ設定値を取得
     * @return ルビ設定値
     */
    public int getRuby() {
        return ruby;
    }

    /**
     * 縦横組推奨設定の有効化
     * @param value ON/OFF（0:無効 1:有効）
     */
    public void setAutoColumn(int value) {
        autoColumn = value;
    }

    /**
     * 現在設定中の縦横組推奨ON/OFF設定値を取得
     * @return ON/OFF（0:無効 1:有効）
     */
    public int getAutoColumn() {
        return autoColumn;
    }

    /**
     * 見開き無効化
     * @param value ON/OFF（0:無効 1:有効）
     */
    public void setDisableMihiraki(int value) {
        disableMihiraki = value;
    }

    /**
     * 現在設定中の見開き無効化ON/OFF設定値を取得
     * @return ON/OFF（0:無効 1:有効）
     */
    public int getDisableMihiraki() {
        return disableMihiraki;
    }

    /**
     * 漢字フォント設定
     * @param value フォント設定値
     */
    public void setKanjiFont(int value) {
        kanjiFont = value;
    }

    /**
     * 現在設定中の漢字フォント設定値を取得
     * @return フォント設定値
     */
    public int getKanjiFont() {
        return kanjiFont;
    }

    /**
     * かなフォント設定
     * @param value フォント設定値
     */
    public void setKanaFont(int value) {
        kanaFont = value;
    }

    /**
     * 現在設定中のかなフォント設定値を取得
     * @return フォント設定値
     */
    public int getKanaFont() {
        return kanaFont;
    }

    /**
     * 欧文フォント設定
     * @param value フォント設定値
     */
    public void setRomanFont(int value) {
        romanFont = value;
    }

    /**
     * 現在設定中の欧文フォント設定値を取得
     * @return フォント設定値
     */
    public int getRomanFont() {
        return romanFont;
    }

    /**
     * 文字サイズ設定
     * @param value 文字サイズ設定値
     */
    public void setCharactorSize(int value) {
        charactorSize = value;
    }

    /**
     * 現在設定中の文字サイズ設定値を取得
     * @return 文字サイズ設定値
     */
    public int getCharactorSize() {
        return charactorSize;
    }

    /**
     * 字送り設定
     * @param value 字送り設定値
     */
    public void setCharactorFeed(int value) {
        charactorFeed = value;
    }

    /**
     * 現在設定中の字送り設定値を取得
     * @return 字送り設定値
     */
    public int getCharactorFeed() {
        return charactorFeed;
    }

    /**
     * 行送り設定
     * @param value 行送り設定値
     */
    public void setLineFeed(int value) {
        lineFeed = value;
    }

    /**
     * 現在設定中の行送り設定値を取得
     * @return 行送り設定値
     */
    public int getLineFeed() {
        return lineFeed;
    }

    /**
     * 文字色設定
     * @param value 文字色設定値
     */
    public void setTextColor(int value) {
        textColor = value;
    }

    /**
     * 現在設定中の文字色設定値を取得
     * @return 文字色設定値
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * 背景色（画像）設定
     * @param value 背景色設定値
     * BACKGROUND_REVERSE が指定された場合、この設定値は変更されず、ネガポジ設定だけが変更される
     */
    public void setBackground(int value) {
        // Example: with background at BACKGROUND_IMAGE_2, setBackground(BACKGROUND_REVERSE) keeps
        // background 2 and sets nega true. A later setBackground(BACKGROUND_NORMAL) stores 0 and
        // clears nega again.
        if (value == BACKGROUND_REVERSE) {
            setNega(true);
        } else {
            background = value;
            setNega(false);
        }
    }

    /**
     * 現在設定中の背景色（画像）設定値を取得
     * @return 背景色設定値
     */
    public int getBackground() {
        return background;
    }

    /**
     * ネガポジ反転設定
     * このメソッドによるネガポジ反転は、必ず背景色を指定する関数の後に行うこと。
     * @param value ON/OFF（true:有効 false:無効）
     */
    public void setNega(boolean value) {
        // Call this after setBackground: any background other than REVERSE resets nega to false.
        // So setNega(true) followed by setBackground(BACKGROUND_IMAGE_1) leaves nega false.
        nega = value;
    }

    /**
     * 現在設定中のネガポジ反転設定値を取得
     * @return ON/OFF（true:有効 false:無効）
     */
    public boolean isNega() {
        return nega;
    }

    /**
     * ページ送りの設定
     * @param value ページ捲り効果（PAGE_EFFECT_*）
     */
    public void setPageEffect(int value) {
        pageEffect = value;
    }

    /**
     * 現在設定中のページ送りの設定値を取得
     * @return ページ捲り効果（PAGE_EFFECT_*）
     */
    public int getPageEffect() {
        return pageEffect;
    }

    /**
     * 縦組み時のタップエリア設定
     * @param array タップエリア設定値(0:無効 1:次頁 2:前頁)
     */
    public void setVerticalTapArea(int[] array) {
        // Stores a fresh copy sized to the argument, so later changes to the caller's array do not
        // reach this instance. Any length is stored as is; a null array throws
        // NullPointerException.
        int size = array.length;
        verticalTapArea = new int[size];
        System.arraycopy(array, 0, verticalTapArea, 0, size);
    }

    /**
     * 現在設定中の縦組み時のタップエリア設定値を取得
     * @return タップエリア設定値(0:無効 1:次頁 2:前頁)
     */
    public int[] getVerticalTapArea() {
        // Hands out a copy, so editing the returned array leaves the stored table unchanged.
        int size = verticalTapArea.length;
        int[] array = new int[size];
        System.arraycopy(verticalTapArea, 0, array, 0, size);
        return array;
    }

    /**
     * 横組み時のタップエリア設定
     * @param array タップエリア設定値(0:無効 1:次頁 2:前頁)
     */
    public void setHorizontalTapArea(int[] array) {
        // Same copy-on-set rule as setVerticalTapArea, applied to the horizontal table.
        int size = array.length;
        horizontalTapArea = new int[size];
        System.arraycopy(array, 0, horizontalTapArea, 0, size);
    }

    /**
     * 現在設定中の横組み時のタップエリア設定値を取得
     * @return タップエリア設定値(0:無効 1:次頁 2:前頁)
     */
    public int[] getHorizontalTapArea() {
        // Returns a copy of the horizontal table, as getVerticalTapArea does.
        int size = horizontalTapArea.length;
        int[] array = new int[size];
        System.arraycopy(horizontalTapArea, 0, array, 0, size);
        return array;
    }
}
