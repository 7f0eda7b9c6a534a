/*
 * Tests MediaPlayer and RtcMediaPlayerPlugin under Robolectric. ShadowMediaPlayer and
 * ShadowRtcMediaPlayerPlugin are reset before each test, so their static records of players,
 * pushed streams and report senders start empty. A generated WAV clip is opened, played and
 * adjusted while an observer records each state with its error. Pushed audio and video are read
 * back per engine handle as "audio <ptr>" and "video <ptr>". Other tests cover the report sender
 * set, the storage directory chosen by external storage state, and the codes returned for refused
 * calls.
 */
package io.agora.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import io.agora.mediaplayer.Constants.MediaPlayerState;
import io.agora.mediaplayer.data.MediaStreamInfo;
import io.agora.rtc.RtcEngine;
import io.agora.rtcmediaplayerplugin.RtcMediaPlayerPlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.agora.ShadowMediaPlayer;
import standin.agora.ShadowRtcMediaPlayerPlugin;

/** Media player through the plug-in: playback, pushing into the channel, report sender, storage. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * Records each state change together with its error, in the order reported.
     */
    private final IMediaPlayerObserver observer = (state, error) -> states.add(state + " " + error);

    @Before
    public void setUp() {
        ShadowMediaPlayer.reset();
        ShadowRtcMediaPlayerPlugin.reset();
    }

    /** A 16-bit mono PCM WAV file of the given milliseconds at 16 kHz. */
    private static String wav(int millis) throws Exception {
        // 32 bytes per millisecond is 16000 samples a second at two bytes each, so wav(1500)
        // writes 48000 data bytes after the 44-byte header.
        int data = 32 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Besides the fixed constants, the header holds the size 36 + data, format 1, one channel,
        // 16000 Hz, 32000 bytes a second, two-byte frames, 16 bits and the data size.
        b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(data);
        File file = File.createTempFile("clip", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    @Test
    public void playsAFileAndPushesItIntoTheChannel() throws Exception {
        RtcEngine engine = RtcEngine.create(context, "app-id", null);
        MediaPlayer player = new MediaPlayer(engine);
        // mp holds the player's pointer value, which keys the plug-in's pushed and report-sender
        // records below.
        long mp = player.getMediaPlayerPtr();
        assertEquals(0, player.registerPlayerObserver(observer));
        assertEquals(0, player.open(wav(1500), 0));
        // The duration comes from the clip's data size: 1500 ms.
        assertEquals(1500, player.getDuration());
        assertEquals(1, player.getStreamCount());
        MediaStreamInfo stream = player.getStreamInfo(0);
        assertEquals(MediaStreamInfo.STREAM_TYPE_AUDIO, stream.mediaStreamType);
        assertEquals(16000, stream.audioSampleRate);
        assertEquals(1, stream.audioChannels);

        assertEquals(0, player.play());
        assertEquals(0, player.pause());
        assertEquals(MediaPlayerState.PLAYER_STATE_PAUSED, player.getState());
        assertEquals(0, player.resume());
        assertEquals(0, player.seek(400));
        assertEquals(400, player.getPlayPosition());
        assertEquals(0, player.setLoopCount(2));
        assertEquals(0, player.adjustPlayoutVolume(150));
        // Volume 150 is accepted with 0 but reads back as 100.
        assertEquals(100, player.getPlayoutVolume());
        assertEquals(0, player.mute(true));
        assertTrue(player.isMuted());
        assertEquals(0, player.adjustPublishSignalVolume(80));
        assertEquals(80, player.getPublishSignalVolume());

        player.startPushPlayerAudio();
        // Audio is pushed through the player and video through the plug-in's static call, and both
        // are recorded under the engine handle.
        RtcMediaPlayerPlugin.startPushPlayerVideo(engine, player);
        assertEquals(new TreeSet<>(Arrays.asList("audio " + mp, "video " + mp)),
                ShadowRtcMediaPlayerPlugin.pushed(engine.getNativeHandle()));
        player.stopPushPlayerAudio();
        // Stopping the audio push leaves only the video entry.
        assertEquals(Collections.singleton("video " + mp), ShadowRtcMediaPlayerPlugin.pushed(engine.getNativeHandle()));

        // a second player on the engine keeps pushing and reporting when the first goes
        MediaPlayer other = new MediaPlayer(engine);
        Long otherMp = other.getMediaPlayerPtr();
        other.startPushPlayerAudio();
        // Destroying the first player removes its own entries, and the second player's pushes and
        // report sender remain.
        assertEquals(0, player.destroy());
        other.startPushPlayerVideo();
        assertEquals(new TreeSet<>(Arrays.asList("audio " + otherMp, "video " + otherMp)),
                ShadowRtcMediaPlayerPlugin.pushed(engine.getNativeHandle()));
        assertEquals(Collections.singleton(otherMp), ShadowRtcMediaPlayerPlugin.reportSenders());
        assertEquals(0, other.destroy());
        // Once both players are destroyed nothing is pushed, and the first player's pointer no
        // longer exists.
        assertEquals(Collections.emptySet(), ShadowRtcMediaPlayerPlugin.pushed(engine.getNativeHandle()));
        assertFalse(ShadowMediaPlayer.exists(mp));
        // Only the first player registered the observer, so these are its states, ending in
        // STOPPED from destroy.
        assertEquals(Arrays.asList("PLAYER_STATE_OPEN_COMPLETED PLAYER_ERROR_NONE", "PLAYER_STATE_PLAYING PLAYER_ERROR_NONE",
                "PLAYER_STATE_PAUSED PLAYER_ERROR_NONE", "PLAYER_STATE_PLAYING PLAYER_ERROR_NONE",
                "PLAYER_STATE_STOPPED PLAYER_ERROR_NONE"), states);
    }

    @Test
    public void reportSenderAndAppStorageDir() {
        MediaPlayer player = new MediaPlayer(RtcEngine.create(context, "app-id", null));
        Long mp = player.getMediaPlayerPtr();
        // Constructing a player with an engine registers it as a report sender straight away.
        assertEquals(Collections.singleton(mp), ShadowRtcMediaPlayerPlugin.reportSenders());
        RtcMediaPlayerPlugin.detachReportSender(player);
        assertEquals(Collections.emptySet(), ShadowRtcMediaPlayerPlugin.reportSenders());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With external storage mounted the directory is the external files dir; with it removed,
        // the internal files dir.
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), RtcMediaPlayerPlugin.getAppPrivateStorageDir(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(context.getFilesDir().getAbsolutePath(), RtcMediaPlayerPlugin.getAppPrivateStorageDir(context));
    }

    @Test
    public void refusesWhatThePlayerChecks() throws Exception {
        MediaPlayer player = new MediaPlayer();
        assertEquals(0, player.registerPlayerObserver(observer));
        assertEquals(0, player.stop());
        // stop on a player that was never opened returns 0, but play returns -9.
        assertEquals(-9, player.play());
        // Opening a missing file returns -4, sets FAILED and notifies the observer with the
        // invalid-media-source error.
        assertEquals(-4, player.open(new File("no-such.wav").getAbsolutePath(), 0));
        assertEquals(MediaPlayerState.PLAYER_STATE_FAILED, player.getState());
        assertEquals(Arrays.asList("PLAYER_STATE_FAILED PLAYER_ERROR_INVALID_MEDIA_SOURCE"), states);
        assertEquals(-1, player.adjustPlayoutVolume(-5));
        // Without an engine, both publish-volume calls return -1.
        assertEquals(-1, player.adjustPublishSignalVolume(50));
        assertEquals(-1, player.getPublishSignalVolume());

        MediaPlayer withEngine = new MediaPlayer(RtcEngine.create(context, "app-id", null));
        // With an engine, 101 is refused with -2 and the publish volume stays 100.
        assertEquals(-2, withEngine.adjustPublishSignalVolume(101));
        assertEquals(100, withEngine.getPublishSignalVolume());
        assertEquals(0, withEngine.open(wav(200), 0));
        // A seek to 300 ms, past the end of the 200 ms clip, is refused with -1.
        assertEquals(-1, withEngine.seek(300));
        assertEquals(0, withEngine.stop());
        assertEquals(MediaPlayerState.PLAYER_STATE_STOPPED, withEngine.getState());
    }
}
