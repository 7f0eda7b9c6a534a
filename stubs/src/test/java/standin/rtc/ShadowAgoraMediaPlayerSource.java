package standin.rtc;

import io.agora.rtc.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.*;

/**
 * Stands in for the native media player behind AgoraMediaPlayerSource. It opens local WAV files
 * (reading their header for the stream and duration), moves through the player states, and
 * answers through the IAgoraMediaPlayerSourceObserver field it sets on register.
 */
@Implements(value = AgoraMediaPlayerSource.class, isInAndroidSdk = false)
public class ShadowAgoraMediaPlayerSource extends SourceShadow {
    static final int OPENING = 1, OPEN_COMPLETED = 2, PLAYING = 3, STOPPED = 7, FAILED = 100;
    static final int ERROR_INVALID_ARGUMENTS = -1, ERROR_INVALID_MEDIA_SOURCE = -4, ERROR_INVALID_STATE = -9,
            ERROR_URL_NOT_FOUND = -10;
    private int state;
    private MediaStreamInfo stream;
    private long position;

    @Override
    boolean ready() {
        return PLAYING == state;
    }

    private IAgoraMediaPlayerSourceObserver observer() {
        return RtcEngine.<IAgoraMediaPlayerSourceObserver>or(RtcEngine.field(real, "_AgoraMediaPlayerSourceObserver"),
                new DefaultAgoraMediaPlayerSourceObserver());
    }

    private void state(int state, int error) {
        this.state = state;
        observer().onPlayerSourceStateChanged((AgoraMediaPlayerSource) real, state, error);
    }

    /** Reads a RIFF/WAVE header: the PCM stream it holds and its duration, or null. */
    static MediaStreamInfo wav(byte[] file) {
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return null;
        }
        int channels = 0, rate = 0, byteRate = 0;
        for (int at = 12; at + 8 <= file.length; at += 8 + in.getInt(at + 4)) {
            if (in.getInt(at) == 0x20746d66) {
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                byteRate = in.getInt(at + 16);
            } else if (in.getInt(at) == 0x61746164 && byteRate > 0) {
                return new MediaStreamInfo(2, rate, channels, in.getInt(at + 4) * 1000L / byteRate);
            }
        }
        return null;
    }

    @Implementation
    protected int open(String url, long startPos) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || null == url) {
            return ERROR_INVALID_ARGUMENTS;
        }
        player.state(OPENING, 0);
        try {
            player.stream = wav(Files.readAllBytes(Paths.get(url)));
        } catch (IOException | RuntimeException e) {
            player.state(FAILED, ERROR_URL_NOT_FOUND);
            return RtcEngine.OK;
        }
        player.position = null == player.stream ? 0 : Math.min(Math.max(0, startPos), player.stream.getDuration());
        player.state(null == player.stream ? FAILED : OPEN_COMPLETED, null == player.stream ? ERROR_INVALID_MEDIA_SOURCE : 0);
        return RtcEngine.OK;
    }

    private int move(int to, int from, int orFrom) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || from != player.state && orFrom != player.state) {
            return ERROR_INVALID_STATE;
        }
        player.state(to, 0);
        return RtcEngine.OK;
    }

    @Implementation
    protected int play() {
        return move(PLAYING, OPEN_COMPLETED, STOPPED);
    }

    @Implementation
    protected int stop() {
        int result = move(STOPPED, PLAYING, PLAYING);
        if (RtcEngine.OK == result) {
            ((ShadowAgoraMediaPlayerSource) self()).position = 0;
        }
        return result;
    }

    @Implementation
    protected int seek(long newPos) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || null == player.stream) {
            return ERROR_INVALID_STATE;
        }
        if (newPos < 0 || newPos > player.stream.getDuration()) {
            return ERROR_INVALID_ARGUMENTS;
        }
        player.position = newPos;
        player.observer().onPositionChanged((AgoraMediaPlayerSource) real, newPos);
        return RtcEngine.OK;
    }

    @Implementation
    protected long getDuration() {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player || null == player.stream ? 0 : player.stream.getDuration();
    }

    @Implementation
    protected long getPlayPosition() {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player ? 0 : player.position;
    }

    @Implementation
    protected MediaStreamInfo getStreamInfo(long index) {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player || 0 != index ? null : player.stream;
    }

    @Implementation
    protected int registerPlayerSourceObserver(IAgoraMediaPlayerSourceObserver observer) {
        if (null == self() || null == observer) {
            return ERROR_INVALID_ARGUMENTS;
        }
        RtcEngine.setField(real, "_AgoraMediaPlayerSourceObserver", observer);
        return RtcEngine.OK;
    }
}
