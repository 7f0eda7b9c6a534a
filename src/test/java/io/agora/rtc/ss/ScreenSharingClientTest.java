/*
 * Runs the screen-sharing client end to end under Robolectric on a 720x1280 screen. In the local
 * path the client captures into the test's engine, an RtcEngineImpl subclass that logs each pushed
 * audio frame and encoder configuration into lists the test polls through AndroidHost.await; in
 * the remote path the ServiceEngine shadow makes the sharing service's own engine log into
 * ServiceEngine.calls. Each path needs consent, given by AndroidHost.consent to the capture
 * assistant activity, before frames flow, and stopScreenCapture tears it down, after which the
 * test checks that capture has stopped.
 */
package io.agora.rtc.ss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.ScreenCaptureParameters;
import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.ss.aidl.IScreenSharing;
import io.agora.rtc.ss.impl.ScreenSharing;
import io.agora.rtc.ss.impl.ScreenSharingService;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.agora.AndroidHost;
import standin.agora.SystemProjection;

/**
 * Screen and playback sharing into the app's engine through the local service, and screen sharing
 * through the remote service into its own engine, on a 720x1280 screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenSharingClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists and a volatile field because callbacks and pushes may come from capture
     * threads while the test thread reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each entry is timestamp, sample rate, channels and the engine's return code for one pushed
     * audio frame.
     */
    private final List<long[]> pushed = new CopyOnWriteArrayList<>();
    private final List<String> encoder = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the first pushed PCM buffer, whose leading bytes are checked.
     */
    private volatile byte[] firstPcm;

    /**
     * The app's own engine, subclassed so each push and encoder change is logged while still
     * reaching the real implementation.
     */
    private final RtcEngineImpl engine = new RtcEngineImpl(app, "app-id", new IRtcEngineEventHandler() {
        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            events.add("first frame " + width + "x" + height);
        }
    }) {
        @Override
        public int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels, int bytesPerSample,
                int sourcePos) {
            if (firstPcm == null) {
                firstPcm = data;
            }
            // The frame is logged after super returns so the entry carries the result, which the
            // test expects to be 0.
            int result = super.pushExternalAudioFrame(data, timestamp, sampleRate, channels, bytesPerSample, sourcePos);
            pushed.add(new long[] {timestamp, sampleRate, channels, result});
            return result;
        }

        @Override
        public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
            // Logged as width x height @ frame rate before the configuration is applied.
            encoder.add(config.dimensions.width + "x" + config.dimensions.height + "@" + config.frameRate);
            return super.setVideoEncoderConfiguration(config);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Every test starts from the sharing module's manifest plus the host's texture encoder and
        // playback setup.
        AndroidHost.install("src/main/java/io/agora/rtc/ss/AndroidManifest.xml");
        AndroidHost.textureEncoder();
        AndroidHost.playback();
    }

    @Test
    public void sharesScreenAndPlaybackThroughTheLocalService() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on other threads would otherwise go unseen; they are collected here and must
        // be none at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ScreenCaptureParameters parameters = new ScreenCaptureParameters();
        parameters.captureAudio = true;
        // Audio capture at 48 kHz, the rate the pushes below must carry.
        parameters.audioCaptureParameters.sampleRate = 48000;
        ScreenSharingClient.startScreenCapture(app, engine, parameters, (event, error) -> events.add(event + "/" + error));
        SystemProjection projection = new SystemProjection();
        // Sharing proceeds once the assistant activity gets consent with this projection.
        AndroidHost.consent(ScreenSharing.LocalScreenCaptureAssistantActivity.class, projection);
        // Three pushes give the two timestamp gaps checked below.
        AndroidHost.await(() -> !events.isEmpty() && pushed.size() >= 3);
        assertEquals(Collections.singletonList("first frame 720x1280"), events);
        // Notification 55432 is posted while sharing and is gone after stop.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(55432));
        // The first encoder configuration is 1280x720 at 15, while the first local frame reports
        // 720x1280.
        assertEquals("1280x720@15", encoder.get(0));
        assertArrayEquals(new byte[] {0, 1, 2, 3}, Arrays.copyOf(firstPcm, 4));
        // 10 ms frames at 48 kHz, stereo, taken by the engine, each stamped with its own time
        assertArrayEquals(new long[] {10, 48000, 2, 0}, new long[] {pushed.get(1)[0] - pushed.get(0)[0],
                pushed.get(1)[1], pushed.get(1)[2], pushed.get(1)[3]});
        // The next frame is also 10 ms later.
        assertEquals(10, pushed.get(2)[0] - pushed.get(1)[0]);

        ScreenCaptureParameters.VideoCaptureParameters video = new ScreenCaptureParameters.VideoCaptureParameters();
        video.width = 640;
        video.height = 360;
        video.framerate = 30;
        // Updating video parameters reaches the engine as a new 640x360@30 encoder configuration.
        ScreenSharingClient.updateScreenCaptureParameters(true, true, video);
        assertEquals("640x360@30", encoder.get(encoder.size() - 1));
        ScreenSharingClient.getInstance().renewToken("token-2");

        ScreenSharingClient.stopScreenCapture();
        // Once the projection has stopped, a 50 ms pause must bring no further pushes.
        AndroidHost.await(() -> projection.stopped);
        int count = pushed.size();
        Thread.sleep(50);
        assertEquals(count, pushed.size());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(55432));
        // Running pending main-looper work and waiting again gives late stop-time tasks the chance
        // to throw before the crash list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        // Restores the default handler so later tests do not collect into this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    /** The engine the remote sharing service creates: the stand-in, telling the test what reaches it. */
    @Implements(value = RtcEngine.class, isInAndroidSdk = false)
    public static class ServiceEngine {
        /**
         * Static so the test can read what the service's engine logged; copy-on-write because the
         * engine's callbacks may run off the test thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
            // The engine is built with its own handler, which logs joining, the first local frame
            // and leaving.
            return new RtcEngineImpl(context, appId, new IRtcEngineEventHandler() {
                @Override
                public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                    calls.add("joined " + channel + " as " + uid);
                }

                @Override
                public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
                    calls.add("first frame " + width + "x" + height);
                }

                @Override
                public void onLeaveChannel(RtcStats stats) {
                    calls.add("left");
                }
            }) {
                @Override
                public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
                    // Logs the app id and token before joining, so the log shows the join after
                    // the first encoder configuration.
                    calls.add(appId + " joins with " + token);
                    return super.joinChannel(token, channelName, optionalInfo, optionalUid);
                }

                @Override
                public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
                    calls.add(config.dimensions.width + "x" + config.dimensions.height + "@" + config.frameRate);
                    return super.setVideoEncoderConfiguration(config);
                }

                @Override
                public int renewToken(String token) {
                    // Logged after the real call, so the 0 in the log is its actual return.
                    int result = super.renewToken(token);
                    calls.add("renewed " + token + ": " + result);
                    return result;
                }
            };
        }
    }

    @Test
    @Config(shadows = ServiceEngine.class)
    public void sharesScreenThroughTheRemoteServiceAndItsEngine() throws Exception {
        // Only the frame rate is set; the engine receives 640x360@30 both before and after
        // joining.
        VideoEncoderConfiguration config = new VideoEncoderConfiguration();
        config.frameRate = 30;
        // App id, token-1, channel room and uid 7 reappear in the join lines of the log.
        ScreenSharingClient.getInstance().startExternalScreenSharing(app, "app-id", "token-1", "room", 7, config);
        SystemProjection projection = new SystemProjection();
        AndroidHost.consent(ScreenSharing.LocalScreenCaptureAssistantActivity.class, projection);
        AndroidHost.await(() -> ServiceEngine.calls.contains("first frame 720x1280"));
        ScreenSharingClient.getInstance().renewToken("token-2");
        ScreenSharingClient.stopScreenCapture();
        // Waits for both the projection stopping and the engine leaving before checking the whole
        // log in order.
        AndroidHost.await(() -> projection.stopped && ServiceEngine.calls.contains("left"));
        assertEquals(Arrays.asList("640x360@30", "app-id joins with token-1", "joined room as 7", "640x360@30",
                "first frame 720x1280", "renewed token-2: 0", "left"), ServiceEngine.calls);
    }

    @Test
    public void stopBeforeStartDoesNothingAndRefusalIsReported() throws Exception {
        // Stopping with nothing started launches no activity.
        ScreenSharingClient.stopScreenCapture();
        assertNull(shadowOf(app).getNextStartedActivity());
        ScreenSharingClient.startScreenCapture(app, engine, new ScreenCaptureParameters(),
                (event, error) -> events.add(event + "/" + error));
        // A null projection refuses consent, reported to the callback as event 1 with error 16.
        AndroidHost.consent(ScreenSharing.LocalScreenCaptureAssistantActivity.class, null);
        AndroidHost.await(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("1/16"), events);
        // Stopping after the refusal leaves nothing encoded or pushed.
        ScreenSharingClient.stopScreenCapture();
        assertTrue(encoder.isEmpty() && pushed.isEmpty());
        // the remote service bound with neither capture parameters nor an app id
        IScreenSharing bare = IScreenSharing.Stub.asInterface(
                Robolectric.buildService(ScreenSharingService.class).create().get().onBind(new Intent()));
        assertThrows(IllegalArgumentException.class, bare::startShare);
    }
}
