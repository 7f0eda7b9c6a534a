/*
 * Exercises the room API against the shadowed engine. Each test starts from a reset engine that
 * has room r-100 scheduled for at most three attendees, joins through Room.obtain, and drives the
 * other participants with RemotePeer. Room, user and chat callbacks are posted to the main looper,
 * so tests call deliver before reading what was recorded. Each listener turns what it receives
 * into short strings, and these are compared as ordered lists. RemotePeer.received holds the other
 * side's view, so one assertion checks both what the local room sends and what it is told.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** Room jobs: join and leave, state and admin, data channel, statistics, participants and chat. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AVDEngine engine = AVDEngine.instance();
    /**
     * Ordered log of roomListener callbacks. Each entry is a label plus the values, so a whole
     * sequence is checked with one list comparison.
     */
    private final List<String> events = new ArrayList<>();
    private String roomId;

    /**
     * onPublicData and onPrivateData decode only the first size bytes, so a shortened send shows
     * up as a truncated string.
     */
    private final Room.Listener roomListener = new Room.Listener() {
        @Override public void onJoinResult(int result) { events.add("join " + result); }
        @Override public void onLeaveIndication(int reason, String text) { events.add("left " + reason + " " + text); }
        @Override public void onPublicData(byte[] data, int size, String from) { events.add("public " + new String(data, 0, size) + " " + from); }
        @Override public void onPrivateData(byte[] data, int size, String from) { events.add("private " + new String(data, 0, size) + " " + from); }
        @Override public void onAppDataNotify(String key, String value) { events.add("app " + key + "=" + value); }
        @Override public void onRoomStatusNotify(RoomInfo.RoomStatus status) { events.add("status " + status); }
        @Override public void onConnectionStatus(Room.ConnectionStatus status) { events.add("connection " + status); }
    };

    /**
     * Runs everything queued on the main looper. Posted callbacks are only seen after this, so
     * each test calls it before asserting on recorded events.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Clears what the shadow engine keeps between tests, so counts such as heldListeners start
        // again from zero.
        ShadowAVDEngine.reset();
        engine.init(context, null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-100");
        info.setAppRoomId("app-100");
        info.setRoomName("standup");
        info.setRoomTopic("daily");
        // Three attendees is the limit that participantsAndTheirNotices fills: u1, bob and carol
        // get in and dave is refused.
        info.setMaxAttendee(3);
        engine.scheduleRoom(info);
        roomId = "r-100";
    }

    @After
    public void tearDown() {
        engine.uninit();
        // Flushes callbacks still queued after uninit so they do not run into the next test.
        deliver();
    }

    /**
     * Returns the cached room for roomId, joined as userId with roomListener attached. The join
     * must return 0 synchronously, and deliver makes its result arrive, so events always starts
     * with join 0.
     */
    private Room joined(String userId) {
        Room room = Room.obtain(roomId);
        room.setListener(roomListener);
        assertEquals(0, room.join(new User(userId, "Me", ""), "token", null));
        deliver();
        return room;
    }

    @Test
    public void joinLeaveRejoinAndDestroy() {
        // obtain is expected to ignore surrounding spaces and to hand back the same cached
        // instance for the same id.
        Room room = Room.obtain(" r-100 ");
        assertSame(room, Room.obtain("r-100"));
        final List<Integer> results = new ArrayList<>();
        assertEquals(0, room.join(new User("u1", "Me", ""), "token", results::add));
        assertTrue(room.isWorking());
        assertEquals(0, room.leave(0));
        assertFalse(room.isWorking());
        // After leave, the room accepts a new join with a different user; this overload takes an
        // extra key argument.
        assertEquals(0, room.join(new User("u2", "Other", ""), "token", results::add, "key"));
        // A join while the room is working is refused at once with Err_Wrong_Status. No result is
        // added for it, so results ends with exactly three zeros: two joins and the reJoin.
        assertEquals(ErrorCode.Err_Wrong_Status, room.join(new User("u3", "Third", ""), "token", results::add));
        assertEquals(0, room.reJoin());
        deliver();
        assertEquals(List.of(0, 0, 0), results);
        // reJoin keeps the user from the last accepted join, so self is u2 rather than u1.
        assertEquals("u2", MUserManager.getUserManager(room).getSelfUserId());
        Room.destoryRoom(room);
        assertFalse(room.isWorking());
        // destoryRoom stops the room and drops it from the cache, so obtain then builds a new
        // instance.
        assertNotSame(room, Room.obtain("r-100"));
    }

    @Test
    public void joinReportsAnUnknownRoomAndRefusesAMissingUser() {
        Room room = Room.obtain("no-such-room");
        room.setListener(roomListener);
        // A null user is rejected immediately with 1008 and posts nothing. The join to a room that
        // was never scheduled reports Err_Room_None through onJoinResult, and only after deliver.
        assertEquals(1008, room.join(null, "token", null));
        room.join(new User("u1", "Me", ""), "token", null);
        deliver();
        assertEquals(List.of("join " + ErrorCode.Err_Room_None), events);
        engine.uninit();
        // uninit drops the scheduled rooms, so r-100 can no longer be obtained.
        assertNull(Room.obtain("r-100"));
    }

    @Test
    public void networkChangeReconnectsAfterAnEngineRestart() {
        // Restarting the engine before joining checks that a fresh init still reacts to
        // connectivity broadcasts.
        engine.uninit();
        engine.init(context, null, "https://avd.example", "token");
        joined("u1");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making a connected wifi network active and then sending the standard connectivity
        // broadcast is expected to make the joined room report connecting and then connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliver();
        assertEquals(List.of("join 0", "connection connecting", "connection connected"), events);
    }

    @Test
    public void uninitFreesTheRoomsAndTheirModules() {
        Room room = joined("u1");
        // Creating the chat and user modules gives the room more listeners; heldListeners must
        // still fall to zero after uninit.
        MChat.getChat(room);
        MUserManager.getUserManager(room);
        engine.uninit();
        assertEquals(0, ShadowAVDEngine.heldListeners());
    }

    @Test
    public void roomStateAndAdmin() {
        Room room = joined("u1");
        final List<String> left = new ArrayList<>();
        MUserManager.getUserManager(room).setListener(new UserEvents(left));
        RemotePeer bob = RemotePeer.join(roomId, "bob", "Bob");
        assertEquals("standup", room.getRoomName());
        assertEquals("daily", room.getRoomTopic());
        assertEquals("app-100", room.getAppRoomId());
        assertEquals("r-100", room.getRoomInfo().getRoomId());
        // The local lock takes effect at once and is sent to bob as room status locked. Bob's
        // later change to opening reaches roomListener as status opening.
        assertEquals(0, room.updateRoomStatus(RoomInfo.RoomStatus.locked));
        assertEquals(RoomInfo.RoomStatus.locked, room.getRoomStatus());
        bob.updateRoomStatus(RoomInfo.RoomStatus.opening);
        // Kicking bob with reason 7 succeeds, and bob is told who kicked him; an unknown user
        // gives Err_Not_Found. The user listener sees bob join and then leave.
        assertEquals(0, room.kickoutUser(7, "bob"));
        assertEquals(ErrorCode.Err_Not_Found, room.kickoutUser(7, "nobody"));
        deliver();
        assertEquals(List.of("room status locked", "kicked out 7 by u1"), bob.received);
        assertEquals(List.of("join 0", "status opening"), events);
        assertEquals(List.of("join bob", "leave bob"), left);

        RoomInfo mode = new RoomInfo();
        // The mode setters do not simply overwrite each other. After mcu, temperary and p2p in
        // that order, the room is expected to be temporary but not mcu.
        mode.setRoomMode(RoomInfo.RoomMode_mcu);
        mode.setRoomMode(RoomInfo.RoomMode_temperary);
        mode.setRoomMode(RoomInfo.RoomMode_p2p);
        assertFalse(mode.isMcu());
        assertTrue(mode.isTemperary());
    }

    @Test
    public void dataChannelAndAppData() {
        Room room = joined("u1");
        RemotePeer bob = RemotePeer.join(roomId, "bob", "Bob");
        assertEquals(0, room.sendPublicData("hello".getBytes(), 5));
        // Only the first 4 bytes are sent, so bob receives psst without the exclamation mark.
        assertEquals(0, room.sendPrivateData("psst!".getBytes(), 4, "bob"));
        assertEquals(ErrorCode.Err_Not_Found, room.sendPrivateData("x".getBytes(), 1, "nobody"));
        bob.sendPrivateData("hi".getBytes(), "u1");
        bob.sendPublicData("all".getBytes());
        // The local app data update is stored and sent to bob, but it does not come back to
        // roomListener; only bob's agenda change appears in events.
        assertEquals(0, room.updateAppData("theme", "dark"));
        bob.updateAppData("agenda", "review");
        deliver();
        assertEquals("dark", room.getAppData("theme"));
        assertEquals("review", room.getAppData("agenda"));
        assertEquals(List.of("public data hello from u1", "private data psst from u1", "app data theme=dark"),
                bob.received);
        assertEquals(List.of("join 0", "private hi bob", "public all bob", "app agenda=review"), events);
    }

    @Test
    public void statisticsAndRoomOptions() {
        Room room = joined("u1");
        RemotePeer.join(roomId, "bob", "Bob");
        // Stats stay null until enableStats is turned on.
        assertNull(room.getRoomStats());
        room.enableStats(true);
        room.sendPublicData(new byte[100], 100);
        // 100 bytes sent is counted as 100 * 8 = 800 in bps_sent.
        assertEquals(800, room.getRoomStats().getBps_sent());

        assertEquals(0, room.setOption(Room.Option.ro_room_connect_timeout, "5"));
        assertEquals("5", room.getOption(Room.Option.ro_room_connect_timeout));
        assertEquals(0, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21"));
        // RGB is rejected with 1004 and the earlier NV21 value is kept.
        assertEquals(1004, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "RGB"));
        assertEquals("NV21", room.getOption(Room.Option.ro_video_mixerdata_callback_format));
    }

    @Test
    public void participantsAndTheirNotices() {
        Room room = joined("u1");
        List<String> notices = new ArrayList<>();
        MUserManager users = MUserManager.getUserManager(room);
        users.setListener(new UserEvents(notices));
        RemotePeer bob = RemotePeer.join(roomId, "bob", "Bob");
        // The count includes self, so it is 2 with bob present. getParticipants starting at index
        // 1 yields bob first.
        assertEquals(2, users.getParticipantsCount());
        assertEquals("bob", users.getParticipants(1, 5).get(0).getUserId());
        assertEquals("u1", users.getSelfUserId());
        assertTrue(users.hasUser("bob"));
        // Updating self user data is sent to bob as user data on leave from u1.
        assertEquals(0, users.updateSelfUserData("on leave"));
        assertEquals("on leave", users.getSelfUserData());
        bob.updateUserData("presenting");
        // The status is a bit mask. camera_has together with camera_on makes isVideoOn true, and
        // onUserStatusNotify receives the combined int.
        bob.updateUserStatus(User.UserStatus.camera_has | User.UserStatus.camera_on);
        assertTrue(users.getUser("bob").getStatus().isVideoOn());
        // A second join with an id already in the room returns null. With u1, bob and carol
        // present, the next newcomer is refused too.
        assertNull(RemotePeer.join(roomId, "bob", "Bob again"));
        RemotePeer.join(roomId, "carol", "Carol");
        assertNull("the room holds three", RemotePeer.join(roomId, "dave", "Dave"));
        bob.leave();
        deliver();
        // No update notices are expected: data and status changes arrive through their own
        // callbacks.
        assertEquals(List.of("join bob", "data presenting bob", "status " + (User.UserStatus.camera_has
                | User.UserStatus.camera_on) + " bob", "join carol", "leave bob"), notices);
        assertEquals(List.of("user data on leave from u1", "join carol"), bob.received);
    }

    @Test
    public void textChatAndHistory() {
        Room room = joined("u1");
        final List<String> chat = new ArrayList<>();
        MChat mchat = MChat.getChat(room);
        mchat.setListener(new MChat.Listener() {
            @Override public void onPublicMessage(MChat.Message msg) { chat.add("public " + msg.getMessage() + " " + msg.getFromName()); }
            @Override public void onPrivateMessage(MChat.Message msg) { chat.add("private " + msg.getMessage() + " " + msg.getFromId()); }
        });
        RemotePeer bob = RemotePeer.join(roomId, "bob", "Bob");
        assertEquals(0, mchat.sendPublicMessage("morning"));
        assertEquals(0, mchat.sendPrivateMessage("lunch?", "bob"));
        // An empty message fails with Err_Invalid_Arg, and a private message to an absent user
        // fails with Err_Not_Found. Neither reaches bob.
        assertEquals(ErrorCode.Err_Invalid_Arg, mchat.sendPublicMessage(""));
        assertEquals(ErrorCode.Err_Not_Found, mchat.sendPrivateMessage("hi", "nobody"));
        bob.sendPublicMessage("hello all");
        bob.sendPrivateMessage("sure", "u1");
        deliver();
        assertEquals(List.of("public message morning from u1", "private message lunch? from u1"), bob.received);
        assertEquals(List.of("public hello all Bob", "private sure bob"), chat);
        // With the first argument true, the newest message comes first. Bob's hello all was sent
        // after morning, so it sits at index 0.
        List<MChat.Message> history = mchat.getPublicHistoryMessage(true, 0, 10);
        assertEquals("hello all", history.get(0).getMessage());
        assertEquals("morning", history.get(1).getMessage());
        // The private history with bob holds both sides of the exchange: lunch? and sure.
        assertEquals(2, mchat.getPrivateHistoryMessage("bob", false, 0, 10).size());
    }

    /** Records user notices as text. */
    static class UserEvents implements MUserManager.Listener {
        private final List<String> out;

        UserEvents(List<String> out) {
            this.out = out;
        }

        @Override public void onUserJoinNotify(User user) { out.add("join " + user.getUserId()); }
        @Override public void onUserLeaveNotify(User user) { out.add("leave " + user.getUserId()); }
        @Override public void onUserUpdateNotify(User user) { out.add("update " + user.getUserId()); }
        @Override public void onUserStatusNotify(int status, String userId) { out.add("status " + status + " " + userId); }
        @Override public void onUserDataNotify(String data, String userId) { out.add("data " + data + " " + userId); }
    }
}
