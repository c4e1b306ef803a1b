package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;

import net.lanrorio.jptts.TTSWrapper;

/**
 * JP TTS library-based text-to-speech implementation.
 */
final class ReadAloudPlayer implements ReadAloudController {

	/** Callback interface notified of playback events. */
	private ReadAloudListener listener;
	/** Application context. */
	private Context context;

	/** True if TTS engine is initialized and ready, false otherwise. */
	private boolean ttsReady;
	/** TTS voice data loaded into memory. */
	private byte [] ttsData;
	/** User-defined dictionary loaded into memory. */
	private byte [] userDict;

	/** Speech speed. */
	private double speed;
	/** Speech pitch. */
	private double pitch;
	/** Speech volume. */
	private double volume;
	/** Pause length. */
	private int pauseLen;
	/** User-defined dictionary file name. */
	String userDictName;

	/** AudioTrack instance used to write speech audio data. */
	private AudioTrack audioTrack;
	/** Sampling rate used by AudioTrack instance. */
	final int sampleRate;
	/** True if playback is started, false otherwise. */
	private boolean started;
	/** True if playback is paused, false otherwise. */
	private boolean paused;
	/** True if playback is stopped, false otherwise. */
	private boolean stopped;
	/** True if speech speed changed, false otherwise. */
	private boolean speedChanged;
	/** Character position that starts the current playback. */
	private int startPos;
	/** Character position that ends the current playback. */
	private int endPos;
	/** True if playback is restricted to a specific range, false otherwise. */
	private boolean rangeLimited;
	/** Start of currently playing sentence. */
	private int segStart;
	/** Length of currently playing sentence. */
	private int segLen;
	/** Playback head position at the start of the current sentence. */
	private int headBase;
	/** Total wave length of the current sentence. */
	private int totalWaveLen;
	/** Minimum AudioTrack buffer size and PCM chunk size. */
	private int minChunk;
	/** AudioTrack buffer size. */
	private int bufferSize;

	/** Handler of the thread that created this instance. */
	private Handler handler;
	/** Thread that plays back text. */
	private Thread playThread;
	/** Runnable that plays text by copying data to AudioTrack instance. */
	private final Runnable playRunnable = new Runnable() {
		@Override
		public final void run() {
			MeCLWrapper meclWrapper = MCBookApplication.getInstance().getMeclWrapper();
			// Flushing first discards samples left over from an earlier run.
			audioTrack.flush();
			audioTrack.play();

			// Split sentences and present to TTS engine then send out speech data.
			int pos = startPos;
			// findText fills this array. Index 1 is read as the sentence end, and -1 means none
			// was found.
			int [] markEndPos = new int [2];
			// True for the first sentence and after a speed change. It is handed to
			// getReadableText.
			boolean pauseOccurred = true;
			int nextPos = -1;

			bigloop:
			while (true) {
				int segLen = 0;
				String segment = null;
				// Walks sentence by sentence until readable text is found, pos goes negative, or a
				// range-limited run passes endPos.
				for (; (!rangeLimited || nextPos <= endPos) && pos >= 0; pos = nextPos) {
					markEndPos[0] = -1;
					markEndPos[1] = -1;
					// Find the end of the sentence.
					nextPos = meclWrapper.findText("\u3002", pos, markEndPos, true, true, false);
	                int lp = markEndPos[1];
	                // In range-limited mode, a missing or overshooting end is clamped to endPos.
	                if ((rangeLimited) && ((lp < 0) || (lp > endPos))) {
	                	lp = endPos;
	                }
                    // A selection from setRange ends the scan once a sentence end reaches
                    // rangeEnd. -1 disables this check.
                    if ((rangeEnd >= 0) && (lp >= rangeEnd)) {
                    	break;
                    }
					segment = meclWrapper.getReadableText(pos, lp, pauseOccurred);
					pauseOccurred = false;

                    if (segment != null) {
                    	segLen = segment.length();
                    }
                    // Empty readable text is skipped and the next sentence is tried.
                    if (!TextUtils.isEmpty(segment)) {
                    	break;
                    }
				}
				if (segment == null) {
					break bigloop;
				}

				// Play most recent sentence on audio track while sending text to TTS.
				ReadAloudPlayer.this.segStart = pos;
				ReadAloudPlayer.this.segLen = segLen;
				// headBase anchors elapsed time for currentCharPos. totalWaveLen stays -1 until
				// synthesis reports a length.
				headBase = audioTrack.getPlaybackHeadPosition();
				totalWaveLen = -1;
				byte[] segmentData = MeCLWrapper.unicodeToEUCJP(segment);
				if ((segment !=  null) && (segmentData != null)) {
					// Synthesize text.
					int result = synthesizeAndWrite(segmentData);
					if (stopped) {
						break bigloop;
					}
					// The sentence was abandoned mid-way, so the next one starts at the character
					// estimated from the head position.
					if (speedChanged) {
						// Continue from the current reading position.
						nextPos = currentCharPos();
						pauseOccurred = true;
					}
					else {
						// 0, -102 and -103 continue with the next sentence; any other result ends playback.
						switch (result) {
						case 0:
						case -102:
						case -103:
							break;
						default:
							break bigloop;
						}
					}
				}
				pos = nextPos;
			}
			// Flush drops queued samples, so stop does not play out the remainder.
			audioTrack.flush();
			audioTrack.stop();

			// State is reset on the creating thread's handler, so onReadAloudStop arrives there.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// If the wrapper is disabled, the reset is skipped. started and stopped then
					// keep their values, and play() does nothing.
					if (!MCBookApplication.getInstance().getMeclWrapper().isEnabled()) {
						return;
					}
					headBase = -1;
					totalWaveLen = -1;
					started = false; paused = false; stopped = false;
					cancelPolling(true);
					if ( listener != null ) {
						listener.onReadAloudStop();
					}
				}
			});
		}
	};
    /** True while position polling is active. */
	private boolean pollScheduled;
	/** Runnable that polls the current playback position on a 200 ms interval. */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			MeCLWrapper meclWrapper = MCBookApplication.getInstance().getMeclWrapper();
			if ( !meclWrapper.isEnabled() ) {
				return;
			}
			if ( listener != null ) {
				// Nothing is reported until the head has moved past the sentence start.
				if (audioTrack.getPlaybackHeadPosition() != headBase) {
					int pos = currentCharPos();
					if (pos >= 0) {
						listener.onReadAloudPosition(startPos, pos);
					}
				}
			}
			// The chain continues only while pollScheduled is true, so cancelPolling(false) lets
			// it end after the current run.
			if (pollScheduled) {
				handler.postDelayed(pollRunnable, 200);
			}
		}
	};

	/** Start of text range identified by user selection. */
	private int rangeStart = -1;
	/** End of text range identified by user selection. */
	private int rangeEnd = -1;

	/**
	 * Constructor.<br>
	 * @param context Application context.
	 * @param contentId Content ID of running content.
	 * @param packedContent True if running on packed content, false otherwise.
	 */
	public ReadAloudPlayer(Context context, String contentId, boolean packedContent) {
		listener = null;
		ttsReady = false;
		ttsData = null;
		userDict = null;
		speed = 1.0;
		pitch = 1.0;
		volume = 1.0;
		pauseLen = 0;
		userDictName = "";
		started = false;
		paused = false;
		stopped = false;
		speedChanged = false;
		startPos = -1;
		endPos = -1;
		rangeLimited = false;
		segStart = -1;
		segLen = -1;
		headBase = -1;
		totalWaveLen = -1;
		// 14000 is both the floor for the AudioTrack buffer in bytes and the length of each PCM
		// chunk in shorts.
		minChunk = 14000;
		bufferSize = 0;
		handler = new Handler();
		sampleRate = 22050;
		playThread = null;
		pollScheduled = false;
		this.context = context;
		// Create AudioTrack instance used to play WAV data.
		// Mono, 16-bit PCM, streaming mode.
		bufferSize = AudioTrack.getMinBufferSize(
				sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minChunk > bufferSize) {
			bufferSize = minChunk;
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
										bufferSize, AudioTrack.MODE_STREAM);
		// The engine is initialized only when both the parameters and the voice data loaded.
		// Otherwise ttsReady stays false.
		if (loadParams(contentId, packedContent) && loadVoiceData()) {
			TTSWrapper ttsWrapper = null;
			try {
				ttsWrapper = TTSWrapper.getInstance();
			}
			catch (Error e) {
				// Ignored.
				return;
			}
			// Initialize Japanese TTS engine.
			if (ttsWrapper.jpttsInit(0x300000, ttsData) == 0) {
				ttsReady = true;
				// Set pause length.
				ttsWrapper.jpttsSetPauseLen(pauseLen);
				if (loadUserDict(contentId, packedContent)) {
					// Set user dictionary.
					ttsWrapper.jpttsSetUserDict(userDict);
				}
				// Set linguistic processing mode.
				ttsWrapper.jpttsSetLingMode(0);
			}
		}
	}

	/**
	 * Set text range currently selected by user.
	 * @param start Start of selected range.
	 * @param end End of selected range.
	 */
	public final void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	/**
	 * Load TTS engine parameters from configuration file.
	 * @param contentId Content ID of running content.
	 * @param packedContent True if running on packed content, false otherwise.
	 */
	private boolean loadParams(String contentId, boolean packedContent) {
		boolean result = true;
		BufferedReader br = null;
		InputStream inputStream = null;

		if ( packedContent ) {
			try {
				inputStream = context.getResources().getAssets().open("assets/" + contentId + "/Sound/tts_param.tbl");
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
			}
		}
		else {
			File fp = new File(MCBookApplication.getInstance().getMeclWrapper().getExtraDir(context) + File.separator + contentId + "/Sound/tts_param.tbl");
			try {
				inputStream = new FileInputStream(fp);
			}
			catch (FileNotFoundException e) {
				// Ignored.
			}
		}
		if (inputStream != null) {
			try {
				br = new BufferedReader(new InputStreamReader(inputStream, "UTF-16"));
				// The third line holds tab-separated speed, pitch, volume, pause length and
				// dictionary name.
				br.readLine();
				br.readLine();

				int beginIndex = 0;
				int endIndex = 0;
				String line = br.readLine();
				if (line != null) {
					endIndex = line.indexOf("\t", beginIndex);
					try {
						// Example: "1.2\t0.9\t1.0\t300\tu.dic" sets pauseLen 300 and userDictName
						// "u.dic". Values parse as float and widen, so 1.2 becomes about
						// 1.2000000477.
						speed = Float.parseFloat(line.substring(beginIndex, endIndex));
					}
					catch (NumberFormatException e) {
						// Ignored.
						e.printStackTrace();
					}
					beginIndex = endIndex + 1;
					endIndex = line.indexOf("\t", beginIndex);
					try {
						pitch = Float.parseFloat(line.substring(beginIndex, endIndex));
					}
					catch (NumberFormatException e) {
						// Ignored.
						e.printStackTrace();
					}
					beginIndex = endIndex + 1;
					endIndex = line.indexOf("\t", beginIndex);
					try {
						volume = Float.parseFloat(line.substring(beginIndex, endIndex));
					}
					catch (NumberFormatException e) {
						// Ignored.
						e.printStackTrace();
					}
					beginIndex = endIndex + 1;
					endIndex = line.indexOf("\t", beginIndex);
					try {
						pauseLen = Integer.parseInt(line.substring(beginIndex, endIndex));
					}
					catch (NumberFormatException e) {
						// Ignored.
						e.printStackTrace();
					}
					beginIndex = endIndex + 1;
					userDictName = line.substring(beginIndex);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (br != null) {
						br.close();
					}
				}
				catch (IOException e) {
					// Ignored.
					e.printStackTrace();
				}
			}
		}
		else {
			// Without the table, the constructor skips engine initialization entirely.
			result = false;
		}
		return result;
	}

	/**
	 * Load TTS voice data.<br>
	 * Data is concatenated from the raw resources.
	 */
	private boolean loadVoiceData() {
		boolean result = true;
		InputStream inputStream = null;
		try {
			int [] rsc_id = new int [] {
					R.raw.mor_jptts_dat00,
					R.raw.mor_jptts_dat01,
					R.raw.mor_jptts_dat02,
					R.raw.mor_jptts_dat03,
					R.raw.mor_jptts_dat04,
					R.raw.mor_jptts_dat05,
					R.raw.mor_jptts_dat06,
					R.raw.mor_jptts_dat07
			};
			inputStream = context.getResources().openRawResource(rsc_id[0]);
			// The buffer size is the sum of available() over all eight resources, taken before any
			// bytes are read.
			int totalLength = inputStream.available();
			for (int i = 1; i < rsc_id.length; i++) {
				InputStream append = context.getResources().openRawResource(rsc_id[i]);
				inputStream = new SequenceInputStream(inputStream, append);
				totalLength += append.available();
			}
			ttsData = new byte[totalLength];
			int cursor = 0;
			while (true) {
				// Once cursor reaches totalLength, a zero-length read returns 0 and ends the loop.
				int nread = inputStream.read(ttsData, cursor, totalLength - cursor);
				if (nread <= 0) {
					break;
				}
				cursor += nread;
			}
			return result;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		}
		catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (IOException e) {
				// Ignored.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Load user-defined dictionary.<br>
	 * @param contentId Content ID of running content.
	 * @param packedContent True if running on packed content, false otherwise.
	 */
	private boolean loadUserDict(String contentId, boolean packedContent) {
		boolean result = false;

		if (!TextUtils.isEmpty(userDictName)) {
			MeCLWrapper meclWrapper = MCBookApplication.getInstance().getMeclWrapper();
			byte [] userDictBytes;
			if (packedContent) {
				userDictBytes = meclWrapper.getImage(contentId + "/Sound/" + userDictName);
			}
			else {
				userDictBytes = MeCLWrapper.getEncryptFileBytes(meclWrapper.getExtraDir(context) + "/" + contentId + "/Sound/" + userDictName, 1);
			}
			if (userDictBytes != null) {
				// One extra zero byte is appended, so the engine receives nul-terminated data.
				userDict = new byte[userDictBytes.length + 1];
				for (int i = 0; i < userDictBytes.length; i++) {
					userDict[i] = userDictBytes[i];
				}
				// Terminate with nul.
				userDict[userDictBytes.length] = 0;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Release resources used up by TTS engine and AudioTrack.
	 */
	public final void close() {
		if (ttsReady) {
			TTSWrapper ttsWrapper = TTSWrapper.getInstance();
			// Serialize with other TTS engine calls.
			synchronized (ttsWrapper) {
				ttsWrapper.jpttsClose();
			}
			ttsReady = false;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Returns true if TTS engine is ready, false otherwise.<br>
	 * @return True is TTS engine is ready, false otherwise.
	 */
	public final boolean isReady() { 
		return ttsReady; 
	}

	/**
	 * Synthesize text and send encoded speech data to AudioTrack.<br>
	 * Execute speech synthesis and pass converted audio data to core playback.
	 * @param segmentData Word segmented text.
	 */
	synchronized final int synthesizeAndWrite(byte [] segmentData) {
		int result = 0;
		TTSWrapper ttsWrapper = TTSWrapper.getInstance();

		synchronized (ttsWrapper) {
			// Clearing this first means only a change made during this sentence aborts it.
			speedChanged = false;

			ttsWrapper.jpttsSetProsParam(speed, pitch, volume);
			// Non-zero results return unchanged. playRunnable carries on after -102 and -103.
			result = ttsWrapper.jpttsLingProsProc(segmentData);
			if (result != 0) {
				return result;
			}
			totalWaveLen = ttsWrapper.jpttsGetTotalWaveLength();
			// currentCharPos compares this length against elapsed milliseconds.
			if (totalWaveLen <= 0) {
				return -1;
			}
			short[] pcm = new short[minChunk];
			int ptr  = 0;
			int size = 0;
			
			while (ttsWrapper.jpttsIsWaveEnd() == 0) {
				// The rest of the wave is drained on another thread, leaving the engine at wave
				// end for the next sentence. This call returns -1 after waiting at most a second.
				if (stopped || speedChanged) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							TTSWrapper ttsWrapper = TTSWrapper.getInstance();
							// This must come before taking the wrapper lock, because the caller
							// still holds it while waiting. The drain only proceeds once
							// synthesizeAndWrite returns.
							wakeWaiter();
							synchronized (ttsWrapper) {
								short[] pcm_ = new short[minChunk];
								for (;;) {
									if (ttsWrapper.jpttsIsWaveEnd() != 0) {
										break;
									}
									if (ttsWrapper.jpttsWaveProc(pcm_) <= 0) {
										break;
									}
								}
							}
						}
					}).start();
					waitBriefly();
					return -1;
				}
				else if (paused) {
					try {
						// While paused, this polls every 100 ms and still holds the wrapper lock.
						// No audio is written.
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						// Ignored.
						e.printStackTrace();
					}
					continue;
				}
				if (ptr >= size) {
					// The byte count is halved to samples. Example: 28000 bytes gives 14000
					// shorts, filling pcm.
					size = ttsWrapper.jpttsWaveProc(pcm) / 2; // Buffer size in short * 2.
					if (size <= 0) {
						return -1;
					}
					ptr = 0;
				}
				// In stream mode, write may accept fewer samples than offered. ptr advances by the
				// amount accepted, and the rest is retried.
				int written = audioTrack.write(pcm, ptr, size - ptr);
				if (written < 0) {
					result = -1;
					break;
				}
				else if (written > 0) {
					ptr += written;
				}
			}
		}
		return result;
	}

	/**
	 * Briefly wait for notification.<br>
	 * Ignore wait timeout.<br>
	 */
	private synchronized void waitBriefly() {
		try {
			// A timeout is treated the same as a notify.
			this.wait(1000);
		}
		catch (InterruptedException e) {
			// Ignored.
			e.printStackTrace();
		}
	}

	/**
	 * Notify wait()-ing thread.<br>
	 */
	private synchronized void wakeWaiter() {
		this.notify();
	}

	/**
	 * Identify current reading position using AudioTrack playback head position.<br>
	 */
	private int currentCharPos() {
		long offset = 0;
		if (headBase != -1) {
			// Elapsed time in milliseconds since the sentence started, plus 100.
			offset = (audioTrack.getPlaybackHeadPosition() - headBase) * 1000 / sampleRate + 100;
		}
		if (offset < 0) {
			offset = 0;
		}
		int pos = 0;
		if (totalWaveLen > 0) {
			if (offset < totalWaveLen) {
				// Example: offset 1100, totalWaveLen 2200 and segLen 40 give 20 characters into
				// the sentence.
				pos = (int)(offset * segLen / totalWaveLen);
			}
			else {
				// Sentence is done.
				pos = segLen;
			}
		}
		// Zero maps straight to segStart. Otherwise getCharPos turns the in-sentence offset into a
		// text position.
		pos = (pos > 0) ? MCBookApplication.getInstance().getMeclWrapper().getCharPos(segStart, pos) : segStart;
		return pos;
	}

	/**
	 * Cancel timer.<br>
	 */
	private void cancelPolling(boolean removeAll) {
		pollScheduled = false;
		if ( removeAll ) {
			handler.removeCallbacks(pollRunnable);
		}
	}

	/**
	 * Start playback timer.<br>
	 */
	private void startPolling() {
		if ( listener != null ) {
			listener.onReadAloudStart();
		}
		// Range-limited playback runs without position polling.
		if (!rangeLimited) {
			pollScheduled = true;
			handler.removeCallbacks(pollRunnable);
			handler.post(pollRunnable);
		}
	}

	/**
	 * Interrupt playback timer.<br>
	 */
	private void notifyPaused() {
		cancelPolling(false);
		if ( listener != null ) {
			listener.onReadAloudPause();
		}
	}

	/**
	 * 音声読み上げの通知登録<br>
	 * @param listener リスナ
	 */
	@Override
	public final void setReadAloudListener(ReadAloudListener listener) {
		this.listener = listener;
	}

	/**
	 * 読み上げ開始・再開<br>
	 */
	@Override
	public final void play(int startPos, int endPos, boolean rangeLimited) {
		// After stop(), play is ignored until playRunnable's posted reset clears stopped.
		if (stopped) {
			return;
		}
		// Once started, new positions are ignored; only a resume from pause is handled.
		if (started) {
			if (paused) {
				paused = false;
				startPolling();
			}
		}
		else {
			this.startPos = startPos;
			this.endPos = endPos; 
			this.rangeLimited = rangeLimited;
			segStart = startPos;
			started = true;
			paused = false;
			startPolling();
			playThread = new Thread(playRunnable);
			playThread.start();
		}
	}

	/**
	 * 読み上げ停止<br>
	 */
	@Override
	public final void stop() {
		if (stopped) {
			return;
		}
		if (!started) {
			return;
		}
		// synthesizeAndWrite sees this and abandons the sentence. The full reset happens later on
		// the handler thread.
		stopped = true;
		notifyPaused();
	}

	/**
	 * 読み上げ一時中止<br>
	 */
	@Override
	public final void pause() {
		if (stopped) {
			return;
		}
		if (!started) {
			return;
		}
		// Range-limited playback cannot pause, so the user gets a dialog instead.
		if (canPause()) {
			if (!paused) {
				paused = true;
				notifyPaused();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.mor_read_aloud_selected_area_dialog));
			builder.setMessage(context.getString(R.string.mor_read_aloud_selected_area_dialog_text));
			builder.setPositiveButton(context.getString(R.string.mor_alert_button_yes), null);
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * 読み上げ可否<br>
	 * @param startPos 開始位置
	 * @param endPos 終了位置
	 * @return true:可能状態 / false: 不可
	 */
	@Override
	public final boolean canPlay(int startPos, int endPos) {
		return true;
	}

	/**
	 * 読み上げ停止可否<br>
	 * @return true:可能状態 / false: 不可
	 */
	@Override
	public final boolean canPause() {
		return !rangeLimited;
	}

	/**
	 * ビジー状態<br>
	 * @return true:ビジー状態 / false:ビジー状態ではない
	 */
	@Override
	public final boolean isBusy() {
		// Busy means a stop was requested but playRunnable has not finished yet.
		return stopped;
	}

	/**
	 * プレイ中か<br>
	 * @return true:プレイ中 / false:停止中
	 */
	@Override
	public final boolean isPlaying() {
		return started && !paused;
	}

	/**
	 * ポーズ中か<br>
	 * @return true:ポーズ中 / false:停止中
	 */
	@Override
	public final boolean isPaused() {
		return paused;
	}

	/**
	 * スピード補正可否<br>
	 * @return true:可能状態 / false:不可能状態
	 */
	@Override
	public final boolean isSpeedControlEnabled() {
		return true;
	}

	/**
	 * スピードの変更<br>
	 * @param ratio 変更比率.
    */
	@Override
	public final void setSpeed(double ratio) {
		// A change aborts the current sentence. playRunnable restarts from the estimated
		// character, waiting while paused.
		if (speed != ratio) {
			speed = ratio;
			speedChanged = true;
			// Range-limited playback still changes speed and drops the sentence, but it is not
			// paused.
			if ((canPause()) && (started) && (!paused)) {
				paused = true;
				notifyPaused();
			}
		}
	}

	/**
	 * スピードの比率の取得<br>
	 * @return スピード比率
    */
	@Override
	public final double getSpeed() { 
		return speed; 
	}
}
