/*
 * Maps text positions in a book to narration audio and reports which character is being spoken.
 * The constructor reads Sound/sound.tbl into SoundInfo segments, each pairing a timing file and an
 * audio file with a text range. play finds a segment and prepareToStartSound loads that segment's
 * timing records, then turns text positions into a seek offset and an optional stop offset in
 * milliseconds. startMediaPlayer creates a fresh player whose start callback runs startTimers,
 * which drives syncRunnable (position reports) and stopRunnable (range end) on the shared Handler.
 * When the audio completes, the next segment is chained if it directly follows the current one;
 * otherwise playback is reset.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.dalvozo.mcbook.widget.MediaPlayController;

public class AudioSync implements ReadAloudController {
	/**
	 * One row of sound.tbl: a timing file, an audio file and the text range the pair narrates.
	 */
	public class SoundInfo {
		String timingFile;
		String audioFile;
		int startPosition;
		int endPosition;

		/**
		 * True when [startPosition, endPosition) overlaps [start, end]. For example, a segment
		 * 100..200 overlaps a range 150..300 but not 200..300, because endPosition is exclusive.
		 */
		public boolean isInRange(int start, int end) {
			return this.startPosition <= end && start < this.endPosition;
		}
	}

	/**
	 * One 20-byte record of a timing file; startTime and duration are in 10 ms units, half of
	 * textByteLength is used as the character count, and charOffset is relative to the segment's
	 * startPosition.
	 */
	private final class TimingEntry {
		int textByteLength;
		int reserved;
		int startTime;
		int duration;
		int charOffset;

		private TimingEntry() {
		}
	}

	/**
	 * Receives start, position, pause, stop and range callbacks; every call site checks it for
	 * null.
	 */
	ReadAloudListener readAloudListener = null;
    private Context context = null;
    private String bookDirName = "";
    private boolean fromAssets = false;
    /**
     * Replaced with a new controller by each startMediaPlayer; null before the first play and
     * after release.
     */
    private MediaPlayerController mediaPlayer = null;
    /**
     * All polling loops and deferred callbacks are posted here, so they run on the Looper of the
     * thread that constructed this object.
     */
    private Handler handler = new Handler();
    /**
     * When true, startTimers skips the position loop and canPause returns false.
     */
    private boolean continuousPlayback = false;
    /**
     * Null when sound.tbl is missing or malformed; isEnabled, play and canPlay all depend on it.
     */
    List<SoundInfo> soundInfoList = null;
    /**
     * Index of the segment being played; the completion listener advances it when chaining.
     */
    int currentIndex = 0;
    /**
     * Text position where playback began, passed as the first argument of onReadAloudPosition;
     * resetPlayback sets it back to -1.
     */
    private int currentPosition = -1;
    /**
     * End of the range requested by the last prepareToStartSound, reused as the end when the next
     * segment is chained.
     */
    private int endPosition = -1;
    /**
     * Text start of the current segment; syncRunnable adds each entry's charOffset to it.
     */
    int soundStart = -1;
    int soundEnd = -1;
    /**
     * Records of the current segment's timing file, or null when that file could not be read.
     */
    private ArrayList<TimingEntry> timingEntries = null;
    /**
     * Set when the player reports it has started; completion chains to the next segment only while
     * it is still set, so each explicit stop clears it first.
     */
    private boolean segmentPending = false;
    /**
     * Gate for re-posting syncRunnable; stopSyncLoop clears it.
     */
    private boolean syncRunning = false;
    
    /**
     * Every 100 ms, finds the timing entry that holds the player's position and reports the
     * character being spoken. Example: at 2950 ms playbackTime is (2950+100)/10 = 305.
     */
    private Runnable syncRunnable = new Runnable() {
		@Override
		public final void run() {
			// When the wrapper is disabled the whole tick, including the re-post, is skipped,
			// which ends the loop.
			if (MCBookApplication.getInstance().getMeclWrapper().isEnabled()) {
				// playback time in 10ms units, looking 100ms ahead
				int playbackTime = (AudioSync.this.mediaPlayer.getCurrentPosition() + 100) / 10;
				if (AudioSync.this.timingEntries != null) {
					MeCLWrapper mecl = MCBookApplication.getInstance().getMeclWrapper();
					Iterator<TimingEntry> it = AudioSync.this.timingEntries.iterator();
					TimingEntry timingEntry = it.next();
					TimingEntry nextEntry = it.next();
					// Stops at the last entry that starts before playbackTime.
					while (nextEntry.startTime < playbackTime && it.hasNext()) {
						timingEntry = nextEntry;
						nextEntry = it.next();
					}
					// The loop exits on the last entry without testing it, so this check covers
					// that entry.
					if (nextEntry.startTime < playbackTime) {
						timingEntry = nextEntry;
					}
					// Example: startTime 300, duration 80, textByteLength 8 gives 4 characters and
					// 20 per character, so at playbackTime 345 charIndex is (345-300)/20 = 2.
					int charCount = timingEntry.textByteLength / 2;
					// Used as is when the entry has no characters.
					int charPos = AudioSync.this.soundStart + timingEntry.charOffset;
					if (charCount > 0) {
						int timePerChar = timingEntry.duration / charCount;
						int charIndex;
						if (timePerChar > 0) {
							charIndex = (playbackTime - timingEntry.startTime) / timePerChar;
							if (charCount <= charIndex) {
								charIndex = charCount - 1;
							}
						} else {
							// A duration shorter than the character count makes timePerChar 0, so
							// the last character is chosen.
							charIndex = charCount - 1;
						}
						// charIndex+1 is passed as a count of characters from the entry's start.
						charPos = mecl.getCharPos(AudioSync.this.soundStart + timingEntry.charOffset, charIndex + 1);
					}
					if (AudioSync.this.readAloudListener != null) {
						AudioSync.this.readAloudListener.onReadAloudPosition(AudioSync.this.currentPosition, charPos);
					}
				}
				// stopSyncLoop(false) only clears the flag, so a tick already queued still runs
				// once and then stops re-posting.
				if (AudioSync.this.syncRunning) {
					AudioSync.this.handler.postDelayed(AudioSync.this.syncRunnable, 100);
				}
			}
		}
	};
    /**
     * Millisecond offset in the current audio at which to stop; -1 means no stop point and
     * startTimers then skips stopRunnable.
     */
    private int stopPosition = -1;
    /**
     * Polls every 100 ms; once the player passes stopPosition it clears segmentPending so
     * completion does not chain to the next segment, then stops.
     */
    private Runnable stopRunnable = new Runnable() {
		@Override
		public final void run() {
			if (MCBookApplication.getInstance().getMeclWrapper().isEnabled()) {
				if (AudioSync.this.mediaPlayer.getCurrentPosition() > AudioSync.this.stopPosition) {
					AudioSync.this.segmentPending = false;
					AudioSync.this.mediaPlayer.asPlayController().stopMedia();
				} else {
					AudioSync.this.handler.postDelayed(AudioSync.this.stopRunnable, 100);
				}
			}
		}
	};

	public AudioSync(Context context, String bookDirName, boolean fromAssets) {
		this.context = context;
		this.bookDirName = bookDirName;
		this.fromAssets = fromAssets;
		// A failed load leaves soundInfoList null, so play and canPlay do nothing from then on.
		loadSoundTable();
	}

	public void release() {
		if (this.mediaPlayer != null) {
			// Cleared before stopMedia so the completion listener does not start the next segment.
			this.segmentPending = false;
			stopSyncLoop(true);
			cancelStopCheck();
			this.mediaPlayer.stopMedia();
			this.mediaPlayer = null;
		}
	}

	public boolean isEnabled() {
		return this.soundInfoList != null;
	}

	private boolean loadSoundTable() {
		InputStream inputStream;
		boolean loaded = false;
		try {
			if (this.fromAssets) {
				String path = "assets/" + this.bookDirName + "/Sound/sound.tbl";
				inputStream = this.context.getResources().getAssets().open(path);
			} else {
				StringBuilder stringBuilder = new StringBuilder();
				// Non-asset books are looked up under the wrapper's extra directory.
				stringBuilder.append(MCBookApplication.getInstance().getMeclWrapper().getExtraDir(this.context)).append(File.separator).append(this.bookDirName).append("/Sound/sound.tbl");
				File file = new File(stringBuilder.toString());
				if (!file.isFile() || !file.canRead()) {
					return false;
				}
				inputStream = new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			// A missing file leaves the stream null, so the method returns false with
			// soundInfoList unchanged.
			inputStream = null;
		} catch (IOException e) {
			return false;
		}
		if (inputStream != null) {
			BufferedReader bufferedReader = null;
			try {
				// The table is decoded as UTF-16.
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-16");
				bufferedReader = new BufferedReader(inputStreamReader);
				// The first two lines are skipped before rows are read.
				bufferedReader.readLine();
				bufferedReader.readLine();
				String line = bufferedReader.readLine();
				this.soundInfoList = new ArrayList<>();
				int tabIndex;
				// Each row has four tab-separated fields: timing file, audio file, start and end.
				// Example: "t.dat\ta.mp3\t10\t50" gives start 10 and end 50.
				while (line != null) {
					SoundInfo soundInfo = new SoundInfo();
					tabIndex = line.indexOf("\t", 0);
					soundInfo.timingFile = line.substring(0, tabIndex);
					int fieldStart = tabIndex + 1;
					tabIndex = line.indexOf("\t", fieldStart);
					soundInfo.audioFile = line.substring(fieldStart, tabIndex);
					fieldStart = tabIndex + 1;
					tabIndex = line.indexOf("\t", fieldStart);
					soundInfo.startPosition = Integer.parseInt(line.substring(fieldStart, tabIndex));
					soundInfo.endPosition = Integer.parseInt(line.substring(tabIndex + 1));
					this.soundInfoList.add(soundInfo);
					line = bufferedReader.readLine();
				}
				loaded = true;
			} catch (IndexOutOfBoundsException e) {
				this.soundInfoList = null;
			} catch (NumberFormatException e) {
				this.soundInfoList = null;
			} catch (IOException e) {
				this.soundInfoList = null;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return loaded;
	}

	/**
	 * Returns the first segment hit by the range start..end, using the same test as canPlay, and
	 * records its index, its bounds and start as currentPosition. Returns null and changes no state
	 * when nothing matches.
	 */
	private SoundInfo findSoundInfo(int start, int end) {
		// A segment before start is skipped; otherwise its start is clamped to start and it
		// matches when its end is below end or its clamped start is at or before end. Example:
		// segment 100..200 and range 150..180 clamp to 150, and 150 <= 180 matches.
		SoundInfo soundInfo = null;
		if (this.soundInfoList != null) {
			Iterator<SoundInfo> it = this.soundInfoList.iterator();
			if (it != null) {
				int index = 0;
				while (true) {
					if (!it.hasNext()) {
						soundInfo = null;
						break;
					}
					soundInfo = it.next();
					int segmentStart = soundInfo.startPosition;
					int segmentEnd = soundInfo.endPosition;
					if (segmentStart <= start) {
						if (segmentEnd < start) {
							// index counts skipped segments so it ends as the matching segment's
							// list position.
							index++;
							continue;
						}
						segmentStart = start;
					}
					if (segmentEnd < end || segmentStart <= end) {
						break;
					}
					index++;
				}
				if (soundInfo != null) {
					this.currentIndex = index;
					this.soundStart = soundInfo.startPosition;
					this.soundEnd = soundInfo.endPosition;
					this.currentPosition = start;
				}
				return soundInfo;
			}
		}
		return null;
	}

	/**
	 * Seeks into the segment's audio at text position start and, when start < end, arms a stop at
	 * end. Nothing plays if the timing table fails to load or no entry starts after start.
	 */
	public void prepareToStartSound(SoundInfo soundInfo, int start, int end) {
		MeCLWrapper mecl = MCBookApplication.getInstance().getMeclWrapper();
		StringBuilder pathBuilder = new StringBuilder();
		// Both files are read from the Temporary area under the extra directory, whether or not
		// the table came from assets.
		pathBuilder.append(mecl.getExtraDir(this.context)).append("/Temporary/").append(this.bookDirName).append("/Sound/").append(soundInfo.timingFile);
		String timingPath = pathBuilder.toString();
		pathBuilder = new StringBuilder();
		pathBuilder.append(mecl.getExtraDir(this.context)).append("/Temporary/").append(this.bookDirName).append("/Sound/").append(soundInfo.audioFile);
		String audioPath = pathBuilder.toString();
		loadTimingTable(timingPath);
		if (this.timingEntries != null) {
			int segmentStart = soundInfo.startPosition;
			Iterator<TimingEntry> it = this.timingEntries.iterator();
			// Zeroed placeholder so a start before the first entry seeks from 0: with no
			// characters the scaled length is 0.
			TimingEntry prevEntry = new TimingEntry();
			prevEntry.charOffset = 0;
			prevEntry.startTime = 0;
			while (it.hasNext()) {
				TimingEntry entry = it.next();
				// First entry that starts past start; prevEntry is then the entry that holds start.
				if (entry.charOffset + segmentStart > start) {
					String textRange = mecl.getTextRangeStr(prevEntry.charOffset + segmentStart, start);
					int length = textRange == null ? 0 : textRange.length();
					// One character is taken off so the seek lands on the character at start
					// rather than after it.
					length = length > 0 ? length - 1 : length;
					if (prevEntry.textByteLength > 0) {
						length = (length * prevEntry.duration) / (prevEntry.textByteLength / 2);
					} else {
						length = 0;
					}
					// Example: startTime 300, duration 80, textByteLength 8 (4 characters), 3
					// characters up to start gives (3-1)*80/4 = 40, then (40+300)*10 = 3400 ms.
					int seekOffset = (length + prevEntry.startTime) * 10;
					this.endPosition = end;
					// An end not after start (play passes -1) means there is no stop point.
					if (start < end) {
						// If the first entry past start begins at or before end, walk forward to
						// the last entry starting at or before end; otherwise start and end share
						// prevEntry.
						if (entry.charOffset + segmentStart <= end) {
							while (true) {
								if (!it.hasNext()) {
									break;
								}
								TimingEntry nextEntry = it.next();
								if (nextEntry.charOffset + segmentStart > end) {
									break;
								}
								prevEntry = entry;
								entry = nextEntry;
							}
						} else {
							entry = prevEntry;
						}
						textRange = mecl.getTextRangeStr(entry.charOffset + segmentStart, end);
						length = textRange == null ? 0 : textRange.length();
						// Same scaling as the seek but without the minus one, so the stop falls
						// after the character at end.
						if (entry.textByteLength > 0) {
							length = (length * entry.duration) / (entry.textByteLength / 2);
						} else {
							length = 0;
						}
						// Recorded so position reports name where this playback began.
						this.currentPosition = start;
						this.stopPosition = (length + entry.startTime) * 10;
						startMediaPlayer(audioPath, seekOffset);
						return;
					}
					this.stopPosition = -1;
					// Both branches play the same file; the only difference is that
					// currentPosition is filled in when it was -1 and this file is not already
					// playing.
					if (this.mediaPlayer == null || !this.mediaPlayer.isPlayingFile(audioPath)) {
						if (this.currentPosition == -1) {
							this.currentPosition = start;
						}
						startMediaPlayer(audioPath, seekOffset);
						return;
					}
					startMediaPlayer(audioPath, seekOffset);
					return;
				}
				// Tracks the last entry starting at or before start for the next iteration.
				prevEntry = entry;
			}
		}
	}

	private void startMediaPlayer(String path, int offset) {
		boolean wasPlaying = false;
		// An older player still playing is stopped with segmentPending cleared so its completion
		// does not chain.
		if (this.mediaPlayer != null && this.mediaPlayer.getPlayOrStop()) {
			wasPlaying = true;
		}
		if (wasPlaying) {
			this.segmentPending = false;
			this.mediaPlayer.stopMedia();
		}
		// A new controller is created for every start, with its own listeners.
		this.mediaPlayer = new MediaPlayerController(this.context);
		this.mediaPlayer.setOnMediaPlayListener(new MediaPlayController.OnMediaPlayListener() {
			@Override
			public final void onMediaPlayListener() {
				// Marks the segment as started, then starts the timers on the handler.
				AudioSync.this.segmentPending = true;
				AudioSync.this.handler.post(new Runnable() {
					@Override
					public final void run() {
						if (MCBookApplication.getInstance().getMeclWrapper().isEnabled()) {
							AudioSync.this.startTimers();
						}
					}
				});
			}
		});
		this.mediaPlayer.setOnMediaCompListener(new MediaPlayController.OnMediaCompListener() {
			@Override
			public final void onMediaCompListener() {
				boolean startSegment = false;
				if (AudioSync.this.segmentPending) {
					AudioSync.this.segmentPending = false;
					if (AudioSync.this.soundInfoList != null) {
						SoundInfo soundInfo;
						// Chaining needs a segment after the current one.
						if (AudioSync.this.soundInfoList.size() > AudioSync.this.currentIndex + 1) {
							soundInfo = AudioSync.this.soundInfoList.get(AudioSync.this.currentIndex);
							int next = AudioSync.this.currentIndex + 1;
							AudioSync.this.currentIndex = next;
							// continue with the next segment when it directly follows the current one
							if (soundInfo.endPosition + 2 >= AudioSync.this.soundInfoList.get(next).startPosition) {
								soundInfo = AudioSync.this.soundInfoList.get(next);
								AudioSync.this.soundStart = soundInfo.startPosition;
								AudioSync.this.soundEnd = soundInfo.endPosition;
								AudioSync.this.prepareToStartSound(soundInfo, soundInfo.startPosition, AudioSync.this.endPosition);
								startSegment = true;
							}
						}
					}
				}
				// With no segment to chain, reset runs on the handler and reports a stop.
				if (!startSegment) {
					AudioSync.this.handler.post(new Runnable() {
						@Override
						public final void run() {
							if (MCBookApplication.getInstance().getMeclWrapper().isEnabled()) {
								AudioSync.this.resetPlayback();
							}
						}
					});
				}
			}
		});
		this.mediaPlayer.playFile(path);
		// Seeks only for a positive offset, so a start at the beginning plays from 0.
		if (offset > 0) {
			this.mediaPlayer.seekTo(offset);
		}
	}

	/**
	 * Replaces timingEntries with the records read from path; a file that cannot be opened sets it
	 * to null. Trailing bytes short of a full record are ignored, so 105 bytes give 5 records.
	 */
	private void loadTimingTable(String path) {
		byte[] data = null;
		// Replaced with a fresh list before reading so records from the previous segment never
		// remain.
		this.timingEntries = new ArrayList<>();
		FileInputStream fileInputStream = null;
		try {
			File file = new File(path);
			fileInputStream = new FileInputStream(file);
			// The buffer is sized from the file length, and the loop reads until read returns 0 or
			// -1.
			data = new byte[((int) file.length())];
			int offset = 0;
			while (true) {
				int read = fileInputStream.read(data, offset, data.length - offset);
				if (read <= 0) {
					break;
				}
				offset += read;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (data == null) {
			this.timingEntries = null;
			return;
		}
		// 20-byte little-endian records
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int recordCount = buffer.limit() / 20;
		for (int index = 0; index < recordCount; index++) {
			// Fields in order: textByteLength, reserved, startTime, duration, charOffset.
			int recordOffset = index * 20;
			TimingEntry entry = new TimingEntry();
			entry.textByteLength = buffer.getInt(recordOffset);
			entry.reserved = buffer.getInt(recordOffset + 4);
			entry.startTime = buffer.getInt(recordOffset + 8);
			entry.duration = buffer.getInt(recordOffset + 12);
			entry.charOffset = buffer.getInt(recordOffset + 16);
			this.timingEntries.add(entry);
		}
	}

	public void pauseSound() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.asPlayController().pauseMedia();
			// Passes false, so a queued sync tick runs once more but does not re-post.
			stopSyncLoop(false);
			cancelStopCheck();
			if (this.readAloudListener != null) {
				this.readAloudListener.onReadAloudPause();
			}
		}
	}

	public void stopSound() {
		if (this.mediaPlayer != null) {
			// Cleared so stopping the player does not chain to the next segment.
			this.segmentPending = false;
			this.mediaPlayer.asPlayController().stopMedia();
		}
	}

	public List<SoundInfo> getSoundInfoList() {
		return this.soundInfoList;
	}

	private void stopSyncLoop(boolean removePending) {
		this.syncRunning = false;
		if (removePending) {
			this.handler.removeCallbacks(this.syncRunnable);
		}
	}

	private void cancelStopCheck() {
		this.handler.removeCallbacks(this.stopRunnable);
	}

	/**
	 * Each loop's callbacks are removed before posting, so only one of each is queued.
	 */
	private void startTimers() {
		if (this.readAloudListener != null) {
			this.readAloudListener.onReadAloudStart();
		}
		if (!this.continuousPlayback) {
			this.syncRunning = true;
			this.handler.removeCallbacks(this.syncRunnable);
			this.handler.post(this.syncRunnable);
		}
		if (this.stopPosition >= 0) {
			this.handler.removeCallbacks(this.stopRunnable);
			this.handler.post(this.stopRunnable);
		}
	}

	private void resetPlayback() {
		// -1 marks no playback in progress; prepareToStartSound fills it in again only while it is
		// -1.
		this.currentPosition = -1;
		stopSyncLoop(true);
		cancelStopCheck();
		if (this.readAloudListener != null) {
			this.readAloudListener.onReadAloudStop();
		}
	}

	@Override
	public void setReadAloudListener(ReadAloudListener readAloudListener) {
		this.readAloudListener = readAloudListener;
	}

	@Override
	public void play(int startPosition, int endPosition, boolean continuous) {
		if (this.soundInfoList != null) {
			// A paused player is resumed in place and its timers restarted instead of seeking
			// again.
			if (isPaused()) {
				if (this.mediaPlayer != null && this.mediaPlayer.isPaused()) {
					this.mediaPlayer.resumeMedia();
					startTimers();
				}
			} else {
				this.continuousPlayback = continuous;
				if (this.continuousPlayback) {
					// Continuous mode skips canPlay and the dialog and plays the whole requested
					// range.
					SoundInfo soundInfo = findSoundInfo(startPosition, endPosition);
					if (soundInfo != null) {
						prepareToStartSound(soundInfo, startPosition, endPosition);
					}
					return;
				}
				SoundInfo soundInfo = null;
				// canPlay uses the same range test as findSoundInfo.
				if (canPlay(startPosition, endPosition)) {
					soundInfo = findSoundInfo(startPosition, endPosition);
				}
				if (soundInfo == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
					builder.setTitle(this.context.getString(R.string.mor_read_aloud_out_of_area_dialog));
					builder.setMessage(this.context.getString(R.string.mor_read_aloud_out_of_area_dialog_text));
					builder.setPositiveButton(this.context.getString(R.string.mor_alert_button_yes), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// On Yes, the first segment starting at or after startPosition is
							// chosen, falling back to index 0; its range is only reported through
							// onReadAloudRange and nothing plays.
							if (AudioSync.this.soundInfoList != null && !AudioSync.this.soundInfoList.isEmpty()) {
								AudioSync.this.currentIndex = 0;
								int size = AudioSync.this.soundInfoList.size();
								for (int index = 0; index < size; index++) {
									if (AudioSync.this.soundInfoList.get(index).startPosition >= startPosition) {
										AudioSync.this.currentIndex = index;
										break;
									}
								}
								SoundInfo soundInfo = AudioSync.this.soundInfoList.get(AudioSync.this.currentIndex);
								AudioSync.this.soundStart = soundInfo.startPosition;
								AudioSync.this.soundEnd = soundInfo.endPosition;
								if (AudioSync.this.readAloudListener != null) {
									AudioSync.this.readAloudListener.onReadAloudRange(startPosition, AudioSync.this.soundStart);
								}
							}
						}
					});
					builder.setNegativeButton(this.context.getString(R.string.mor_alert_button_no), null);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					return;
				}
				// findSoundInfo set currentPosition to startPosition; -1 as end means no stop
				// point, so audio runs to the segment's end and may chain onward.
				prepareToStartSound(soundInfo, this.currentPosition, -1);
			}
		}
	}

	@Override
	public void pause() {
		// In continuous mode pausing is refused and a dialog is shown instead.
		if (canPause()) {
			pauseSound();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.context.getString(R.string.mor_read_aloud_selected_area_dialog));
		builder.setMessage(this.context.getString(R.string.mor_read_aloud_selected_area_dialog_text));
		builder.setPositiveButton(this.context.getString(R.string.mor_alert_button_yes), null);
		builder.create().show();
	}

	@Override
	public void stop() {
		// The player is stopped with chaining disabled, then timers are cancelled and a stop
		// reported at once.
		stopSound();
		resetPlayback();
	}

	@Override
	public boolean isBusy() {
		// Always false, whatever the playback state.
		return false;
	}

	@Override
	public boolean canPlay(int start, int end) {
		if (this.soundInfoList == null) {
			return false;
		}
		Iterator<SoundInfo> it = this.soundInfoList.iterator();
		if (it != null) {
			while (it.hasNext()) {
				SoundInfo soundInfo = it.next();
				int segmentStart = soundInfo.startPosition;
				int segmentEnd = soundInfo.endPosition;
				if (segmentStart <= start) {
					if (segmentEnd < start) {
						continue;
					}
					segmentStart = start;
				}
				// Skips a segment whose end is at or after end and whose clamped start is after
				// end; any other segment not skipped earlier makes the result true.
				if (segmentEnd >= end && segmentStart > end) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean canPause() {
		return !this.continuousPlayback;
	}

	@Override
	public boolean isPlaying() {
		// Reports the player's play flag; false when there is no player.
		return this.mediaPlayer != null ? this.mediaPlayer.getPlayOrStop() : false;
	}

	@Override
	public boolean isPaused() {
		return this.mediaPlayer != null ? this.mediaPlayer.isPaused() : false;
	}

	@Override
	public boolean isSpeedControlEnabled() {
		return false;
	}

	/**
	 * Speed control is not supported: setSpeed is ignored and getSpeed returns 0.
	 */
	@Override
	public void setSpeed(double speed) {
	}

	@Override
	public double getSpeed() {
		return 0.0d;
	}
}
