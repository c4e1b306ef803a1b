/*
 * Declares show, hide and visibility checks for a search panel and a menu.
 */
package jp.co.dalvozo.mcbook;

public interface IPanelController {
	boolean isSearchShown();
	void showSearch();
	void hideSearch();
	boolean isMenuShown();
	void showMenu();
	void hideMenu();
}
