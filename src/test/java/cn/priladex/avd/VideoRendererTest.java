/*
 * Tests how VideoRenderer shows a remote camera. setUp joins room r-1 through MVideoTest, has peer
 * u2 publish a camera, and subscribes to it; each test then attaches a renderer and pushes frames
 * from peer. A view-backed renderer is judged by whether its GLSurfaceView was invalidated. A
 * callback renderer is judged by the image files captureImage writes into the temporary folder.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RemotePeer;

/** Video display: renderers on a GLSurfaceView or callbacks, first frame, mirror, scaling, screenshots. */
@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {
    /**
     * JUnit deletes this folder after each test, so screenshot files do not carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MVideo video;
    private RemotePeer peer;
    private String cam;

    @Before
    public void setUp() {
        video = MVideoTest.joined();
        peer = RemotePeer.join("r-1", "u2", "Peer");
        cam = peer.publish("video", "cam");
        video.subscribe(cam);
    }

    @After
    public void tearDown() {
        AVDEngine.instance().uninit();
        MVideoTest.deliver();
    }

    /** Whether the view was asked to redraw since the last look. */
    private static boolean redrawn(GLSurfaceView view) {
        // Idle the main looper first so redraw requests posted there reach the view. Then clear
        // the flag so the next call sees only new requests.
        shadowOf(Looper.getMainLooper()).idle();
        boolean redrawn = shadowOf(view).wasInvalidated();
        shadowOf(view).clearWasInvalidated();
        return redrawn;
    }

    @Test
    public void glViewRendererDrawsFramesWithItsSettings() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        VideoRenderer render = new VideoRenderer(view);
        assertSame(view, render.getView());
        // New renderers start with Scale_Aspect_Full.
        assertEquals(VideoRenderer.ScalingType.Scale_Aspect_Full, render.getScalingType());
        render.setScalingType(VideoRenderer.ScalingType.Scale_Fill);
        assertEquals(VideoRenderer.ScalingType.Scale_Fill, render.getScalingType());
        List<VideoRenderer> first = new ArrayList<>();
        render.setFirstFrameCallback(first::add);
        assertEquals(0, video.attachRender(cam, render));
        peer.push(cam, MVideoTest.frame(4, 2, 50, 128, 128));
        assertTrue(redrawn(view));
        // stop suppresses redraws for pushed frames until resume. fillBlack redraws even without a
        // new frame.
        render.stop();
        peer.push(cam, MVideoTest.frame(4, 2, 50, 128, 128));
        assertFalse(redrawn(view));
        render.resume();
        peer.push(cam, MVideoTest.frame(4, 2, 50, 128, 128));
        assertTrue(redrawn(view));
        render.fillBlack();
        assertTrue(redrawn(view));
        // The first-frame callback fired once, for the first frame only, although three frames
        // were pushed.
        assertEquals(List.of(render), first);
        // Attaching to u1_camera0 is expected to turn mirroring on, and u1_camera1 to turn it off,
        // so the same renderer changes mirror with its source.
        assertEquals(0, video.attachRender("u1_camera0", render));
        assertTrue(render.getMirror());
        assertEquals(0, video.attachRender("u1_camera1", render));
        assertFalse(render.getMirror());
        render.dispose();
    }

    @Test
    public void captureImageWritesTheLastFrameInTheTypeAsked() throws Exception {
        VideoRenderer render = new VideoRenderer(new VideoRenderer.Callbacks() {
            @Override public void setSize(int width, int height) { }
            @Override public void renderFrame(VideoRenderer.I420Frame frame) { }
        });
        String path = new File(tmp.getRoot(), "shot").getPath();
        // Capture must be enabled first, or the call gives Err_Wrong_Status. Once enabled but with
        // no frame yet, it gives Err_Waiting_Data.
        assertEquals(ErrorCode.Err_Wrong_Status, render.captureImage(path, 2));
        assertEquals(0, render.enableCapture(true));
        assertEquals(ErrorCode.Err_Waiting_Data, render.captureImage(path, 2));
        video.attachRender(cam, render);
        peer.push(cam, MVideoTest.frame(4, 2, 200, 128, 128));
        peer.push(cam, MVideoTest.frame(4, 2, 76, 85, 255));
        // Each capture type from 0 to 2 writes a file whose first byte must equal the matching
        // entry here.
        byte[] magic = {(byte) 0xff, 'B', (byte) 0x89};
        for (int type = 0; type < 3; type++) {
            assertEquals(0, render.captureImage(path, type));
            assertEquals(magic[type], Files.readAllBytes(new File(path).toPath())[0]);
            // Type 0 is checked by its width matching the 4 pixel frame; the other types are
            // checked by the pixel at (3,1). That pixel's expected value is taken to come from the
            // second frame pushed, so the capture uses the latest frame.
            assertEquals(type == 0 ? 4 : 0xfffe0000, type == 0 ? ImageIO.read(new File(path)).getWidth()
                    : ImageIO.read(new File(path)).getRGB(3, 1));
        }
        // Types outside 0 to 2 are refused. After dispose, even type 0 is refused with
        // Err_Invalid_Arg.
        assertEquals(ErrorCode.Err_Invalid_Arg, render.captureImage(path, 3));
        render.dispose();
        assertEquals(ErrorCode.Err_Invalid_Arg, render.captureImage(path, 0));
    }
}
