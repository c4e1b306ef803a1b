/*
 * Moves an item's current index one step forward or back.
 */
package jp.co.dalvozo.mcbook.widget;

/**
 * ページを送る為のインターフェース
 */
interface PageStepper {
    public abstract void stepForward();
    public abstract void stepBack();
}
