/*
 * Drives RTCConferenceManager.captureFrame on a prepared camera manager and records each callback
 * answer, in order, as a string. A request made before video capture starts is answered at once
 * with a failure. Each request after the start is answered only once preview frames have run, so
 * the loop waits for the list to grow by one each round.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.qiniu.pili.droid.streaming.CameraStreamingSetting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Capturing one preview frame as a Bitmap, with Android's own graphics: their YuvImage cannot make
 * a JPEG here, so each capture ends in the conversion failure.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * Callbacks append here while ConferenceTest.await polls its size in a loop, which is why the
     * list is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final RTCFrameCapturedCallback captured = new RTCFrameCapturedCallback() {
        @Override public void onFrameCaptureSuccess(Bitmap bitmap) { events.add("bitmap " + bitmap); }
        @Override public void onFrameCaptureFailed(int code) { events.add("failed " + code); }
    };

    @Test
    public void captureFrameWaitsForReadyAndReportsEachCapture() {
        ConferenceTest.device();
        Context context = RuntimeEnvironment.getApplication();
        RTCConferenceManager manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        manager.prepare(new CameraStreamingSetting(), null);
        // This request comes before startVideoCapture, and it accounts for the leading "failed 1"
        // in the expected list.
        manager.captureFrame(captured);
        manager.startVideoCapture();
        shadowOf(Looper.getMainLooper()).idle();
        for (int capture = 1; capture <= 2; capture++) {
            manager.captureFrame(captured);
            // 40 ms of looper time lets a preview frame reach the pending request. expected is
            // capture + 1 because the early failure is already in the list, so round 2 waits for 3
            // events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            int expected = capture + 1;
            ConferenceTest.await(() -> events.size() == expected);
        }
        assertEquals(List.of("failed 1", "failed 1018", "failed 1018"), events);
        manager.destroy();
    }
}
