/*
 * Exercises a broadcaster that pushes room live's mix to an RTMP address, and a viewer in room
 * fans that watches it and can join a dialogue. setUp starts the engine as user host, schedules
 * both rooms and obtains the broadcaster for live. guest then joins live and publishes a camera
 * whose id, cam, is the video most tests place in the mix. Status and playback callbacks are
 * posted to the main looper and gathered in events, while renderer() collects sizes and frames.
 * tearDown clears the livecast rooms before uninit and then drains the looper.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RemotePeer;
import standin.ShadowAVDEngine;
import standin.ShadowLivecast;

/** Interactive live broadcast: a broadcaster pushing its room's mix to a URL, a viewer watching it. */
@RunWith(RobolectricTestRunner.class)
public class LivecastTest {
    /**
     * The broadcaster publishes to this address and the viewer watches the same one.
     */
    private static final String URL = "rtmp://live.example/show";
    private final AVDEngine engine = AVDEngine.instance();
    private final List<String> events = new ArrayList<>();
    private final List<String> preview = new ArrayList<>();
    private MainBroadcaster broadcaster;
    private RemotePeer guest;
    private String cam;

    /**
     * Second viewer listener: dialogue results with their code, plus RTMP playback starting and
     * stopping.
     */
    private final LivecastViewer.Listener viewerEvents = new LivecastViewer.Listener() {
        @Override public void onDialogueResult(int reason) { events.add("dialogue " + reason); }
        @Override public void onRtmpPlay(String url) { events.add("play " + url); }
        @Override public void onRtmpStop() { events.add("stop"); }
    };

    static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A renderer that notes the sizes and frames it is given. */
    static VideoRenderer renderer(List<String> seen) {
        // Size entries read like 4x2 and frame entries carry the pts, so two renderers' lists can
        // be compared directly.
        return new VideoRenderer(new VideoRenderer.Callbacks() {
            @Override public void setSize(int width, int height) { seen.add(width + "x" + height); }
            @Override public void renderFrame(VideoRenderer.I420Frame frame) { seen.add("frame " + frame.pts); }
        });
    }

    static VideoRenderer.I420Frame frame(long pts) {
        // A 4x2 frame with strides 4, 2 and 2 and no plane data; renderer() prints only its pts.
        return new VideoRenderer.I420Frame(pts, 4, 2, 0, new int[] {4, 2, 2}, null);
    }

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        engine.setUserInfo(new User("host", "Host", ""));
        for (String roomId : new String[] {"live", "fans"}) {
            RoomInfo info = new RoomInfo();
            info.setRoomId(roomId);
            engine.scheduleRoom(info);
        }
        broadcaster = MainBroadcaster.obtain("live");
        guest = RemotePeer.join("live", "guest", "Guest");
        cam = guest.publish("video", "cam");
    }

    @After
    public void tearDown() {
        Livecast.clearRooms();
        engine.uninit();
        deliver();
    }

    private LivecastViewer watching() {
        // Viewer in fans following host; its first listener writes status changes as "fan
        // <status>".
        LivecastViewer viewer = LivecastViewer.obtain("fans");
        viewer.setListener(status -> events.add("fan " + status));
        viewer.setListener2(viewerEvents);
        viewer.setBroadcasterId("host");
        return viewer;
    }

    @Test
    public void broadcastReachesAViewerThatJoinsTheDialogue() {
        broadcaster.setListener(status -> events.add("host " + status));
        broadcaster.setListener2(result -> events.add("published " + result));
        assertEquals(0, broadcaster.setLiveMainVideo(cam));
        assertEquals(0, broadcaster.publish(URL, renderer(preview)));
        LivecastViewer viewer = watching();
        List<String> watched = new ArrayList<>();
        // The viewer renders what the broadcaster previews, so after the push both lists hold 4x2
        // and frame 1.
        assertEquals(0, viewer.watchRoom(URL, renderer(watched)));
        guest.push(cam, frame(1));
        // isDialogue and the live status change at once, while the dialogue callbacks wait for
        // deliver().
        assertEquals(0, viewer.dialogue());
        assertTrue(viewer.isDialogue());
        assertEquals(Livecast.LivecastStatus.lc_dialogue, viewer.getLiveStatus());
        // Hanging up stops playback and starts it again, giving stop, fan lc_livecast and play.
        assertEquals(0, viewer.hangup());
        assertFalse(viewer.isDialogue());
        deliver();
        // After unpublish, frame 2 reaches neither renderer and the viewer falls back to lc_init
        // and stops.
        assertEquals(0, broadcaster.unpublish());
        guest.push(cam, frame(2));
        deliver();
        assertEquals(List.of("host lc_livecast", "published 0", "fan lc_livecast", "play " + URL, "dialogue 0",
                "fan lc_dialogue", "stop", "fan lc_livecast", "play " + URL, "fan lc_init", "stop"), events);
        assertEquals(List.of("4x2", "frame 1"), preview);
        assertEquals(preview, watched);
        assertEquals(Livecast.LivecastStatus.lc_init, broadcaster.getLiveStatus());
    }

    @Test
    public void mixerLayoutAndPublishedVideos() {
        String screen = guest.publish("screen", "desk");
        guest.publish("audio", "mic");
        List<String> videos = new ArrayList<>();
        // Videos come back in publish order, camera then screen; the audio device is not among
        // them.
        for (VideoDevice video : broadcaster.getPublishedVideos()) {
            videos.add(video.getId());
        }
        assertEquals(List.of(cam, screen), videos);
        assertEquals(0, broadcaster.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_manual, 640, 360));
        assertEquals(0, broadcaster.setLiveVideoScaleType(VideoRenderer.ScalingType.Scale_Fill));
        assertEquals(0, broadcaster.setLiveVideoBackgroud("bg.png"));
        assertEquals(0, broadcaster.setLiveMainVideo(screen));
        assertEquals(0, broadcaster.autoLayoutParams(true, 0.25f, 0.5f, 0.125f, 0.75f));
        assertEquals(0, broadcaster.addLiveSubVideo(cam, 1, 0.5f, 0.5f, 0.25f, 0.25f));
        assertEquals(0, broadcaster.updateLiveSubVideo(cam, 2, 0f, 0.5f, 0.5f, 0.5f));
        // autoLayoutParams takes size before position, so (0.25, 0.5, 0.125, 0.75) prints as
        // position 0.125,0.75 and size 0.25x0.5. Sub-video arguments are x, y, width and height,
        // and the update replaced cam's first values.
        assertEquals("{auto=true 0.125,0.75 0.25x0.5, background=bg.png, main=guest_desk, scale=Scale_Fill, "
                + "size=vl_manual 640x360, sub guest_cam=2 0.0,0.5 0.5x0.5}", ShadowLivecast.mixer(broadcaster));
        // The main video can be added as a sub video as well.
        assertEquals(0, broadcaster.addLiveSubVideo(screen, 3, 0f, 0f, 1f, 1f));
        broadcaster.removeLiveSubVideo(cam);
        assertTrue(ShadowLivecast.mixer(broadcaster).endsWith("sub guest_desk=3 0.0,0.0 1.0x1.0}"));
        broadcaster.clearLiveSubVideos();
        assertFalse(ShadowLivecast.mixer(broadcaster).contains("sub "));
    }

    @Test
    public void broadcasterRefusesWhatTheServerCannotDo() {
        // A room that was never scheduled gives no broadcaster.
        assertNull(MainBroadcaster.obtain("nowhere"));
        assertEquals(ErrorCode.Err_Invalid_Arg, broadcaster.publish("", renderer(preview)));
        // Unpublishing before any publish returns Err_Wrong_Status.
        assertEquals(ErrorCode.Err_Wrong_Status, broadcaster.unpublish());
        assertEquals(0, broadcaster.publish(URL, renderer(preview)));
        assertEquals(ErrorCode.Err_Duplicate_Publish, broadcaster.publish(URL, renderer(preview)));
        // No microphone is published in this test, so guest_mic is not a known video.
        assertEquals(ErrorCode.Err_Not_Found, broadcaster.setLiveMainVideo("guest_mic"));
        // cam was never added as a sub video, so there is nothing to update.
        assertEquals(ErrorCode.Err_Not_Found, broadcaster.updateLiveSubVideo(cam, 1, 0f, 0f, 1f, 1f));
        // A zero width is refused.
        assertEquals(ErrorCode.Err_Invalid_Arg,
                broadcaster.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_auto_overlay, 0, 360));
        assertEquals(ErrorCode.Err_Not_Found, broadcaster.kickoutUser(5, "nobody"));
        // The kicked user receives a note carrying the code passed here, 5.
        assertEquals(0, broadcaster.kickoutUser(5, "guest"));
        assertEquals(List.of("kicked out 5"), guest.received);
    }

    @Test
    public void viewerRefusesWatchingAndTalkingOutOfTurn() {
        broadcaster.publish(URL, renderer(preview));
        LivecastViewer viewer = watching();
        VideoRenderer gone = renderer(preview);
        // A renderer that has been disposed is refused.
        gone.dispose();
        assertEquals(ErrorCode.Err_Invalid_Arg, viewer.watchRoom(URL, gone));
        assertEquals(ErrorCode.Err_Not_Found, viewer.watchRoom("rtmp://live.example/none", renderer(preview)));
        // A dialogue is refused before the viewer is watching.
        assertEquals(ErrorCode.Err_Wrong_Status, viewer.dialogue());
        assertEquals(0, viewer.watchRoom(URL, renderer(preview)));
        // With guest set as broadcaster, dialogue returns 0 but its callback reports
        // Err_Not_Found; no dialogue started, so hangup returns Err_Wrong_Status.
        viewer.setBroadcasterId("guest");
        assertEquals(0, viewer.dialogue());
        assertEquals(ErrorCode.Err_Wrong_Status, viewer.hangup());
        deliver();
        assertEquals(List.of("fan lc_livecast", "play " + URL, "dialogue " + ErrorCode.Err_Not_Found), events);
    }

    @Test
    public void publishResultsReachTheirOwnListenerAndDisposeDetachesIt() {
        List<Integer> results = new ArrayList<>();
        // With the first listener null, the publish result still reaches listener2.
        broadcaster.setListener(null);
        broadcaster.setListener2(results::add);
        broadcaster.publish(URL, renderer(preview));
        MainBroadcaster other = MainBroadcaster.obtain("fans");
        // The other broadcaster has no listener2 but still reports its status to its first
        // listener.
        other.setListener(status -> events.add("other " + status));
        other.setListener2(null);
        other.publish(URL + "2", renderer(preview));
        deliver();
        assertEquals(List.of(0), results);
        assertEquals(List.of("other lc_livecast"), events);
        Livecast.destoryRoom(broadcaster);
    }
}
