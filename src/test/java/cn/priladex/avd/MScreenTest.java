/*
 * Checks MScreen's view of a peer's shared screen: listing, subscribing, and attaching or
 * detaching a VideoRenderer. setUp joins r-1 as u1, records MScreen listener callbacks in events,
 * adds peer bob, and builds a renderer that logs setSize and each frame's pts in drawn. Tests have
 * bob publish a "screen" stream and push frames, and only frames pushed while a renderer is
 * attached should reach drawn. The other tests cover refused ids and null renders, and the case
 * where a peer unpublishes a screen that is being viewed.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Screen-share viewing: a peer's shared screen listed, subscribed and rendered. */
@RunWith(RobolectricTestRunner.class)
public class MScreenTest {
    private final AVDEngine engine = AVDEngine.instance();
    private final List<String> events = new ArrayList<>();
    /**
     * Renderer log: "WxH" for each setSize and "pts N" for each rendered frame.
     */
    private final List<String> drawn = new ArrayList<>();
    private MScreen screen;
    private RemotePeer bob;
    private VideoRenderer render;

    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-1");
        engine.scheduleRoom(info);
        Room room = Room.obtain("r-1");
        room.join(new User("u1", "Me", ""), "token", null);
        screen = MScreen.getScreen(room);
        screen.setListener(new MScreen.Listener() {
            @Override public void onSubscribeResult(int code, String id) { events.add("subscribed " + code + " " + id); }
            @Override public void onUnsubscribeResult(int code, String id) { events.add("unsubscribed " + code + " " + id); }
            @Override public void onScreenStatusNotify(Device.DeviceStatus status, String id) { events.add(status + " " + id); }
            @Override public void onScreenDataNotify(int size, String data, String id) { events.add("data " + id); }
            @Override public void onPublishScreenNotify(MScreen.ScreenWindow w) { events.add("new " + w.getId()); }
            @Override public void onUnpublishScreenNotify(MScreen.ScreenWindow w) { events.add("gone " + w.getId()); }
        });
        bob = RemotePeer.join("r-1", "bob", "Bob");
        render = new VideoRenderer(new VideoRenderer.Callbacks() {
            @Override public void setSize(int width, int height) { drawn.add(width + "x" + height); }
            @Override public void renderFrame(VideoRenderer.I420Frame frame) { drawn.add("pts " + frame.pts); }
        });
    }

    @After
    public void tearDown() {
        engine.uninit();
        deliver();
    }

    private void frame(String id, long pts) {
        // The planes are null; the renderer here reads only the size and pts.
        bob.push(id, new VideoRenderer.I420Frame(pts, 4, 2, 0, new int[] {4, 2, 2}, null));
    }

    @Test
    public void viewASharedScreen() {
        String id = bob.publish("screen", "desk");
        frame(id, 1);
        // The listing shows bob_desk as published, with bob as its description.
        assertEquals("Screen:VD:id=bob_desk,name=desk,status=published,level=0,description=bob,device=4,published=2",
                screen.getPublishedScreens().get(0).toString());
        assertEquals(0, screen.subscribe(id));
        assertTrue(screen.isScreenSubscribed(id));
        assertEquals(id, screen.getSubscribedScreens().get(0).getId());
        // Each attach first reports the 4x2 size, so "4x2" appears twice in drawn.
        assertEquals(0, screen.attachRender(id, render));
        frame(id, 2);
        assertEquals(0, screen.detachRender(id));
        // Frames 3 and 5 are pushed while no renderer is attached and are not drawn.
        frame(id, 3);
        assertEquals(0, screen.attachRender(id, render));
        frame(id, 4);
        // A renderer can be detached by the renderer itself as well as by stream id.
        assertEquals(0, screen.detachRender(render));
        frame(id, 5);
        assertEquals(0, screen.unsubscribe(id));
        assertFalse(screen.isScreenSubscribed(id));
        deliver();
        // Only frames 2 and 4, pushed while attached, are drawn.
        assertEquals(List.of("4x2", "pts 2", "4x2", "pts 4"), drawn);
        assertEquals(List.of("new bob_desk", "published bob_desk", "subscribed 0 bob_desk", "unsubscribed 0 bob_desk"),
                events);
    }

    @Test
    public void unknownScreensAndMissingRendersAreRefused() {
        String id = bob.publish("screen", "desk");
        assertEquals(ErrorCode.Err_Not_Found, screen.subscribe("bob_nope"));
        // Unsubscribing a published but unsubscribed screen gives Err_Not_Found.
        assertEquals(ErrorCode.Err_Not_Found, screen.unsubscribe(id));
        assertEquals(ErrorCode.Err_Invalid_Arg, screen.attachRender(id, null));
        assertEquals(ErrorCode.Err_Invalid_Arg, screen.detachRender((VideoRenderer) null));
        // Detaching by id or by renderer when nothing is attached gives Err_Not_Found, while a
        // null renderer gives Err_Invalid_Arg.
        assertEquals(ErrorCode.Err_Not_Found, screen.detachRender(id));
        assertEquals(ErrorCode.Err_Not_Found, screen.detachRender(render));
        assertEquals(ErrorCode.Err_Not_Found, screen.attachRender("bob_nope", render));
    }

    @Test
    public void anUnpublishedScreenIsDetachedBeforeTheAppIsTold() {
        String id = bob.publish("screen", "desk");
        screen.subscribe(id);
        screen.attachRender(id, render);
        // Bob unpublishes while u1 is subscribed and has a renderer attached.
        assertEquals(0, bob.unpublish(id));
        deliver();
        // The screen's status changes to unpublished before the app gets "gone".
        assertEquals(List.of("new bob_desk", "published bob_desk", "subscribed 0 bob_desk", "unpublished bob_desk",
                "gone bob_desk"), events);
        // The renderer has already been detached, and the screen is no longer subscribed or
        // listed.
        assertEquals(ErrorCode.Err_Not_Found, screen.detachRender(render));
        assertFalse(screen.isScreenSubscribed(id));
        assertTrue(screen.getPublishedScreens().isEmpty());
    }
}
