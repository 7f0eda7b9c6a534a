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
import standin.ShadowAVDEngine;

/** The RTSP pull client: a source's frames into a renderer, between start and stop. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private static final String URL = "rtsp://camera.example/main";
    private final AVDEngine engine = AVDEngine.instance();
    private RtspClient client;

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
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
        LiveServer.playRtsp(URL, LivecastTest.frame(1));
        assertEquals(0, client.stop());
        LiveServer.playRtsp(URL, LivecastTest.frame(2));
        assertEquals(0, client.start(URL, "admin", "secret"));
        LiveServer.playRtsp(URL, LivecastTest.frame(3));
        RtspClient.destoryClient(client);
        LiveServer.playRtsp(URL, LivecastTest.frame(4));
        assertEquals(List.of("4x2", "frame 1", "4x2", "frame 3"), seen);
    }

    @Test
    public void refusesNoRendererUnknownSourcesWrongCredentialsAndWrongOrder() {
        assertEquals(-1, client.setRender(null));
        assertEquals(ErrorCode.Err_Not_Found, client.start("rtsp://camera.example/none", "admin", "secret"));
        assertEquals(ErrorCode.Err_Unauthorized, client.start(URL, "admin", "guess"));
        assertEquals(ErrorCode.Err_Wrong_Status, client.stop());
        assertEquals(0, client.start(URL, "admin", "secret"));
        assertEquals(ErrorCode.Err_Wrong_Status, client.start(URL, "admin", "secret"));
    }
}
