package jp.co.dalvozo.stubs;

import java.nio.charset.Charset;

import net.lanrorio.jptts.TTSWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Japanese speech engine libjpttsapi, the natives of
 * net.lanrorio.jptts.TTSWrapper. It makes no speech: a sentence (EUC-JP bytes, nul-terminated or
 * not) becomes a plain 16-bit mono 22050 Hz waveform whose length follows the sentence. Each
 * character takes CHAR_MS milliseconds divided by the speed: letters and digits a sine tone (pitch
 * scales its frequency, volume its loudness), other characters silence; the pause length set by
 * jniSetPauseLen follows as silence. jniLingProsProc answers 0 when done, -1 before jniInit,
 * -102 when the sentence holds no letter or digit (nothing to read) and -103 when it holds a
 * character of JIS X 0212 (an EUC-JP three-byte code, lead byte 0x8F), which the voice has no
 * reading for. The voice data handed to jniInit only has to be there; the user dictionary and the
 * linguistic mode are taken and not used.
 */
@Implements(value = TTSWrapper.class, isInAndroidSdk = false)
public class ShadowTTSWrapper {
    static final int SAMPLE_RATE = 22050;
    static final int CHAR_MS = 120;

    private boolean ready;
    private int pauseLen;
    private double speed = 1.0;
    private double pitch = 1.0;
    private double volume = 1.0;
    private short[] wave = new short[0];
    private int wavePos;

    /** Ready when voice data is given: 0, else -1. */
    @Implementation
    protected int jniInit(int jel, byte[] ctrlFile) {
        ready = ctrlFile != null && ctrlFile.length > 0;
        wave = new short[0];
        wavePos = 0;
        return ready ? 0 : -1;
    }

    /** The silence after each sentence, in milliseconds. */
    @Implementation
    protected int jniSetPauseLen(int pauseLen) {
        this.pauseLen = Math.max(0, pauseLen);
        return 0;
    }

    @Implementation
    protected int jniSetUserDict(byte[] userDict) {
        return ready ? 0 : -1;
    }

    @Implementation
    protected int jniSetLingMode(int lingModeValue) {
        return ready ? 0 : -1;
    }

    /** Speed, pitch and volume ratios (1.0 is the default); a speed of 0 or less keeps 1.0. */
    @Implementation
    protected int jniSetProsParam(double pUValue, double pMValue, double pLValue) {
        speed = pUValue > 0 ? pUValue : 1.0;
        pitch = pMValue > 0 ? pMValue : 1.0;
        volume = Math.max(0, pLValue);
        return 0;
    }

    /** Makes the waveform of the sentence. */
    @Implementation
    protected int jniLingProsProc(byte[] mecI) {
        wave = new short[0];
        wavePos = 0;
        if (!ready || mecI == null) {
            return -1;
        }
        int n = 0;
        while (mecI != null && n < mecI.length && mecI[n] != 0) {
            if ((mecI[n] & 0xFF) == 0x8F) {
                return -103;
            }
            n++;
        }
        String text = new String(mecI, 0, n, Charset.forName("EUC-JP"));
        if (text.codePoints().noneMatch(Character::isLetterOrDigit)) {
            return -102;
        }
        int perChar = (int) (SAMPLE_RATE * CHAR_MS / 1000 / speed);
        int[] chars = text.codePoints().toArray();
        wave = new short[perChar * chars.length + SAMPLE_RATE * pauseLen / 1000];
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetterOrDigit(chars[i])) {
                double hz = (220 + 20 * (i % 5)) * pitch;
                for (int k = 0; k < perChar; k++) {
                    wave[i * perChar + k] = (short) (8000 * volume * Math.sin(2 * Math.PI * hz * k / SAMPLE_RATE));
                }
            }
        }
        return 0;
    }

    /** The length of the sentence's waveform in milliseconds. */
    @Implementation
    protected int jniGetTotalWaveLength() {
        return (int) ((long) wave.length * 1000 / SAMPLE_RATE);
    }

    @Implementation
    protected int jniIsWaveEnd() {
        return wavePos >= wave.length ? 1 : 0;
    }

    /** The next samples into the buffer; returns their size in bytes (0 at the end). */
    @Implementation
    protected int jniWaveProc(short[] buffer) {
        int n = Math.min(buffer.length, wave.length - wavePos);
        System.arraycopy(wave, wavePos, buffer, 0, n);
        wavePos += n;
        return 2 * n;
    }

    @Implementation
    protected int jniClose() {
        ready = false;
        wave = new short[0];
        wavePos = 0;
        return 0;
    }
}
