package standin.rtc;

import io.agora.rtc.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.*;

/**
 * Stands in for the native media player behind AgoraMediaPlayerSource. It opens local WAV files
 * (reading their header for the stream and duration), moves through the player states, and
 * answers through the IAgoraMediaPlayerSourceObserver field it sets on register. While playing it
 * hands 10 ms of the file's PCM (more at a higher speed) every 10 ms, on the main looper, to the
 * IAudioFrameObserver field it sets on register and to its audio tracks, looping as often as set.
 * A WAV file holds one audio stream: no picture and no subtitles.
 */
@Implements(value = AgoraMediaPlayerSource.class, isInAndroidSdk = false)
public class ShadowAgoraMediaPlayerSource extends SourceShadow {
    static final int OPENING = 1, OPEN_COMPLETED = 2, PLAYING = 3, PAUSED = 4, ALL_LOOPS_COMPLETED = 6, STOPPED = 7,
            FAILED = 100;
    private static final int FRAME_MS = 10;
    static final int ERROR_INVALID_ARGUMENTS = -1, ERROR_INVALID_MEDIA_SOURCE = -4, ERROR_INVALID_STATE = -9,
            ERROR_URL_NOT_FOUND = -10;
    private int state;
    private MediaStreamInfo stream;
    private byte[] pcm;
    private long position;
    private int loops;
    private int speed = 100;
    private int run;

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

    /** Reads a RIFF/WAVE file: the PCM stream it holds and its duration, or null; keeps its samples. */
    private MediaStreamInfo wav(byte[] file) {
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
                pcm = Arrays.copyOfRange(file, at + 8, Math.min(file.length, at + 8 + in.getInt(at + 4)));
                return new MediaStreamInfo(2, rate, channels, in.getInt(at + 4) * 1000L / byteRate);
            }
        }
        return null;
    }

    private int offset(long ms) {
        return (int) Math.min(pcm.length, ms * stream.getAudioSampleRate() / 1000 * stream.getAudioChannels() * 2);
    }

    private void start() {
        int run = ++this.run;
        RtcEngine.later(FRAME_MS, () -> play(run));
    }

    /** Plays the next frame, then ends or loops at the end of the file. */
    private void play(int run) {
        if (run != this.run || null == self()) {
            return;
        }
        long to = Math.min(stream.getDuration(), position + FRAME_MS * speed / 100);
        byte[] frame = Arrays.copyOfRange(pcm, offset(position), offset(to));
        int channels = stream.getAudioChannels(), rate = stream.getAudioSampleRate();
        IAudioFrameObserver frames = RtcEngine.field(real, "_AudioFrameObserver");
        if (null != frames && frame.length > 0) {
            frames.onPlaybackAudioFrame(null, ShadowAgoraLocalUser.frame(frame, channels, rate));
        }
        for (LocalTrack track : tracks) {
            if (!track.video() && frame.length > 0) {
                ((ShadowAgoraLocalAudioTrack) track).pushPcm(frame, frame.length, channels, rate);
            }
        }
        if (to < stream.getDuration()) {
            position = to;
        } else if (0 == loops) {
            position = to;
            state(ALL_LOOPS_COMPLETED, 0);
            observer().onCompleted((AgoraMediaPlayerSource) real);
            return;
        } else {
            position = 0;
            loops -= loops > 0 ? 1 : 0;
        }
        start();
    }

    @Implementation
    protected int open(String url, long startPos) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || null == url) {
            return ERROR_INVALID_ARGUMENTS;
        }
        player.state(OPENING, 0);
        try {
            // Only a local file path is read, whole, from disk, and only WAV is parsed. Any other
            // path, including a network URL, fails the read or the parse and is reported as
            // FAILED. Agora's media player also opens network URLs and compressed formats such as
            // MP3 or MP4.
            player.stream = player.wav(Files.readAllBytes(Paths.get(url)));
        } catch (IOException | RuntimeException e) {
            player.state(FAILED, ERROR_URL_NOT_FOUND);
            return RtcEngine.OK;
        }
        player.position = null == player.stream ? 0 : Math.min(Math.max(0, startPos), player.stream.getDuration());
        // Both the OPENING and the final state are reported through the observer before open
        // returns. Agora's open is asynchronous and reports OPEN_COMPLETED or FAILED later.
        player.state(null == player.stream ? FAILED : OPEN_COMPLETED, null == player.stream ? ERROR_INVALID_MEDIA_SOURCE : 0);
        return RtcEngine.OK;
    }

    private int move(int to, int... from) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || Arrays.stream(from).noneMatch(state -> state == player.state)) {
            return ERROR_INVALID_STATE;
        }
        player.state(to, 0);
        return RtcEngine.OK;
    }

    /** Moves to a playing state, and plays on. */
    private int playOn(int... from) {
        int result = move(PLAYING, from);
        if (RtcEngine.OK == result) {
            ((ShadowAgoraMediaPlayerSource) self()).start();
        }
        return result;
    }

    @Implementation
    protected int play() {
        return playOn(OPEN_COMPLETED, STOPPED);
    }

    @Implementation
    protected int resume() {
        return playOn(PAUSED);
    }

    @Implementation
    protected int pause() {
        int result = move(PAUSED, PLAYING);
        if (RtcEngine.OK == result) {
            ((ShadowAgoraMediaPlayerSource) self()).run++;
        }
        return result;
    }

    @Implementation
    protected int stop() {
        int result = move(STOPPED, PLAYING, PAUSED, ALL_LOOPS_COMPLETED);
        if (RtcEngine.OK == result) {
            ShadowAgoraMediaPlayerSource player = self();
            player.position = 0;
            player.run++;
        }
        return result;
    }

    @Implementation
    protected int getState() {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player ? ERROR_INVALID_ARGUMENTS : player.state;
    }

    @Implementation
    protected int getSourceId() {
        return null == self() ? ERROR_INVALID_ARGUMENTS : (int) cptr(real);
    }

    @Implementation
    protected int setLoopCount(int loopCount) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || loopCount < -1) {
            return ERROR_INVALID_ARGUMENTS;
        }
        player.loops = loopCount;
        return RtcEngine.OK;
    }

    /** speed in percent of the normal speed, 50 to 400. */
    @Implementation
    protected int changePlaybackSpeed(int speed) {
        ShadowAgoraMediaPlayerSource player = self();
        if (null == player || speed < 50 || speed > 400) {
            return ERROR_INVALID_ARGUMENTS;
        }
        player.speed = speed;
        return RtcEngine.OK;
    }

    @Implementation
    protected int selectAudioTrack(int index) {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player || null == player.stream || 0 != index ? ERROR_INVALID_ARGUMENTS : RtcEngine.OK;
    }

    @Implementation
    protected int setPlayerOption(String key, int value) {
        // The key and value are ignored in this stub, so no option changes playback. Agora's
        // player applies the option.
        return null == self() || null == key ? ERROR_INVALID_ARGUMENTS : RtcEngine.OK;
    }

    @Implementation
    protected int takeScreenshot(String filename) {
        return null == self() || null == filename ? ERROR_INVALID_ARGUMENTS : ERROR_INVALID_MEDIA_SOURCE;
    }

    @Implementation
    protected int selectInternalSubtitle(int index) {
        return ERROR_INVALID_ARGUMENTS;
    }

    @Implementation
    protected int setExternalSubtitle(String url) {
        return null == self() || null == url ? ERROR_INVALID_ARGUMENTS
                : Files.isReadable(Paths.get(url)) ? RtcEngine.OK : ERROR_URL_NOT_FOUND;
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
    protected long getStreamCount() {
        ShadowAgoraMediaPlayerSource player = self();
        return null == player || null == player.stream ? 0 : 1;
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

    @Implementation
    protected int unregisterPlayerSourceObserver(IAgoraMediaPlayerSourceObserver observer) {
        return null == observer ? ERROR_INVALID_ARGUMENTS : unregister("_AgoraMediaPlayerSourceObserver", observer);
    }

    @Implementation
    protected int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return null == observer ? ERROR_INVALID_ARGUMENTS : register("_AudioFrameObserver", observer);
    }

    @Implementation
    protected int unregisterAudioFrameObserver(IAudioFrameObserver observer) {
        return null == observer ? ERROR_INVALID_ARGUMENTS : unregister("_AudioFrameObserver", observer);
    }
}
