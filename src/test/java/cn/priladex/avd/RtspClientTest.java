/*
 * Checks the RTSP client against a source that LiveServer serves at URL behind admin and secret.
 * Frames are pushed with playRtsp and playRtspAudio and must reach the renderer or room only while
 * the client is started. Each test gets a new client from create after the engine is reset and
 * initialised, and tearDown destroys the client before uninit.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LiveServer;
import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** The RTSP pull client: a source's frames into a renderer or a room, between start and stop. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private static final String URL = "rtsp://camera.example/main";
    private final AVDEngine engine = AVDEngine.instance();
    private RtspClient client;

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        // Only this URL with these credentials is served. The refusal test relies on this for
        // Err_Not_Found and Err_Unauthorized.
        LiveServer.serveRtsp(URL, "admin", "secret");
        client = RtspClient.create();
    }

    @After
    public void tearDown() {
        RtspClient.destoryClient(client);
        engine.uninit();
    }

    @Test
    public void playsASourceIntoTheRendererUntilStoppedOrDestroyed() {
        List<String> seen = new ArrayList<>();
        assertEquals(0, client.setRender(LivecastTest.renderer(seen)));
        assertEquals(0, client.start(URL, "admin", "secret"));
        LiveServer.playRtsp(URL, LivecastTest.frame(1), null);
        assertEquals(0, client.stop());
        LiveServer.playRtsp(URL, LivecastTest.frame(2), null);
        assertEquals(0, client.start(URL, "admin", "secret"));
        LiveServer.playRtsp(URL, LivecastTest.frame(3), null);
        RtspClient.destoryClient(client);
        LiveServer.playRtsp(URL, LivecastTest.frame(4), null);
        // Each start reports the size 4x2 before its first frame. Frame 2, played while stopped,
        // and frame 4, played after destroy, must not be seen.
        assertEquals(List.of("4x2", "frame 1", "4x2", "frame 3"), seen);
    }

    @Test
    public void pullsASourceIntoARoomInTheFormsSelected() {
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-1");
        engine.scheduleRoom(info);
        Room room = Room.obtain("r-1");
        room.join(new User("u1", "Me", ""), "token", null);
        RemotePeer peer = RemotePeer.join("r-1", "u2", "Peer");
        // The I420 capturer is published as camera ipcam, so its stream reaches peer as u1_ipcam;
        // the opened microphone reaches it as u1_mic.
        FakeVideoCapturer video = FakeVideoCapturer.Create(null, FakeVideoCapturer.FourccType.ft_I420, false);
        assertEquals(0, MVideo.getVideo(room).publishLocalCamera(new MVideo.Camera("ipcam", "IP camera"), video));
        peer.subscribeVideo("u1_ipcam");
        assertEquals(0, FakeAudioCapturer.instance().enable(true));
        assertEquals(0, MAudio.getAudio(room).openMicrophone());
        // Pointing the client at the capturers sends pulled media into the room instead of a
        // renderer.
        assertEquals(0, client.setVideoCapture(video));
        assertEquals(0, client.setAudioCapture(FakeAudioCapturer.instance()));
        // With the YUV and PCM callbacks on, the raw 4x2 frame and the 320 PCM bytes are
        // forwarded. After switching to the encoded callbacks, the 5 byte video payload and the 3
        // byte audio payload go instead, so each play delivers one form only.
        assertEquals(0, client.enableVideoCallbackYUV(true));
        assertEquals(0, client.enableAudioCallbackPCM(true));
        assertEquals(0, client.start(URL, "admin", "secret"));
        LiveServer.playRtsp(URL, LivecastTest.frame(1), new byte[] {0, 0, 0, 1, 0x65});
        LiveServer.playRtspAudio(URL, new byte[320], new byte[] {1, 2, 3});
        assertEquals(0, client.enableVideoCallbackYUV(false));
        assertEquals(0, client.enableVideoCallbackEncoded(true));
        assertEquals(0, client.enableAudioCallbackPCM(false));
        assertEquals(0, client.enableAudioCallbackEncoded(true));
        LiveServer.playRtsp(URL, LivecastTest.frame(2), new byte[] {0, 0, 0, 1, 0x65});
        LiveServer.playRtspAudio(URL, new byte[320], new byte[] {1, 2, 3});
        assertEquals(0, FakeAudioCapturer.instance().enable(false));
        assertEquals(List.of("publish u1_ipcam", "publish u1_mic", "frame u1_ipcam 4x2", "pcm u1_mic 320 bytes",
                "data u1_ipcam 5 bytes", "aac u1_mic 3 bytes"), peer.received);
    }

    @Test
    public void refusesNoRendererUnknownSourcesWrongCredentialsAndWrongOrder() {
        // A null renderer gives -1. The failed starts leave the client stopped, so stop still
        // reports Err_Wrong_Status, and a second start while running does the same.
        assertEquals(-1, client.setRender(null));
        assertEquals(ErrorCode.Err_Not_Found, client.start("rtsp://camera.example/none", "admin", "secret"));
        assertEquals(ErrorCode.Err_Unauthorized, client.start(URL, "admin", "guess"));
        assertEquals(ErrorCode.Err_Wrong_Status, client.stop());
        assertEquals(0, client.start(URL, "admin", "secret"));
        assertEquals(ErrorCode.Err_Wrong_Status, client.start(URL, "admin", "secret"));
    }
}
