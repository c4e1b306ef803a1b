/*
 * Declares four constant int arrays of three values each: two hex bounds, adjacent from one array
 * to the next, and a third number.
 */
package jp.co.dalvozo.epub;

/**
 * 3つの整数値からなる範囲定義のテーブル
 *
 */
interface CharRangeTable
{
	public static final int[] firstRange = { 0x0000, 0x00e5, 1 };
	public static final int[] secondRange = { 0x00e6, 0x026f, 9114 };
	public static final int[] thirdRange = { 0x0270, 0x0557, 14825 };
	public static final int[] fourthRange = { 0x0558, 0x05c5, 18949 };
}
