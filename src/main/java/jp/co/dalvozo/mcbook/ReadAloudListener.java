package jp.co.dalvozo.mcbook;

/**
 * ReadAloudController callback interface that captures core playback events.
 */
interface ReadAloudListener {

	/** Called when playback starts. */
	void onReadAloudStart();
	/** Called during playback with the playback start position and the current reading position. */
	void onReadAloudPosition(int startPosition, int currentPosition);
	/** Called during playback with text range that is currently being consumed. */
	void onReadAloudRange(int startOffset, int endOffset);
	/** Called when playback is paused or stopping. */
	void onReadAloudPause();
	/** Called when playback is stopped. */
	void onReadAloudStop();
}
