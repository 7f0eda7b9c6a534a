/*
 * Drives the record, live and outgoing-call services against room r-200, with one Events listener
 * registered on all three that turns every callback into a string in events. Each call returns a
 * code at once, but callbacks wait on the main looper and reach events only when deliver() idles
 * it. So each test issues a batch of calls, delivers once, and then compares the whole event
 * sequence in order. The add helpers also keep the last non-null info object, so later assertions
 * can read fields that are not printed into the event text.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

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

/** Server-side services: user records, user lives and outgoing calls into a room. */
@RunWith(RobolectricTestRunner.class)
public class AVDServicesTest {
    /**
     * Each service comes from instance(); the engine they share is reset and re-initialised in
     * setUp before every test.
     */
    private final AVDEngine engine = AVDEngine.instance();
    private final AVDRecord record = AVDRecord.instance();
    private final AVDLive live = AVDLive.instance();
    private final AVDOutgoing outgoing = AVDOutgoing.instance();
    private final List<String> events = new ArrayList<>();
    /**
     * Last non-null info passed to a record or live callback; only the add helpers write these two
     * fields.
     */
    private AVDRecord.RecordInfo recordInfo;
    private AVDLive.LiveInfo liveInfo;
    private RemotePeer bob;

    /**
     * Prints the ids in list order, e.g. records rec1 and rec3 give "[rec1, rec3]". Any element
     * that is neither User nor LiveInfo is cast to RecordInfo.
     */
    private static String ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof User ? ((User) item).getUserId() : item instanceof AVDLive.LiveInfo
                    ? ((AVDLive.LiveInfo) item).getId() : ((AVDRecord.RecordInfo) item).getId());
        }
        return ids.toString();
    }

    /**
     * When info is non-null it becomes recordInfo and its fields are appended, e.g. rec1,
     * rs_recording, 100 bytes and 3 seconds give "info 0 rec1 rs_recording 100B 3s". A null info
     * keeps the previous recordInfo and yields only the prefix, as in "info 1011".
     */
    private String add(String event, AVDRecord.RecordInfo info) {
        recordInfo = null == info ? recordInfo : info;
        return event + (null == info ? "" : " " + info.getId() + " " + info.getStatus() + " "
                + info.getSize() + "B " + info.getDuration() + "s");
    }

    /**
     * Same as the record overload but stores into liveInfo and prints no size, e.g. "create 0
     * live1 ls_created 0s".
     */
    private String add(String event, AVDLive.LiveInfo info) {
        liveInfo = null == info ? liveInfo : info;
        return event + (null == info ? "" : " " + info.getId() + " " + info.getStatus() + " "
                + info.getDuration() + "s");
    }

    /**
     * Record and live callbacks use the same prefixes (create, stop, info, infos, delete), so
     * within one test their events are told apart only by the ids.
     */
    private class Events implements AVDRecord.Listener, AVDLive.Listener, AVDOutgoing.Listener {
        @Override public void onCreateUserRecord(int result, AVDRecord.RecordInfo info) { events.add(add("create " + result, info)); }
        @Override public void onStopRecord(int result, String id) { events.add("stop " + result + " " + id); }
        @Override public void onRecordInfo(int result, AVDRecord.RecordInfo info) { events.add(add("info " + result, info)); }
        @Override public void onRecordInfos(int result, int begin, int total, List<AVDRecord.RecordInfo> records) { events.add("infos " + result + " " + begin + " " + total + " " + ids(records)); }
        @Override public void onDeleteRecord(int result, String id) { events.add("delete " + result + " " + id); }
        @Override public void onCreateUserLive(int result, AVDLive.LiveInfo info) { events.add(add("create " + result, info)); }
        @Override public void onStopLive(int result, String id) { events.add("stop " + result + " " + id); }
        @Override public void onLiveInfo(int result, AVDLive.LiveInfo info) { events.add(add("info " + result, info)); }
        @Override public void onLiveInfos(int result, int begin, int count, List<AVDLive.LiveInfo> lives) { events.add("infos " + result + " " + begin + " " + count + " " + ids(lives)); }
        @Override public void onDeleteLive(int result, String id) { events.add("delete " + result + " " + id); }
        @Override public void onCreateOutgoingUser(int result, String roomId, String userId, String address) { events.add("call " + result + " " + roomId + " " + userId + " " + address); }
        @Override public void onDestoryOutgoingUser(int result, String roomId, String userId, String address) { events.add("hangup " + result + " " + roomId + " " + userId + " " + address); }
        @Override public void onGetOutgoingUsers(int result, String roomId, List<User> users) { events.add("users " + result + " " + roomId + " " + ids(users)); }
    }

    /**
     * Runs the tasks queued on the main looper; no callback is added to events before this.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * r-200 is scheduled before bob joins it, and every test works in that room with bob as the
     * peer already present.
     */
    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        RoomInfo room = new RoomInfo();
        room.setRoomId("r-200");
        engine.scheduleRoom(room);
        bob = RemotePeer.join("r-200", "bob", "Bob");
        Events listener = new Events();
        record.setListener(listener);
        live.setListener(listener);
        outgoing.setListener(listener);
    }

    /**
     * Listeners are detached before uninit, and deliver() drains whatever callbacks uninit leaves
     * queued.
     */
    @After
    public void tearDown() {
        record.setListener(null);
        live.setListener(null);
        outgoing.setListener(null);
        engine.uninit();
        deliver();
    }

    /**
     * No id or create time is set here; the created callback carries the assigned ones (rec1,
     * rec2, ... in creation order).
     */
    private static AVDRecord.RecordInfo recordOf(String userId, String name) {
        AVDRecord.RecordInfo info = new AVDRecord.RecordInfo();
        info.setName(name);
        info.setRoomId("r-200");
        info.setUserId(userId);
        info.setAudioType(AVDRecord.RecordAudioType.ra_user_single);
        info.setFileType(AVDRecord.MediaFileType.mt_webm);
        return info;
    }

    private static AVDLive.LiveInfo liveOf(String userId, String roomId) {
        AVDLive.LiveInfo info = new AVDLive.LiveInfo();
        info.setName("show");
        info.setRoomId(roomId);
        info.setUserId(userId);
        info.setVideoType(AVDRecord.RecordVideoType.rv_main);
        return info;
    }

    @Test
    public void userRecordTakesTheUsersAudioUntilStoppedThenIsDeleted() {
        String mic = bob.publish("audio", "mic");
        // The 0 here is only the synchronous acceptance; the created info reaches recordInfo on
        // the next deliver().
        assertEquals(0, record.createUserRecord(recordOf("bob", "talk")));
        deliver();
        // Saved to check at the end that status changes leave the create time as it was.
        String created = recordInfo.getCreateTime();
        assertEquals("RecordInfo: id=rec1,name=talk,userId=bob,audio=ra_user_single,video=rv_none,status=rs_created",
                recordInfo.toString());
        bob.push(mic, new byte[100]);
        // Three seconds of clock with 100 bytes pushed make the next lookup report 100B 3s.
        SystemClock.sleep(3000);
        record.getRecordInfo("rec1");
        record.stopRecord("rec1");
        // Audio and time after stopRecord are not counted: the next lookup still shows 100B 3s,
        // not 150B 5s.
        bob.push(mic, new byte[50]);
        SystemClock.sleep(2000);
        record.getRecordInfo("rec1");
        record.deleteRecord("rec1");
        // A deleted record still answers lookups, with status rs_removed and its old size and
        // duration.
        record.getRecordInfo("rec1");
        deliver();
        assertEquals(List.of("create 0 rec1 rs_created 0B 0s", "info 0 rec1 rs_recording 100B 3s", "stop 0 rec1",
                "info 0 rec1 rs_availble 100B 3s", "delete 0 rec1", "info 0 rec1 rs_removed 100B 3s"), events);
        // recordInfo now holds the last lookup's info; the URL is built from room id, record id
        // and the webm file type.
        assertEquals("/records/r-200/rec1.webm", recordInfo.getUrl());
        assertEquals(created, recordInfo.getCreateTime());
        assertEquals("r-200", recordInfo.getRoomId());
    }

    @Test
    public void findRecordsPagesThroughTheRecordsMatchingTheCriteria() {
        // carol joins so that her record (rec3) can be created in the same room.
        RemotePeer.join("r-200", "carol", "Carol");
        record.createUserRecord(recordOf("bob", "talk"));
        record.createUserRecord(recordOf("bob", "demo"));
        record.createUserRecord(recordOf("carol", "talk"));
        deliver();
        events.clear();
        // Begin 1 with count 1 over bob's two records returns only rec2, while the callback's
        // total is still 2.
        record.findRecordInfos(1, 1, "{\"userId\":\"bob\"}");
        // Every key must match: only the talk records in r-200, rec1 and rec3.
        record.findRecordInfos(0, 10, "{\"name\":\"talk\",\"roomId\":\"r-200\"}");
        // An unknown key or a filter that is not JSON is refused at once and gives no callback, so
        // just two infos events follow.
        assertEquals(ErrorCode.Err_Invalid_Arg, record.findRecordInfos(0, 10, "{\"owner\":\"bob\"}"));
        assertEquals(ErrorCode.Err_Invalid_Arg, record.findRecordInfos(0, 10, "bob"));
        deliver();
        assertEquals(List.of("infos 0 1 2 [rec2]", "infos 0 0 2 [rec1, rec3]"), events);
    }

    @Test
    public void userLiveGoesOnAirStopsAndIsListedUntilDeleted() {
        RemotePeer.join("r-200", "carol", "Carol");
        AVDLive.LiveInfo info = liveOf("bob", "r-200");
        info.setPublishurl("rtmp://cdn.example/bob");
        assertEquals(0, live.createUserLive(info));
        live.createUserLive(liveOf("carol", "r-200"));
        SystemClock.sleep(2000);
        live.stopLive("live1");
        live.getLiveInfo("live1");
        live.findLiveInfos(1, 1, "");
        live.deleteLive("live1");
        live.findLiveInfos(0, 10, "{\"name\":\"show\"}");
        deliver();
        assertEquals(List.of("create 0 live1 ls_created 0s", "create 0 live2 ls_created 0s", "stop 0 live1",
                "info 0 live1 ls_stopped 2s", "infos 0 1 2 [live2]", "delete 0 live1", "infos 0 0 1 [live2]"), events);
        assertEquals("LiveInfo: id=live1,name=show,userId=bob,audio=ra_none,video=rv_main,status=ls_stopped",
                liveInfo.toString());
        assertEquals("rtmp://cdn.example/bob", liveInfo.getPublishurl());
        assertEquals("http://live.standin/r-200/live1.m3u8", liveInfo.getHlsurl());
    }

    @Test
    public void recordAndLiveRefuseUnknownIdsWrongStatesAndAStoppedEngine() {
        // Empty or null ids return 1008 synchronously and produce no callback.
        assertEquals(1008, record.stopRecord(""));
        assertEquals(1008, record.getRecordInfo(null));
        assertEquals(1008, record.deleteRecord(""));
        assertEquals(1008, live.stopLive(null));
        assertEquals(1008, live.getLiveInfo(""));
        assertEquals(1008, live.deleteLive(""));
        // With no record created yet, the call is accepted but its callback reports 1011.
        record.stopRecord("rec1");
        // carol has not joined in this test, so creation fails with 1011; the callback still
        // carries an info with an empty id, hence the double space.
        record.createUserRecord(recordOf("carol", "talk"));
        // The failed request used up no id, so bob's record becomes rec1.
        record.createUserRecord(recordOf("bob", "talk"));
        record.stopRecord("rec1");
        // A second stop or delete of the same record is accepted but fails in its callback with
        // 1015.
        record.stopRecord("rec1");
        record.deleteRecord("rec1");
        record.deleteRecord("rec1");
        // An unknown live id fails with 1011 and a null info, so only the prefix and code are
        // printed.
        live.getLiveInfo("live9");
        // A live in a room that was never scheduled fails in its callback with 404.
        live.createUserLive(liveOf("bob", "no-room"));
        deliver();
        assertEquals(List.of("stop 1011 rec1", "create 1011  rs_created 0B 0s", "create 0 rec1 rs_created 0B 0s",
                "stop 0 rec1", "stop 1015 rec1", "delete 0 rec1", "delete 1015 rec1", "info 1011",
                "create 404  ls_created 0s"), events);
        // Once the engine is uninitialised, both services refuse at once with Err_Not_Initialized.
        engine.uninit();
        assertEquals(ErrorCode.Err_Not_Initialized, record.createUserRecord(recordOf("bob", "talk")));
        assertEquals(ErrorCode.Err_Not_Initialized, live.findLiveInfos(0, 10, ""));
    }

    @Test
    public void outgoingCallBringsTheEndpointIntoTheRoomUntilHungUp() {
        User desk = new User("sip-1", "Desk", "");
        assertEquals(0, outgoing.createOutgoingUser("r-200", desk, "sip:1000@pbx", "me", "pw"));
        outgoing.getOutgoingUsers("r-200");
        outgoing.destoryOutgoingUser("r-200", "sip-1", "sip:1000@pbx");
        outgoing.getOutgoingUsers("r-200");
        deliver();
        assertEquals(List.of("call 0 r-200 sip-1 sip:1000@pbx", "users 0 r-200 [sip-1]",
                "hangup 0 r-200 sip-1 sip:1000@pbx", "users 0 r-200 []"), events);
        // bob was already in the room, so he sees the called user join and then leave.
        assertEquals(List.of("join sip-1", "leave sip-1"), bob.received);
    }

    @Test
    public void outgoingRefusesBadCallsAndAStoppedEngine() {
        User desk = new User("sip-1", "Desk", "");
        // An empty address is refused synchronously and produces no event.
        assertEquals(ErrorCode.Err_Invalid_Arg, outgoing.createOutgoingUser("r-200", desk, "", "me", "pw"));
        outgoing.createOutgoingUser("no-room", desk, "sip:1000@pbx", "me", "pw");
        // The user id bob is already in the room, so the call fails in its callback with
        // Err_User_DuplicateJoin.
        outgoing.createOutgoingUser("r-200", new User("bob", "Desk", ""), "sip:1000@pbx", "me", "pw");
        // Hanging up a user who was never called out reports 1011.
        outgoing.destoryOutgoingUser("r-200", "bob", "sip:1000@pbx");
        // An unscheduled room reports 404 with an empty list, printed as [].
        outgoing.getOutgoingUsers("no-room");
        deliver();
        assertEquals(List.of("call 404 no-room sip-1 sip:1000@pbx", "call " + ErrorCode.Err_User_DuplicateJoin
                + " r-200 bob sip:1000@pbx", "hangup 1011 r-200 bob sip:1000@pbx", "users 404 no-room []"), events);
        engine.uninit();
        assertEquals(ErrorCode.Err_Not_Initialized, outgoing.getOutgoingUsers("r-200"));
    }
}
