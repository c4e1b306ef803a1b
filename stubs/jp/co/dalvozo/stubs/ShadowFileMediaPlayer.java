package jp.co.dalvozo.stubs;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Fills in the host's MediaPlayer for files handed over by descriptor: Robolectric's
 * ShadowMediaPlayer decodes nothing and refuses every source it has not been told about. Here it
 * learns a file's duration from the file's own header when it is opened: a WAV file from its
 * byte rate and data size, an MP4 file from its mvhd box; anything else cannot be played
 * (setDataSource throws IOException, as a player that cannot open the file does).
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        DataSource source = DataSource.toDataSource(fd, offset, length);
        int duration = duration(fd);
        if (duration > 0) {
            addMediaInfo(source, new MediaInfo(duration, 0));
        } else {
            addException(source, new IOException("cannot play this file"));
        }
        super.setDataSource(fd, offset, length);
    }

    /** The duration in milliseconds from the file's header, -1 when it is not WAV or MP4. */
    static int duration(FileDescriptor fd) {
        ByteBuffer head = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // A positional read leaves the descriptor's offset alone; the stream is not closed,
            // so the descriptor stays open for the player.
            new FileInputStream(fd).getChannel().read(head, 0);
        } catch (IOException e) {
            return -1;
        }
        String text = new String(head.array(), 0, head.position(), StandardCharsets.ISO_8859_1);
        int fmt = text.indexOf("fmt ");
        int data = text.indexOf("data");
        if (text.startsWith("RIFF") && text.startsWith("WAVE", 8) && fmt > 0 && data > 0) {
            return (int) (head.getInt(data + 4) * 1000L / head.getInt(fmt + 16));
        }
        int mvhd = text.indexOf("mvhd");
        if (text.startsWith("ftyp", 4) && mvhd > 0) {
            head.order(ByteOrder.BIG_ENDIAN);
            return (int) (head.getInt(mvhd + 20) * 1000L / head.getInt(mvhd + 16));
        }
        return -1;
    }
}
