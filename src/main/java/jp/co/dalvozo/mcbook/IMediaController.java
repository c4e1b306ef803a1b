/*
 * Declares playback calls for a video file, a toggled sound, and start, pause and stop of audio.
 */
package jp.co.dalvozo.mcbook;

public interface IMediaController {
	void startVideo(String file);
	void startOrPauseSound();
	void stopSound();
	void pauseAudio();
	void startAudio(String file);
	void stopAudio();
}
