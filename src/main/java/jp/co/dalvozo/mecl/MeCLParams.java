/*
 * Holds a direction and a ruby value and compares them against another set to report, through
 * isReComposition, whether either has changed.
 */
package jp.co.dalvozo.mecl;

public class MeCLParams {
	private int direction;
	private int ruby;
	public MeCLParams() {
	}
	public MeCLParams(MeCLParams params) {
		set(params);
	}
	public boolean isReComposition(MeCLParams params) {
		// A null argument gives false; otherwise a difference in either field gives true.
		return (params != null && (direction != params.direction || ruby != params.ruby));
	}
	@Override
	public String toString() {
		return String.format("direction=%d;ruby=%d", direction, ruby);
	}
	public void set(MeCLParams params) {
		// A null params throws NullPointerException, including when it is passed to the copy
		// constructor.
		direction = params.direction;
		ruby = params.ruby;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public int getDirection() {
		return direction;
	}
	public void setRuby(int ruby) {
		this.ruby = ruby;
	}
	public int getRuby() {
		return ruby;
	}
}
