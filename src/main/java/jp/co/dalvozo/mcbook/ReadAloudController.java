/*
 * Contract for a read-aloud player: callers ask whether playback can start at a position and type
 * or can pause, drive play, pause and stop, change the speed, and register a listener.
 */
package jp.co.dalvozo.mcbook;

public interface ReadAloudController
{
	public abstract boolean canPlay(int position, int type);
	public abstract boolean canPause();
	public abstract boolean isBusy();
	public abstract boolean isPlaying();
	public abstract boolean isPaused();
	public abstract boolean isSpeedControlEnabled();
	public abstract double getSpeed();
	public abstract void setSpeed(double value);
	public abstract void play(int position, int type, boolean resetOrientation);
	public abstract void pause();
	public abstract void stop();
	public abstract void setReadAloudListener(ReadAloudListener listener);
}
