/*
 * Runs RTCConferenceManager conferences under Robolectric. An AuthServer accepts one room, user
 * and token, ShadowAVDEngine takes the engine calls, and RemotePeer objects join the same room to
 * record what Alice sends and to publish their own streams. setUp gives every test a fresh device,
 * and most tests reach a started conference through joined. The tests then advance time with run
 * or await and compare the ordered strings that listeners append to the shared events list; start
 * and run clear that list before they collect. tearDown destroys the manager, deinitializes the
 * library and closes the auth host before the next test.
 */
package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.VideoRenderer;

import com.qiniu.pili.droid.streaming.CameraStreamingSetting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AuthServer;
import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** Conference jobs: starting and stopping a conference against the auth host, its media and events. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every listener appends here. It is synchronized because await reads it in a loop while the
     * engine answers from other threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AuthServer auth;
    private RTCConferenceManager manager;

    /**
     * Turns the start answer into "started" or "failed <code>", which is the string start() hands
     * back.
     */
    private final RTCStartConferenceCallback started = new RTCStartConferenceCallback() {
        @Override public void onStartConferenceSuccess() { events.add("started"); }
        @Override public void onStartConferenceFailed(int code) { events.add("failed " + code); }
    };

    /** Runs the main looper until done holds; the engine answers joins from other threads. */
    static void await(BooleanSupplier done) {
        // The loop has a ten-second wall-clock limit; once it passes, the assert fails the test
        // instead of spinning forever.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Each idle runs callbacks the engine has posted to the main looper, and the yield
            // gives the engine's threads a turn before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
        // A final idle runs anything posted along with the awaited event before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh engine, and a phone with a back and a front camera that may film and record. */
    static void device() {
        // The engine and the camera list are static and outlive a test, so both are reset before
        // the device is rebuilt.
        ShadowAVDEngine.reset();
        ShadowCamera.clearCameraInfo();
        // Both permissions are granted here; conferenceStateEvents denies them to get the open and
        // recording failures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera orientations feed the rotation seen in captured frames; for example, the back
        // camera's 640x480 frame arrives turned 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @Before
    public void setUp() throws Exception {
        device();
        auth = new AuthServer();
        // Only this room, user and token triple is accepted. startConferenceRefusals gets its
        // unauthorized and not-found codes by changing one of the three.
        auth.accept("room-1", "alice", "t-alice");
    }

    @After
    public void tearDown() {
        if (manager != null) {
            // Tests that destroy the manager themselves set the field to null, so it is not
            // destroyed a second time here.
            manager.destroy();
        }
        RTCConferenceManager.deinit();
        // This idle runs work posted by destroy and deinit before the auth host closes.
        shadowOf(Looper.getMainLooper()).idle();
        auth.close();
    }

    private void schedule(String roomId) {
        RoomInfo info = new RoomInfo();
        info.setRoomId(roomId);
        // The room is scheduled on the engine before anyone joins, and the idle lets the
        // scheduling run.
        AVDEngine.instance().scheduleRoom(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String start(String userId, String room, String token) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list is cleared first, so the first event after startConference is the answer. That
        // event is removed and returned, and later events stay in the list.
        events.clear();
        manager.startConference(userId, room, token, started);
        await(() -> !events.isEmpty());
        return events.remove(0);
    }

    /** Alice's camera manager, capturing, in room-1 with Bob already there. */
    private RemotePeer joined() {
        // The library is initialized and room-1 scheduled, then Bob joins before Alice starts.
        // That order is why Alice's user events begin with "joined bob".
        RTCConferenceManager.init(context);
        schedule("room-1");
        RemotePeer bob = RemotePeer.join("room-1", "bob", "Bob");
        manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        manager.setConferenceStateListener((state, extra) -> events.add(state + " " + extra));
        manager.prepare(new CameraStreamingSetting(), null);
        manager.startVideoCapture();
        manager.startAudioCapture();
        // The conference must report "started" before any test body runs.
        assertEquals("started", start("alice", "room-1", "t-alice"));
        return bob;
    }

    private List<String> run(int millis) {
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The method returns a copy, so later clears and appends do not change what the caller
        // compares.
        return new ArrayList<>(events);
    }

    /** A window whose view, with that id, is on screen. */
    private RTCVideoWindow window(int viewId) {
        GLSurfaceView view = new GLSurfaceView(context);
        view.setId(viewId);
        // Setting the view as an activity's content puts it on screen. The window is then
        // registered as an idle remote window, for a subscription to fill.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        RTCVideoWindow window = new RTCVideoWindow(view);
        manager.addRemoteWindow(window);
        return window;
    }

    static VideoRenderer.I420Frame frame(int width, int height) {
        // The strides are width, width/2 and width/2, because I420 chroma planes are half width;
        // frame(4, 2) gives 4, 2, 2, and the planes are null.
        return new VideoRenderer.I420Frame(0, width, height, 0, new int[] {width, width / 2, width / 2}, null);
    }

    @Test
    public void startConferenceRefusals() {
        manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        // Before init, a start is refused with ERROR_NOT_INITIALIZED even when the arguments match
        // what the auth host accepts.
        assertEquals("failed " + RTCErrorCode.ERROR_NOT_INITIALIZED, start("alice", "room-1", "t-alice"));
        RTCConferenceManager.init(context);
        schedule("room-1");
        // Each call from here on changes one argument. A null user gives ERROR_INVALID_ALG, and a
        // null room or token gives 1008. An empty token gives a bad request, another user's token
        // gives unauthorized, and an unknown room gives not found.
        assertEquals("failed " + RTCErrorCode.ERROR_INVALID_ALG, start(null, "room-1", "t-alice"));
        assertEquals("failed 1008", start("alice", null, "t-alice"));
        assertEquals("failed 1008", start("alice", "room-1", null));
        assertEquals("failed " + RTCErrorCode.ERROR_AUTH_HTTP_BAD_REQUEST, start("alice", "room-1", ""));
        assertEquals("failed " + RTCErrorCode.ERROR_AUTH_HTTP_UNAUTHORIZED, start("alice", "room-1", "t-bob"));
        assertEquals("failed " + RTCErrorCode.ERROR_AUTH_HTTP_NOT_FOUND, start("alice", "room-2", "t-alice"));
        // None of the refused starts leaves the conference started.
        assertFalse(manager.isConferenceStarted());
    }

    @Test
    public void startStopAndStartAgain() {
        RemotePeer bob = joined();
        assertTrue(manager.isConferenceStarted());
        assertEquals(0, manager.publishLocalAudio());
        // 50 ms of looper time delivers two 2048-byte PCM buffers to Bob, as his expected record
        // shows.
        run(50);
        manager.stopConference();
        assertFalse(manager.isConferenceStarted());
        shadowOf(Looper.getMainLooper()).idle();
        // Bob's record shows the stop order: the mic is unpublished before Alice leaves.
        assertEquals(List.of("join alice", "publish alice_mic", "pcm alice_mic 2048 bytes", "pcm alice_mic 2048 bytes",
                "unpublish alice_mic", "leave alice"), bob.received);
        // The same manager starts again after stopConference without another init.
        assertEquals("started", start("alice", "room-1", "t-alice"));
        assertEquals(0, manager.publishLocalAudio());
        manager.destroy();
        // destroy stops both captures.
        assertFalse(manager.isVideoCaptureStarted() || manager.isAudioCaptureStarted());
        // The field is cleared so tearDown does not destroy the manager again.
        manager = null;
    }

    @Test
    public void publishLocalVideoAndAudioToTheRoom() {
        RemotePeer bob = joined();
        // The audio callback drains each buffer by reading size bytes from it.
        manager.setAudioSourceCallback((buffer, size, ts, eof) -> buffer.get(new byte[size]));
        assertEquals(0, manager.publishLocalVideo());
        assertEquals(0, manager.publishLocalAudio());
        // Stream names are the user id followed by the source, so Alice's are alice_RTCFakeCamera
        // and alice_mic.
        List<Object> video = bob.subscribe("alice_RTCFakeCamera");
        List<Object> audio = bob.subscribe("alice_mic");
        // Within 50 ms, both publish events arrive in the order the publishes were made.
        assertEquals(List.of("VIDEO_PUBLISH_SUCCESS 0", "AUDIO_PUBLISH_SUCCESS 0"), run(50));
        VideoRenderer.I420Frame frame = (VideoRenderer.I420Frame) video.get(0);
        assertEquals("640x480 turned 90", frame.width + "x" + frame.height + " turned " + frame.rotationDegree);
        assertEquals(100 + 33, frame.pts);
        // Two audio buffers arrive in 50 ms, matching startStopAndStartAgain.
        assertEquals(2, audio.size());
        assertEquals(0, manager.unpublishLocalVideo());
        assertEquals(0, manager.unpublishLocalAudio());
        run(50);
        // After another 50 ms the list still holds one frame, so no frame followed the unpublish.
        assertEquals(1, video.size());
        assertEquals(List.of("unpublish alice_RTCFakeCamera", "unpublish alice_mic"),
                bob.received.subList(bob.received.size() - 2, bob.received.size()));
    }

    @Test
    public void frameRateLimitComesBackAfterARefusedFps() throws InterruptedException {
        RemotePeer bob = joined();
        manager.setConferenceOptions(new RTCConferenceOptions());
        manager.setConferenceOptions(new RTCConferenceOptions().setVideoEncodingFps(10));
        manager.publishLocalVideo();
        List<Object> video = bob.subscribe("alice_RTCFakeCamera");
        // The limiter measures the rate by the wall clock, so the camera runs 2 s in real time.
        for (int i = 0; i < 60; i++) {
            run(33);
            // The sleep matches each 33 ms of looper time with real time, so the wall-clock
            // limiter sees the camera's roughly 30 frames a second.
            Thread.sleep(33);
        }
        // All frames in the first second, then 10 a second: about 40 of 60.
        assertTrue(video.size() < 50);
    }

    @Test
    public void remoteWindowsFollowSubscriptions() {
        RemotePeer bob = joined();
        RTCVideoWindow window = window(7);
        // The subscribe callback decides per user id, and only Bob's streams are taken.
        manager.setMediaSubscribeCallback(userId -> userId.equals("bob"));
        manager.setRemoteWindowEventListener(new RTCRemoteWindowEventListener() {
            @Override public void onRemoteWindowAttached(RTCVideoWindow w, String userId) { events.add("attached " + userId); }
            @Override public void onRemoteWindowDetached(RTCVideoWindow w, String userId) { events.add("detached " + userId); }
            @Override public void onFirstRemoteFrameArrived(String userId) { events.add("first frame " + userId); }
        });
        String camera = bob.publish("video", "cam");
        // Bob's camera fills the idle window within run(0), which also makes the view visible.
        assertEquals(List.of("attached bob"), run(0));
        assertEquals(View.VISIBLE, window.getGLSurfaceView().getVisibility());
        bob.push(camera, frame(4, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // A pushed remote frame makes the window's view redraw.
        assertTrue(shadowOf(window.getGLSurfaceView()).wasInvalidated());
        // carol has no stream, so the call gives STREAM_NOT_FOUND. Bob already holds the only
        // window, so subscribing him again finds no idle window.
        assertEquals(RTCErrorCode.ERROR_STREAM_NOT_FOUND, manager.subscribeRemoteVideo("carol"));
        assertEquals(RTCErrorCode.ERROR_NO_IDLE_WINDOW, manager.subscribeRemoteVideo("bob"));
        assertEquals(0, manager.unsubscribeRemoteVideo("bob"));
        // The second unsubscribe finds no stream left to remove.
        assertEquals(RTCErrorCode.ERROR_STREAM_NOT_FOUND, manager.unsubscribeRemoteVideo("bob"));
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching hides the window's view.
        assertEquals(View.INVISIBLE, window.getGLSurfaceView().getVisibility());
        assertEquals(0, manager.subscribeRemoteVideo("bob"));
        // Unpublishing while subscribed detaches the window again, which gives the fourth event.
        bob.unpublish(camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("attached bob", "detached bob", "attached bob", "detached bob"), events);
    }

    @Test
    public void muteMicrophoneAndSpeaker() {
        // A manager that was never prepared or joined answers muteSpeaker with false.
        assertEquals(false, new RTCConferenceManager(context, new GLSurfaceView(context)).muteSpeaker(true));
        RemotePeer bob = joined();
        manager.publishLocalAudio();
        List<Object> audio = bob.subscribe("alice_mic");
        assertTrue(manager.mute(true));
        // While the mic is muted, 50 ms sends Bob no audio.
        run(50);
        assertEquals(0, audio.size());
        assertTrue(manager.mute(false));
        run(50);
        // After unmuting, 50 ms sends Bob two buffers again.
        assertEquals(2, audio.size());
        assertTrue(manager.muteSpeaker(true));
        assertTrue(manager.isSpeakerMuted());
    }

    @Test
    public void participantsAndTheirEvents() {
        RemotePeer bob = joined();
        manager.setUserEventListener(new RTCUserEventListener() {
            @Override public void onUserJoinConference(String userId) { events.add("joined " + userId); }
            @Override public void onUserLeaveConference(String userId) { events.add("left " + userId); }
        });
        RemotePeer.join("room-1", "carol", "Carol");
        bob.leave();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the listener after joining still reports the users already present, Bob then
        // Alice, before Carol's join and Bob's leave.
        assertEquals(List.of("joined bob", "joined alice", "joined carol", "left bob"), events);
        // Once Bob has left, two participants remain, listed in join order.
        assertEquals(2, manager.getParticipantsCount());
        assertEquals(List.of("alice", "carol"), manager.getParticipants());
        manager.stopConference();
        // stopConference empties the participant list.
        assertEquals(0, manager.getParticipantsCount());
        assertEquals(List.of(), manager.getParticipants());
        // the listener stays for the next conference
        events.clear();
        manager.startConference("alice", "room-1", "t-alice", started);
        await(() -> events.contains("started"));
        // On restart, the room's users are reported again: Carol, who stayed, then Alice, both
        // before "started".
        assertEquals(List.of("joined carol", "joined alice", "started"), events);
    }

    @Test
    public void kickoutByUserIdAndByViewId() {
        RemotePeer bob = joined();
        RemotePeer carol = RemotePeer.join("room-1", "carol", "Carol");
        manager.setMediaSubscribeCallback(userId -> true);
        window(7);
        carol.publish("video", "cam");
        // run(0) lets Carol's video attach to window 7, so view id 7 now shows Carol.
        run(0);
        assertTrue(manager.kickoutUser("bob"));
        // No window has view id 8, so kicking by that id fails. Id 7 kicks Carol, the user shown
        // in that window.
        assertFalse(manager.kickoutUser(8));
        assertTrue(manager.kickoutUser(7));
        // Each kicked peer's last record names the kicker, and afterwards only Alice remains.
        assertEquals("kicked out 0 by alice", bob.received.get(bob.received.size() - 1));
        assertEquals("kicked out 0 by alice", carol.received.get(carol.received.size() - 1));
        assertEquals(List.of("alice"), manager.getParticipants());
    }

    @Test
    public void conferenceStateEvents() {
        // With both permissions denied before capture starts, both opens fail and are reported as
        // state events.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RTCConferenceManager.init(context);
        manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        manager.setConferenceStateListener((state, extra) -> events.add(state + " " + extra));
        manager.prepare(new CameraStreamingSetting(), null);
        manager.startVideoCapture();
        manager.startAudioCapture();
        assertEquals(List.of("OPEN_CAMERA_FAIL 0", "AUDIO_RECORDING_FAIL 0"), run(0));
        manager.destroy();
        // device() grants the permissions again before joined builds a new manager, which tearDown
        // later destroys.
        device();
        joined();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network together with the connectivity broadcast makes the manager
        // report CONNECTING, then CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(List.of("CONNECTING 0", "CONNECTED 0"), run(0));
    }

    @Test
    public void remoteAudioEvents() {
        RemotePeer bob = joined();
        manager.setRemoteAudioEventListener(new RTCRemoteAudioEventListener() {
            @Override public void onRemoteAudioPublished(String userId) { events.add("published " + userId); }
            @Override public void onRemoteAudioUnpublished(String userId) { events.add("unpublished " + userId); }
        });
        bob.unpublish(bob.publish("audio", "mic"));
        // Publishing and at once unpublishing yields both events within one run(0).
        assertEquals(List.of("published bob", "unpublished bob"), run(0));
    }

    @Test
    public void audioLevelMonitor() {
        RemotePeer bob = joined();
        List<RTCAudioInfo> levels = new ArrayList<>();
        manager.setAudioLevelCallback(levels::add);
        assertEquals(0, manager.setAudioLevelMonitorEnabled(true));
        String mic = bob.publish("audio", "mic");
        bob.push(mic, new byte[] {0, 64, 0, -64});
        run(0);
        // The monitor reports level 5 for the four-byte push, keyed by the stream id that publish
        // returned.
        assertEquals(Integer.valueOf(5), levels.get(0).getRemoteAudioLevels().get(mic));
        assertEquals(0, manager.setAudioLevelMonitorEnabled(false));
        bob.push(mic, new byte[] {0, 64, 0, -64});
        run(0);
        // Once the monitor is disabled, a second push adds no level, so the list keeps its one
        // entry.
        assertEquals(1, levels.size());
    }

    @Test
    public void streamStatistics() {
        RemotePeer bob = joined();
        // Stats are enabled before anything is published, so both streams are counted.
        manager.setStreamStatsEnabled(true);
        manager.setMediaSubscribeCallback(userId -> true);
        window(7);
        String camera = bob.publish("video", "cam");
        manager.publishLocalVideo();
        // 100 ms of local frames produces the 640x480@30 entry under Alice's user id.
        run(100);
        bob.push(camera, frame(4, 2));
        RTCStreamStats local = manager.getStreamStats().get("alice");
        RTCStreamStats remote = manager.getStreamStats().get("bob");
        assertEquals("640x480@30", local.getWidth() + "x" + local.getHeight() + "@" + local.getFrameRate());
        assertEquals("4x2", remote.getWidth() + "x" + remote.getHeight());
        manager.setStreamStatsEnabled(false);
        // Disabling stats clears the map.
        assertTrue(manager.getStreamStats().isEmpty());
    }
}
