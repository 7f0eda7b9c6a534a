package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.RoomInfo;

import com.qiniu.pili.droid.streaming.CameraStreamingSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.AuthServer;
import standin.ShadowAVDEngine;

/** Conference jobs: engine set-up, starting and stopping a conference, its media and events. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AuthServer auth;
    private RTCConferenceManager manager;

    private final RTCStartConferenceCallback started = new RTCStartConferenceCallback() {
        @Override public void onStartConferenceSuccess() { events.add("started"); }
        @Override public void onStartConferenceFailed(int code) { events.add("failed " + code); }
    };

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh engine, and a phone with a back and a front camera that may record. */
    static void device() {
        ShadowAVDEngine.reset();
        ShadowCamera.clearCameraInfo();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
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
        auth.accept("room-1", "alice", "t-alice");
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.destroy();
        }
        RTCConferenceManager.deinit();
        shadowOf(Looper.getMainLooper()).idle();
        auth.close();
    }

    private void schedule(String roomId) {
        RoomInfo info = new RoomInfo();
        info.setRoomId(roomId);
        AVDEngine.instance().scheduleRoom(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String start(String userId, String room, String token) {
        events.clear();
        manager.startConference(userId, room, token, started);
        await(() -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void startConferenceRefusals() {
        manager = new RTCConferenceManager(context, new GLSurfaceView(context));
        assertEquals("failed 1002", start("alice", "room-1", "t-alice"));
        assertEquals(0, RTCConferenceManager.init(context));
        schedule("room-1");
        assertEquals("failed 1008", start(null, "room-1", "t-alice"));
        assertEquals("failed 1008", start("alice", null, "t-alice"));
        assertEquals("failed 1008", start("alice", "room-1", null));
        assertEquals("failed 2006", start("alice", "room-1", ""));
        assertEquals("failed 2007", start("alice", "room-1", "t-bob"));
        assertEquals("failed 2008", start("alice", "room-2", "t-alice"));
    }
}
