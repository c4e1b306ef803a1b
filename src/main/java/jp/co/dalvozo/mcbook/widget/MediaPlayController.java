/*
 * Declares what a media-playing component exposes: its MediaPlayer, pause and stop calls, a
 * boolean play state, and one listener each for completion and play events.
 */
package jp.co.dalvozo.mcbook.widget;

import android.media.MediaPlayer;

public interface MediaPlayController 
{
	public MediaPlayer getMediaPlayer();
	public void pauseMedia();
	public void stopMedia();
	public boolean getPlayOrStop();
	public void setOnMediaCompListener(OnMediaCompListener listener);
	public void setOnMediaPlayListener(OnMediaPlayListener listener);

	public interface OnMediaCompListener {
		public void onMediaCompListener();
	}

	public interface OnMediaPlayListener {
		public void onMediaPlayListener();
	}
}
