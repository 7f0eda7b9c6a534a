/*
 * Runs MediaProjectionSource on a 360x640dp xhdpi screen, which is 720x1280 pixels. Each test
 * gives the source a numeric handle and reads what capture reported from the matching
 * ShadowMediaProjectionSource.Native record: size, frame count, PCM bytes, errors. AndroidHost
 * answers the consent activity with a SystemProjection, or with null to refuse. Capture results
 * arrive asynchronously, so tests wait on them with AndroidHost.await.
 */
package io.agora.rtc2.extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.media.projection.MediaProjectionManager;

import io.agora.base.internal.ContextUtils;
import io.agora.rtc2.extensions.MediaProjectionSource.AudioCaptureParameters;
import io.agora.rtc2.extensions.MediaProjectionSource.ScreenCaptureParameters;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.agora.AndroidHost;
import standin.agora.ShadowMediaProjectionSource;
import standin.agora.SystemProjection;

/** Screen and playback capture driven as native code drives it, on a 720x1280 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaProjectionSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ContextUtils.initialize(app);
        AndroidHost.install("src/main/java/io/agora/rtc2/extensions/AndroidManifest.xml");
        AndroidHost.playback();
    }

    /**
     * Formats the last size reported on the native side as "WxH", for comparisons inside await.
     */
    private static String size(ShadowMediaProjectionSource.Native n) {
        return n.width + "x" + n.height;
    }

    @Test
    public void nativeSourceCapturesScreenAndPlaybackAndFollowsRotation() throws Exception {
        // Each test uses its own handle, so the native records of different tests never mix.
        MediaProjectionSource source = new MediaProjectionSource(41);
        ShadowMediaProjectionSource.Native n = ShadowMediaProjectionSource.source(41);
        assertTrue(source.startVideoCapture(new ScreenCaptureParameters(640, 360, 15, false, false, false)));
        assertTrue(source.startAudioCapture(new AudioCaptureParameters(2, 48000)));
        SystemProjection projection = new SystemProjection();
        AndroidHost.consent(MediaProjectionMgr.LocalScreenCaptureAssistantActivity.class, projection);
        // Waits until both the video frames and the playback PCM have reached the native side.
        AndroidHost.await(() -> n.frames >= 2 && n.pcm.size() >= 3840);
        assertTrue(n.started);
        // Capture posts a notification with id 12345678.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(12345678));
        // the screen's shape: 640x360 turned upright, same area
        assertEquals("360x640", size(n));
        // The first bytes delivered match the playback data started in setUp, so the audio passes
        // through unchanged.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, Arrays.copyOf(n.pcm.toByteArray(), 4));

        source.changeScreenCaptureFrameRate(30);
        source.changeScreenCaptureFormat(1280, 720);
        // The requested 1280x720 is turned upright to 720x1280. Switching to landscape and
        // dispatching onConfigurationChanged then flips it to 1280x720.
        AndroidHost.await(() -> size(n).equals("720x1280"));
        RuntimeEnvironment.setQualifiers("+land");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        AndroidHost.await(() -> size(n).equals("1280x720"));

        source.stopVideoCapture();
        // The projection stays alive while audio capture still uses it, and stops only when both
        // captures have stopped.
        assertFalse(projection.stopped);
        source.stopAudioCapture();
        assertTrue(projection.stopped);
    }

    @Test
    public void externalProjectionResizesByOneSideAndStaysWithItsOwner() throws Exception {
        SystemProjection projection = new SystemProjection();
        MediaProjectionSource source = new MediaProjectionSource(42);
        ShadowMediaProjectionSource.Native n = ShadowMediaProjectionSource.source(42);
        MediaProjectionManager manager = app.getSystemService(MediaProjectionManager.class);
        // A null projection is refused with -1.
        assertEquals(-1, source.setExternalMediaProjection(null));
        assertEquals(0, source.setExternalMediaProjection(manager.getMediaProjection(Activity.RESULT_OK, projection.consent())));
        assertTrue(source.startVideoCapture(new ScreenCaptureParameters(720, 1280, 15, true, false, false)));
        AndroidHost.await(() -> size(n).equals("720x1280"));
        // With an external projection, no consent activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // 720x1270 is 720x1276 in the screen's shape: only the height changes
        source.changeScreenCaptureFormat(720, 1270);
        AndroidHost.await(() -> size(n).equals("720x1276"));

        source.stopVideoCapture();
        // The external projection belongs to the caller. Stopping video leaves it running, and
        // only releaseExternalMediaProjection stops it.
        assertFalse(projection.stopped);
        source.releaseExternalMediaProjection();
        assertTrue(projection.stopped);
    }

    @Test
    public void stopBeforeStartDoesNothingAndRefusalIsReported() throws Exception {
        MediaProjectionSource source = new MediaProjectionSource(43);
        ShadowMediaProjectionSource.Native n = ShadowMediaProjectionSource.source(43);
        // Stopping before any start launches nothing.
        source.stopVideoCapture();
        source.stopAudioCapture();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Null parameters are refused with false.
        assertFalse(source.startVideoCapture(null));

        assertTrue(source.startVideoCapture(new ScreenCaptureParameters(640, 360, 15, false, false, false)));
        // A null consent result counts as the user refusing. Exactly one ERROR_USER_DENY is
        // reported, and no frame is delivered.
        AndroidHost.consent(MediaProjectionMgr.LocalScreenCaptureAssistantActivity.class, null);
        AndroidHost.await(() -> !n.errors.isEmpty());
        assertEquals(Collections.singletonList(MediaProjectionSource.MediaProjectionSourceError.ERROR_USER_DENY), n.errors);
        assertEquals(0, n.frames);
        source.stopVideoCapture();
    }
}
