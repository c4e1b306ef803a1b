package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.dalvozo.mcbook.widget.MediaPlayController;

/**
 * MediaPlayer/MediaPlayController implementation class.
 */
final class MediaPlayerController
	extends  MediaController
	implements MediaPlayController {

	/** Path of media file currently in play. */
	private String mediaPath;
	/** MediaPlayer instance currently in play. */
	private MediaPlayer mediaPlayer;
	/** Indicates whether media playback is paused or not. */
	private boolean paused;
	/** Listener notified when media playback starts. */
	private OnMediaPlayListener playListener;
	/** Listener notified when media playback stops. */
	private OnMediaCompListener compListener;

	/**
	 * Constructor.<br>
	 * @param context Application context.
	 */
	public MediaPlayerController(Context context) {
		super(context);
		mediaPath = "";
		mediaPlayer = null;
		paused = false;
		playListener = null;
		compListener = null;
	}

	/**
	 * Play media file.<br>
	 * @param filePath Full path to the media file.
	 */
	public final void playFile(String filePath) {
		mediaPath = filePath;
		// Every call releases the previous player and creates a new one, whatever the previous
		// one was doing.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			// The stream is opened only to pass its descriptor to setDataSource.
			FileInputStream fis = new FileInputStream(mediaPath);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			}
			finally {
				fis.close();
			}
			mediaPlayer.prepare();
			mediaPlayer.start();
        }
		catch (IOException e) {
			// Ignored.
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			// Ignored.
			e.printStackTrace();
		}
		// This runs even when prepare or start threw. A failed file then leaves a non-null player
		// that is not playing.
		paused = false;
		// Notify playListener if playback started.
		if (mediaPlayer.isPlaying()) {
			if (playListener != null) {
				playListener.onMediaPlayListener();
			}
			// Register internal listener that stops playback when done.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public final void onCompletion(MediaPlayer mediaPlayer) {
					stopMedia();
				}
			});
		}
	}

	/**
	 * Pause playback.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#pauseMedia()
	 */
	@Override
	public final void pauseMedia() {
		if (mediaPlayer != null) {
			// Only a playing player is paused, so paused never becomes true for an idle or
			// finished player.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				paused = true;
			}
		}
	}

	/**
	 * Resume playback.<br>
	 */
	public final void resumeMedia() {
		if (mediaPlayer != null) {
			try {
				// start() on a player in the wrong state throws IllegalStateException. That is
				// swallowed here, and paused is still cleared.
				mediaPlayer.start();
			}
			catch (IllegalStateException e) {
				// Ignored.
				e.printStackTrace();
			}
		}
		paused = false;
	}

	/**
	 * Stop playback.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#stopMedia()
	 */
	@Override
	public final void stopMedia() {
		if (mediaPlayer != null) {
			// Only a playing player is stopped. Any player is then released and cleared.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Fires on every call, even when there was no player to stop.
		if (compListener != null) {
			compListener.onMediaCompListener();
		}
		paused = false;
	}

	/**
	 * Returns true if currently playing back media file, false otherwise.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#getPlayOrStop()
	 */
	@Override
	public final boolean getPlayOrStop() {
		return (mediaPlayer == null) ? false : mediaPlayer.isPlaying();
	}

	/**
	 * Returns the current MediaPlayer instance.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#getMediaPlayer()
	 */
	@Override
	public final MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Returns this instance as a MediaPlayController.
	 */
	public final MediaPlayController asPlayController() {
		return this;
	}
	/**
	 * Returns true if currently paused on a specific file.
	 * @param filePath Full path to the media file.
	 */
	public final boolean isPlayingFile(String filePath) {
		// True only while paused on exactly this path; a playing file returns false.
		return (paused && mediaPath.equals(filePath));
	}
	/**
	 * Returns true if currently paused.
	 */
	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Sets a listener for playback.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#setOnMediaPlayListener()
	 */
	@Override
	public final void setOnMediaPlayListener(OnMediaPlayListener listener) {
		playListener = listener;
	}

	/**
	 * Sets a listener for stopping.<br>
	 * @see jp.co.dalvozo.mcbook.widget.MediaPlayController#setOnMediaCompListener()
	 */
	@Override
	public final void setOnMediaCompListener(OnMediaCompListener listener) {
		compListener = listener;
	}

	/**
	 * Returns the current playback position, or -1 if there is no player.<br>
	 */
	public final int getCurrentPosition() {
		// -1 means no player instance. It does not mean position zero.
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Sets the playback position.<br>
	 */
	public final void seekTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
		}
	}

}
