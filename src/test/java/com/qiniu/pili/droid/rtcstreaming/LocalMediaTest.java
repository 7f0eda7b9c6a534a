/*
 * Tests RTCConferenceManager's local capture side with no conference. setUp builds a device,
 * initializes the library and creates a camera manager whose state, preview and audio callbacks
 * all append strings to one events list. run advances the main looper and returns what was
 * appended. The tests check constructor and prepare argument rules, capture start and stop, camera
 * controls with a preview-size hook and surface callbacks, option ranges, view swapping and
 * per-frame debug logs. tearDown destroys the manager and deinitializes the library after each
 * test.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Local media jobs before any conference: managers, prepare, capture, camera, views, logging. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private RTCConferenceManager manager;

    @Before
    public void setUp() {
        ConferenceTest.device();
        RTCConferenceManager.init(context);
        manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        manager.setConferenceStateListener((state, extra) -> events.add(state + " " + extra));
        // The lambda records the frame, and "|| true" makes it always return true.
        manager.setStreamingPreviewCallback((data, w, h, rotation, fmt, ts) -> events.add("frame " + w + "x" + h + " " + rotation) || true);
        manager.setAudioSourceCallback((buffer, size, ts, eof) -> events.add("pcm " + size));
    }

    @After
    public void tearDown() {
        manager.destroy();
        RTCConferenceManager.deinit();
    }

    private List<String> run(int millis) {
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return new ArrayList<>(events);
    }

    @Test
    public void managersTakeOnlyTheirCodecsAndAView() {
        // A manager without a view accepts only an audio codec type, and the four-argument form
        // with null values refuses a video codec; both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RTCConferenceManager(context, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC));
        assertThrows(IllegalArgumentException.class, () -> new RTCConferenceManager(context, null, null, AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC));
        RTCConferenceManager audio = new RTCConferenceManager(context, AVCodecType.HW_AUDIO_CODEC);
        // The audio manager rejects a camera setting but prepares with a null microphone setting.
        assertThrows(IllegalArgumentException.class, () -> audio.prepare(new CameraStreamingSetting(), null));
        assertTrue(audio.prepare(null));
        audio.destroy();
    }

    @Test
    public void prepareNeedsACameraSettingAndCapturesFramesOnly() {
        // A camera manager must be given a camera setting.
        assertThrows(IllegalArgumentException.class, () -> manager.prepare(null));
        CameraStreamingSetting camera = new CameraStreamingSetting().setFrontCameraMirror(true);
        assertTrue(manager.prepare(camera, new MicrophoneStreamingSetting()));
        // prepare switches off front-camera mirroring in the setting object the caller passed in.
        assertFalse(camera.isFrontCameraMirror());
    }

    @Test
    public void startAndStopCapture() {
        manager.prepare(new CameraStreamingSetting(), null);
        manager.startVideoCapture();
        manager.startAudioCapture();
        assertTrue(manager.isVideoCaptureStarted() && manager.isAudioCaptureStarted());
        List<String> got = run(50);
        // In 50 ms the events are READY once, a 2048-byte buffer, one 640x480 frame turned 90 for
        // the back camera, and a second buffer.
        assertEquals(List.of("READY 0", "pcm 2048", "frame 640x480 90", "pcm 2048"), got);
        manager.stopVideoCapture();
        manager.stopAudioCapture();
        assertFalse(manager.isVideoCaptureStarted() || manager.isAudioCaptureStarted());
        // After both captures stop, 100 ms produces nothing.
        assertEquals(List.of(), run(100));
    }

    @Test
    public void cameraControlsPreviewSizeAndTextureHook() {
        Camera back = Camera.open(0);
        // The parameters are set on camera 0 and the camera is released before prepare, so the
        // manager's own open sees zoom up to 10 and a torch flash mode.
        back.getParameters().set("zoom-supported", "true");
        back.getParameters().set("max-zoom", 10);
        back.getParameters().set("flash-mode-values", "off,torch");
        back.release();
        // The listener picks the first offered size, which yields 320x240 instead of the 640x480
        // seen in other tests.
        manager.setCameraParamSelectListener(sizes -> sizes.get(0));
        List<String> surface = new ArrayList<>();
        manager.setSurfaceTextureCallback(new SurfaceTextureCallback() {
            @Override public void onSurfaceCreated() { surface.add("created"); }
            @Override public void onSurfaceChanged(int w, int h) { surface.add(w + "x" + h); }
            @Override public void onSurfaceDestroyed() { surface.add("destroyed"); }
            @Override public int onDrawFrame(int texId, int w, int h, float[] m) { surface.add("draw"); return texId; }
        });
        manager.prepare(new CameraStreamingSetting(), null);
        manager.startVideoCapture();
        assertEquals(List.of("READY 0", "frame 320x240 90"), run(40));
        assertTrue(manager.isZoomSupported());
        // 25 is past the maximum of 10, and getZoom reads back 10.
        manager.setZoomValue(25);
        assertEquals(10, manager.getMaxZoom());
        assertEquals(10, manager.getZoom());
        assertTrue(manager.turnLightOn() && manager.turnLightOff());
        FrameLayout root = new FrameLayout(context);
        FrameLayout indicator = new FrameLayout(context);
        root.addView(indicator);
        manager.setFocusAreaIndicator(root, indicator);
        // The tap at (120, 80) moves the indicator so its x becomes 120.
        manager.doSingleTapUp(120, 80);
        assertEquals(120f, indicator.getX(), 0);
        manager.setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY);
        manager.updateFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(0.8f, 0.5f, 0.3f));
        assertTrue(manager.setPreviewMirror(true) && manager.setEncodingMirror(true));

        // device() adds only a back and a front camera, so the third facing is refused.
        assertFalse(manager.switchCamera(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_3RD));
        assertTrue(manager.switchCamera(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT));
        // After the switch to the front camera, whose parameters were never given a torch mode,
        // turnLightOn returns false.
        assertFalse(manager.turnLightOn());
        shadowOf(context.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        manager.notifyActivityOrientationChanged();
        // The first frame after the rotation change reports rotation 0 on the front camera.
        assertEquals(List.of("frame 320x240 0"), run(40));
        // Switching cameras destroys and recreates the surface, so created, size and draw appear
        // twice with one destroyed between them.
        assertEquals(List.of("created", "320x240", "draw", "destroyed", "created", "320x240", "draw"), surface);
    }

    @Test
    public void conferenceOptionsRefuseAnUnknownSizeLevel() {
        RTCConferenceOptions options = new RTCConferenceOptions();
        // The levels -2, 5, 10 and 13 are refused; VIDEO_ENCODING_SIZE_640_352 is accepted and
        // gives height 352.
        for (int level : new int[] {-2, 5, 10, 13}) {
            assertThrows(IllegalArgumentException.class, () -> options.setVideoEncodingSizeLevel(level));
        }
        manager.setConferenceOptions(options.setVideoEncodingSizeLevel(RTCConferenceOptions.VIDEO_ENCODING_SIZE_640_352));
        assertEquals(352, options.getVideoEncodingHeight());
    }

    @Test
    public void switchRenderViewSwapsParentsAndSizes() {
        FrameLayout big = new FrameLayout(context);
        FrameLayout small = new FrameLayout(context);
        GLSurfaceView local = new GLSurfaceView(context);
        GLSurfaceView remote = new GLSurfaceView(context);
        big.addView(local, new ViewGroup.LayoutParams(640, 480));
        small.addView(remote, new ViewGroup.LayoutParams(160, 120));
        // The two views trade parents and layout params, so each takes the other's size.
        manager.switchRenderView(local, remote);
        assertSame(small, local.getParent());
        assertSame(big, remote.getParent());
        assertEquals(160, local.getLayoutParams().width);
        assertEquals(640, remote.getLayoutParams().width);
    }

    private static long verbose(String tag) {
        // Counts only the VERBOSE entries logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.type == android.util.Log.VERBOSE).count();
    }

    @Test
    public void debugLoggingLogsEachFrameWhileOn() {
        manager.prepare(new CameraStreamingSetting(), null);
        manager.startVideoCapture();
        manager.setDebugLoggingEnabled(true);
        run(40);
        // With logging on, 40 ms gives one verbose line per tag, one per captured frame.
        assertEquals(1, verbose("RTCConferenceManager"));
        assertEquals(1, verbose("MediaStreamingManager"));
        manager.setDebugLoggingEnabled(false);
        // The log is cleared so the next count sees only lines written after logging was switched
        // off.
        ShadowLog.clear();
        run(40);
        assertEquals(0, verbose("RTCConferenceManager") + verbose("MediaStreamingManager"));
    }
}
