/*
 * Drives the cloud spatial audio engine and checks what reached its ShadowCloudSpatialAudioImpl
 * record: token, a JSON parameter object, self and player positions. Two engines entering the same
 * room with the same team id see each other as teammates, and joins and leaves are reported to the
 * handler of the first. setUp clears the shadow's state, and tearDown destroys the engine that
 * create() returns.
 */
package io.agora.spatialaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.agora.rtc2.RtcEngine;
import io.agora.spatialaudio.internal.CloudSpatialAudioImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.agora.ShadowCloudSpatialAudioImpl;

/** Cloud spatial audio: initialize, room, positions, teams, ranges, mute, teammates. */
@RunWith(RobolectricTestRunner.class)
public class CloudSpatialAudioTest {
    private final List<String> events = new ArrayList<>();

    private final ICloudSpatialAudioEventHandler handler = new ICloudSpatialAudioEventHandler() {
        @Override public void onTeammateJoined(int uid) { events.add("joined " + uid); }
        @Override public void onTeammateLeft(int uid) { events.add("left " + uid); }
    };

    /**
     * Builds a config with a fresh RtcEngine and app id "app-id". The handler may be null.
     */
    private static CloudSpatialAudioConfig config(ICloudSpatialAudioEventHandler handler) {
        CloudSpatialAudioConfig config = new CloudSpatialAudioConfig();
        config.mRtcEngine = RtcEngine.create(RuntimeEnvironment.getApplication(), "app-id");
        config.mAppId = "app-id";
        config.mEventHandler = handler;
        return config;
    }

    @Before
    public void setUp() {
        ShadowCloudSpatialAudioImpl.reset();
    }

    @After
    public void tearDown() {
        ICloudSpatialAudioEngine.destroy();
    }

    @Test
    public void roomTeamsPositionsAndSettings() {
        ICloudSpatialAudioEngine engine = ICloudSpatialAudioEngine.create();
        assertEquals(0, engine.initialize(config(handler)));
        // A second engine constructed directly rather than through create(). It enters the same
        // room as uid 22.
        CloudSpatialAudioImpl other = new CloudSpatialAudioImpl();
        assertEquals(0, other.initialize(config(null)));

        // The first engine sets its team before entering the room, and the other sets it after
        // entering. Both orders make them teammates.
        assertEquals(0, engine.setTeamId(3));
        assertEquals(0, engine.enterRoom("token", "arena", 11));
        assertEquals(0, other.enterRoom("token", "arena", 22));
        assertEquals(0, other.setTeamId(3));
        // Prefilled with 99. getTeammates replaces the contents, so only 22 remains.
        ArrayList<Integer> mates = new ArrayList<>(Arrays.asList(99));
        assertEquals(0, engine.getTeammates(mates));
        assertEquals(Arrays.asList(22), mates);

        assertEquals(0, engine.renewToken("token2"));
        assertEquals(0, engine.setAudioRangeMode(1));
        assertEquals(0, engine.setAudioRecvRange(12.5f));
        assertEquals(0, engine.setMaxAudioRecvCount(8));
        assertEquals(0, engine.setDistanceUnit(0.5f));
        assertEquals(0, engine.muteLocalAudioStream(true));
        assertEquals(0, engine.muteAllRemoteAudioStreams(false));
        assertEquals(0, engine.enableSpatializer(true, false));
        float[] pos = {1, 2, 3};
        float[] fwd = {0, 0, 1};
        assertEquals(0, engine.updateSelfPosition(pos, fwd, new float[] {1, 0, 0}, new float[] {0, 1, 0}));
        RemoteVoicePositionInfo voice = new RemoteVoicePositionInfo();
        voice.position = new float[] {4, 5, 6};
        assertEquals(0, engine.updatePlayerPositionInfo(22, voice));

        ShadowCloudSpatialAudioImpl.Native n = ShadowCloudSpatialAudioImpl.of(engine);
        assertEquals("token2", n.token);
        // Every setting is written into one JSON object, one key per call, in the order of the
        // calls. The renewed token is kept apart from it.
        assertEquals("{\"rtc.cloud_spatial_audio.game_team_id\":3,\"rtc.cloud_spatial_audio.range_audio_mode\":1,"
                + "\"rtc.cloud_spatial_audio.hear_range\":12.5,\"rtc.cloud_spatial_audio.max_hear_count\":8,"
                + "\"rtc.cloud_spatial_audio.distance_unit\":0.5,\"rtc.cloud_spatial_audio.mute_local_stream\":true,"
                + "\"rtc.cloud_spatial_audio.mute_all_remote_audio_streams\":false,"
                + "\"rtc.cloud_spatial_audio.enable_audio3d\":true,\"rtc.cloud_spatial_audio.enable_team_audio3d\":false}",
                n.parameters.toString());
        // self[0] holds the position and self[1] the forward vector, as passed.
        assertArrayEquals(pos, n.self[0], 0);
        assertArrayEquals(fwd, n.self[1], 0);
        assertArrayEquals(voice.position, n.players.get(22)[0], 0);
        // The forward vector was never set on voice, so index 1 is null.
        assertNull(n.players.get(22)[1]);

        // Once the other engine exits, the teammate list empties and the handler has seen exactly
        // one join and one leave for 22.
        assertEquals(0, other.exitRoom());
        assertEquals(0, engine.getTeammates(mates));
        assertEquals(Arrays.asList(), mates);
        assertEquals(Arrays.asList("joined 22", "left 22"), events);
        assertEquals(0, engine.exitRoom());
    }

    @Test
    public void refusesWhatTheCodeChecks() {
        ICloudSpatialAudioEngine engine = ICloudSpatialAudioEngine.create();
        // A null config throws NullPointerException rather than returning a code.
        try {
            engine.initialize(null);
            fail("a null config is refused");
        } catch (NullPointerException expected) {
        }
        CloudSpatialAudioConfig noEngine = config(null);
        noEngine.mRtcEngine = null;
        // A missing RtcEngine or an empty app id gives -2.
        assertEquals(-2, engine.initialize(noEngine));
        CloudSpatialAudioConfig noAppId = config(null);
        noAppId.mAppId = "";
        assertEquals(-2, engine.initialize(noAppId));
        // Before initialize, room and teammate calls give -7. A null list is refused with -2
        // before that check.
        assertEquals(-7, engine.enterRoom("token", "arena", 11));
        assertEquals(-2, engine.getTeammates(null));
        assertEquals(-7, engine.getTeammates(new ArrayList<>()));

        assertEquals(0, engine.initialize(config(null)));
        float[] three = {0, 0, 0};
        // A forward vector of length 2 is refused with -2, as is the same in a player's position
        // info.
        assertEquals(-2, engine.updateSelfPosition(three, new float[2], three, three));
        RemoteVoicePositionInfo voice = new RemoteVoicePositionInfo();
        voice.position = three;
        voice.forward = new float[2];
        assertEquals(-2, engine.updatePlayerPositionInfo(5, voice));
        assertEquals(-2, engine.addEventHandler(null));
        // Once initialized but outside a room, getTeammates gives -1.
        assertEquals(-1, engine.getTeammates(new ArrayList<>()));
    }
}
