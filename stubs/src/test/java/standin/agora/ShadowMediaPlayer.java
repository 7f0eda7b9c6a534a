/*
 * Only local PCM WAV files open here, and opening finishes before nativeOpen returns; the real
 * player also opens other formats and network sources, and reports the open through its observers
 * later.
 */
package standin.agora;

import io.agora.mediaplayer.Constants.MediaPlayerError;
import io.agora.mediaplayer.Constants.MediaPlayerState;
import io.agora.mediaplayer.IMediaPlayerObserver;
import io.agora.mediaplayer.MediaPlayer;
import io.agora.mediaplayer.data.MediaStreamInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native media player behind MediaPlayer (the player library is not here). It
 * opens local WAV files: the header gives the one audio stream and the duration. It keeps the
 * player's state, position, loop count, volume and mute, and tells the registered observers of
 * each state change. Play, pause and resume refuse a state they cannot start from with -9.
 */
@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowMediaPlayer {
    static final class Player {
        MediaPlayerState state = MediaPlayerState.PLAYER_STATE_IDLE;
        final List<MediaStreamInfo> streams = new ArrayList<>();
        final List<IMediaPlayerObserver> observers = new ArrayList<>();
        long duration;
        long position;
        int loopCount;
        int volume = 100;
        boolean muted;

        void to(MediaPlayerState next, MediaPlayerError error) {
            state = next;
            for (IMediaPlayerObserver observer : new ArrayList<>(observers)) {
                observer.onPlayerStateChanged(next, error);
            }
        }

        int move(MediaPlayerState from, MediaPlayerState alsoFrom, MediaPlayerState next) {
            if (state != from && state != alsoFrom) {
                return -9;
            }
            to(next, MediaPlayerError.PLAYER_ERROR_NONE);
            return 0;
        }
    }

    private static final Map<Long, Player> players = new HashMap<>();
    private static long nextHandle = 1;

    /** Forgets every native player; tests call it first. */
    public static synchronized void reset() {
        players.clear();
    }

    /** Whether the handle is a native player that has not been destroyed. */
    public static synchronized boolean exists(long handle) {
        return players.containsKey(handle);
    }

    private static synchronized Player player(long handle) {
        Player p = players.get(handle);
        if (p == null) {
            throw new IllegalArgumentException("no native player " + handle);
        }
        return p;
    }

    /** The stream of a PCM WAV file, or null when the file is not one. */
    static MediaStreamInfo readWav(String url) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(url.replaceFirst("^file://", "")).toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
                return null;
            }
            MediaStreamInfo info = new MediaStreamInfo();
            int byteRate = 0;
            for (int at = 12; at + 8 <= b.limit(); at += 8 + b.getInt(at + 4)) {
                if (b.getInt(at) == 0x20746d66) { // "fmt "
                    info.audioChannels = b.getShort(at + 10);
                    info.audioSampleRate = b.getInt(at + 12);
                    byteRate = b.getInt(at + 16);
                    info.audioBitsPerSample = b.getShort(at + 22);
                } else if (b.getInt(at) == 0x61746164 && byteRate > 0) { // "data"
                    info.duration = b.getInt(at + 4) * 1000L / byteRate;
                    info.mediaStreamType = MediaStreamInfo.STREAM_TYPE_AUDIO;
                    info.codecName = "pcm_s" + info.audioBitsPerSample + "le";
                    return info;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected long nativeCreateMediaPlayer() {
        synchronized (ShadowMediaPlayer.class) {
            players.put(nextHandle, new Player());
            return nextHandle++;
        }
    }

    @Implementation
    protected int nativeOpen(long nativeHandle, String url, long startPos) {
        Player p = player(nativeHandle);
        if (p.state != MediaPlayerState.PLAYER_STATE_IDLE && p.state != MediaPlayerState.PLAYER_STATE_STOPPED) {
            return -9;
        }
        MediaStreamInfo info = url == null ? null : readWav(url);
        if (info == null) {
            p.to(MediaPlayerState.PLAYER_STATE_FAILED, MediaPlayerError.PLAYER_ERROR_INVALID_MEDIA_SOURCE);
            return MediaPlayerError.PLAYER_ERROR_INVALID_MEDIA_SOURCE.getValue();
        }
        p.streams.clear();
        p.streams.add(info);
        p.duration = info.duration;
        p.position = Math.min(Math.max(startPos, 0), p.duration);
        p.to(MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED, MediaPlayerError.PLAYER_ERROR_NONE);
        return 0;
    }

    @Implementation
    protected int nativePlay(long nativeHandle) {
        // Playing here never moves the position or reaches a completed state, and loop count,
        // volume and mute are only stored; a real player advances the position while it plays and
        // applies these settings to its output.
        return player(nativeHandle).move(MediaPlayerState.PLAYER_STATE_OPEN_COMPLETED, MediaPlayerState.PLAYER_STATE_PAUSED,
                MediaPlayerState.PLAYER_STATE_PLAYING);
    }

    @Implementation
    protected int nativePause(long nativeHandle) {
        return player(nativeHandle).move(MediaPlayerState.PLAYER_STATE_PLAYING, MediaPlayerState.PLAYER_STATE_PLAYING,
                MediaPlayerState.PLAYER_STATE_PAUSED);
    }

    @Implementation
    protected int nativeResume(long nativeHandle) {
        return player(nativeHandle).move(MediaPlayerState.PLAYER_STATE_PAUSED, MediaPlayerState.PLAYER_STATE_PAUSED,
                MediaPlayerState.PLAYER_STATE_PLAYING);
    }

    /** Stops and closes the source. */
    @Implementation
    protected int nativeStop(long nativeHandle) {
        Player p = player(nativeHandle);
        p.streams.clear();
        p.duration = 0;
        p.position = 0;
        p.to(MediaPlayerState.PLAYER_STATE_STOPPED, MediaPlayerError.PLAYER_ERROR_NONE);
        return 0;
    }

    @Implementation
    protected int nativeSeek(long nativeHandle, long newPos) {
        Player p = player(nativeHandle);
        if (p.streams.isEmpty() || newPos < 0 || newPos > p.duration) {
            return -1;
        }
        p.position = newPos;
        return 0;
    }

    @Implementation
    protected int nativeSetLoopCount(long nativeHandle, int loopCount) {
        if (loopCount < -1) {
            return -1;
        }
        player(nativeHandle).loopCount = loopCount;
        return 0;
    }

    @Implementation
    protected int nativeMute(long nativeHandle, boolean mute) {
        player(nativeHandle).muted = mute;
        return 0;
    }

    @Implementation
    protected boolean nativeIsMuted(long nativeHandle) {
        return player(nativeHandle).muted;
    }

    @Implementation
    protected int nativeAdjustPlayoutVolume(long nativeHandle, int volume) {
        player(nativeHandle).volume = volume;
        return 0;
    }

    @Implementation
    protected int nativeGetPlayoutVolume(long nativeHandle) {
        return player(nativeHandle).volume;
    }

    @Implementation
    protected int nativeGetPlayPosition(long nativeHandle) {
        return (int) player(nativeHandle).position;
    }

    @Implementation
    protected int nativeGetDuration(long nativeHandle) {
        return (int) player(nativeHandle).duration;
    }

    @Implementation
    protected int nativeGetState(long nativeHandle) {
        return player(nativeHandle).state.getValue();
    }

    @Implementation
    protected int nativeGetStreamCount(long nativeHandle) {
        return player(nativeHandle).streams.size();
    }

    @Implementation
    protected MediaStreamInfo nativeGetStreamInfo(long nativeHandle, int index) {
        List<MediaStreamInfo> streams = player(nativeHandle).streams;
        return index >= 0 && index < streams.size() ? streams.get(index) : null;
    }

    @Implementation
    protected int nativeRegisterPlayerObserver(long nativeHandle, IMediaPlayerObserver playerObserver) {
        player(nativeHandle).observers.add(playerObserver);
        return 0;
    }

    @Implementation
    protected int nativeUnRegisterPlayerObserver(long nativeHandle, IMediaPlayerObserver playerObserver) {
        return player(nativeHandle).observers.remove(playerObserver) ? 0 : -1;
    }

    @Implementation
    protected int nativeDestroy(long nativeHandle) {
        synchronized (ShadowMediaPlayer.class) {
            return players.remove(nativeHandle) == null ? -1 : 0;
        }
    }
}
