package jp.co.dalvozo.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Fills in the host's AudioTrack for the 16-bit samples that read-aloud streams: Robolectric's
 * ShadowAudioTrack answers byte writes only (write(short[]) reaches an unanswered native that
 * accepts nothing) and counts what is written as played at once. Here a stream plays what is
 * written at its sample rate from play() on: the playback head follows the clock, never passing
 * what was written, and a write waits while more than the buffer's size is left unplayed, as a
 * blocking write does. flush() drops what is unplayed and puts the head back to 0.
 */
@Implements(AudioTrack.class)
public class ShadowStreamAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /** Frames written and played since the last flush. */
    private long written;
    private double played;
    /** System.nanoTime() of the last update while playing, -1 before play(). */
    private long since = -1;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        synchronized (this) {
            written += sizeInShorts / track.getChannelCount();
        }
        while (isBlocking && since >= 0 && written - headPosition() > track.getBufferSizeInFrames()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) headPosition();
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        synchronized (this) {
            since = System.nanoTime();
        }
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        synchronized (this) {
            written = 0;
            played = 0;
        }
    }

    private synchronized long headPosition() {
        if (since >= 0) {
            long now = System.nanoTime();
            played = Math.min(written, played + (now - since) * (double) track.getSampleRate() / 1e9);
            since = now;
        }
        return (long) played;
    }
}
