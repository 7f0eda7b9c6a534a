/*
 * Exercises the AVDEngine singleton under Robolectric: the init forms, argument checks, uninit
 * dropping queued callbacks, options, logging and dump files, room directory calls and user info.
 * Listener results arrive on the main looper, and each test calls deliver to run them before it
 * checks the Recorder's event list. The engine is shared by all tests, so setUp resets
 * ShadowAVDEngine and tearDown uninits the engine, leaving each test to start from an engine that
 * is not working.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

import standin.ShadowAVDEngine;

/**
 * The Robolectric runner supplies the Android classes and the shadows used here, such as ShadowLog
 * and ShadowMediaCodecList.
 */
@RunWith(RobolectricTestRunner.class)
public class AVDEngineTest {
    /**
     * Gives each test a fresh directory, removed afterwards, for the log and dump paths.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same singleton in every test, so state carries over unless tearDown clears it.
     */
    private final AVDEngine engine = AVDEngine.instance();

    /** Records what reaches the app's listeners, and on which thread. */
    static class Recorder implements AVDEngine.Listener, AVDEngine.GetUsersCountResult {
        /**
         * Kept in arrival order, so tests compare the whole sequence and not just membership.
         */
        final List<String> events = new ArrayList<>();
        /**
         * These three hold the payload of the latest matching callback and are overwritten by each
         * later one.
         */
        RoomInfo room;
        List<RoomInfo> found;
        String scheduled;

        private void add(String event) {
            // Fails if a callback runs on any thread other than the main one.
            assertEquals("callbacks run on the main thread", Looper.getMainLooper(), Looper.myLooper());
            events.add(event);
        }

        @Override public void onInitResult(int code) { add("init " + code); }
        @Override public void onUninitResult(int code) { add("uninit " + code); }
        @Override public void onGetRoomResult(int code, RoomInfo info) { room = info; add("room " + code); }
        @Override public void onFindRoomsResult(int code, List<RoomInfo> result) { found = result; add("find " + code); }
        @Override public void onScheduleRoomResult(int code, String id) { scheduled = id; add("schedule " + code); }
        @Override public void onCancelRoomResult(int code, String id) { add("cancel " + code + " " + id); }
        @Override public void onGetUsersCountResult(int code, int count, String ids) { add("count " + code + " " + count + " " + ids); }
    }

    private final Recorder recorder = new Recorder();

    /**
     * Runs every task queued on the main looper; results the engine has posted stay unseen until
     * this is called.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Resets the shadow before each test because the engine singleton outlives single tests.
        ShadowAVDEngine.reset();
    }

    @After
    public void tearDown() {
        // Without this uninit, the next test's init would be refused with 1003, as the second init
        // is in initRefusesBadArgumentsAndASecondInit.
        engine.uninit();
    }

    @Test
    public void libraryNameChosenBeforeTheEngineIsMadeIsTheOneLoaded() throws Exception {
        // The name must be set before construction, so a new engine is built by reflection instead
        // of reusing the singleton; the finally block restores the name for later tests.
        AVDEngine.setSOName("my_engine");
        try {
            Constructor<AVDEngine> make = AVDEngine.class.getDeclaredConstructor();
            make.setAccessible(true);
            make.newInstance();
        } finally {
            AVDEngine.setSOName("cn_priladex_avd_so");
        }
        boolean loaded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVDEngine")) {
            // The |= keeps the result true once any log line under the tag matches.
            loaded |= item.msg.startsWith("loadLibrary my_engine.so");
        }
        assertTrue(loaded);
    }

    @Test
    public void initInEachFormReportsToTheListener() {
        // Init returns 0 at once, but the matching "init 0" event is recorded only after deliver.
        assertEquals(0, engine.init(context, recorder, "https://avd.example", "secret", "app"));
        deliver();
        assertTrue(engine.isWorking());
        assertEquals("true", engine.getOption(AVDEngine.Option.eo_camera_mode_frontback));
        engine.uninit();
        deliver();
        assertEquals(0, engine.init(context, recorder, "https://avd.example", "secret", "app", false));
        deliver();
        engine.uninit();
        deliver();
        assertEquals(0, engine.init(context, recorder, "https://avd.example", "token"));
        deliver();
        engine.uninit();
        deliver();
        assertEquals(0, engine.initWithOEM(context, recorder, "https://avd.example", "oem", true));
        deliver();
        // The expected list holds no uninit entries, so an onUninitResult reaching the listener
        // would fail this test.
        assertEquals(List.of("init 0", "init 0", "init 0", "init 0"), recorder.events);
    }

    @Test
    public void initRefusesBadArgumentsAndASecondInit() {
        // A null context and an empty URL both give 1008 and leave the engine not working.
        assertEquals(1008, engine.init(null, recorder, "https://avd.example", "token"));
        assertEquals(1008, engine.init(context, recorder, "", "token"));
        assertFalse(engine.isWorking());
        assertEquals(0, engine.init(context, recorder, "https://avd.example", "token"));
        Recorder second = new Recorder();
        // A second init while working returns 1003; later results still go to the first listener,
        // and the second never hears anything.
        assertEquals(1003, engine.init(context, second, "https://other.example", "token"));
        engine.scheduleRoom(new RoomInfo());
        deliver();
        assertEquals(List.of("init 0", "schedule 0"), recorder.events);
        assertTrue(second.events.isEmpty());
    }

    @Test
    public void uninitStopsTheEngineAndItsCallbacks() {
        engine.init(context, recorder, "https://avd.example", "token");
        engine.scheduleRoom(new RoomInfo());
        // Uninit runs before deliver, so the queued init and schedule results are both dropped,
        // and a fresh init then succeeds.
        engine.uninit();
        deliver();
        assertFalse(engine.isWorking());
        assertTrue("queued callbacks are dropped after uninit", recorder.events.isEmpty());
        assertEquals(0, engine.init(context, recorder, "https://avd.example", "token"));
    }

    @Test
    public void optionsComeBackFromTheirGetters() {
        // Registers a video/avc encoder before init; with it present the test expects
        // eo_video_codec_support_h264hw to read "true".
        MediaCodecInfo hwEncoder = MediaCodecInfoBuilder.newBuilder().setName("OMX.vendor.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).build())
                .build();
        ShadowMediaCodecList.addCodec(hwEncoder);
        engine.init(context, recorder, "https://avd.example", "token");
        assertEquals(0, engine.setOption(AVDEngine.Option.eo_video_codec_priority, "2"));
        assertEquals("2", engine.getOption(AVDEngine.Option.eo_video_codec_priority));
        assertEquals(0, engine.setOption(AVDEngine.Option.eo_test_rtc_string_1, "probe"));
        // Option values round-trip as strings, so the integer option set with "7" reads back "7".
        assertEquals(0, engine.setOption(AVDEngine.Option.eo_test_rtc_int_1, "7"));
        assertEquals("probe", engine.getOption(AVDEngine.Option.eo_test_rtc_string_1));
        assertEquals("7", engine.getOption(AVDEngine.Option.eo_test_rtc_int_1));
        assertEquals("true", engine.getOption(AVDEngine.Option.eo_video_codec_support_h264hw));
        // A null option or a null value is refused with 1008.
        assertEquals(1008, engine.setOption(null, "1"));
        assertEquals(1008, engine.setOption(AVDEngine.Option.eo_video_codec_priority, null));
    }

    @Test
    public void logsDumpsVersionAndErrorMessages() throws Exception {
        File log = new File(tmp.getRoot(), "sdk.log");
        engine.init(context, recorder, "https://avd.example", "token");
        // At LS_INFO the info line is written and the verbose one is left out; the file is read
        // straight after the Tlog calls, so the test relies on those writes already being in the
        // file.
        assertEquals(0, engine.setLogParams("LS_INFO", log.getPath()));
        Tlog.i("Job", "kept line");
        Tlog.v("Job", "verbose line");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("systeminfo: ["));
        assertTrue(text.contains("LS_INFO Job::kept line"));
        assertFalse(text.contains("verbose line"));

        assertEquals(new File(tmp.getRoot(), "a.dmp").getPath(),
                engine.setDumpFile(new File(tmp.getRoot(), "a.dmp").getPath()));
        // A full path in an existing directory comes back unchanged, while a path whose parent
        // directory is missing gives an empty string.
        assertEquals("", engine.setDumpFile(new File(tmp.getRoot(), "none/a.dmp").getPath()));
        // A directory path ending in a slash gets a generated name: the prefix in the pattern, the
        // version, then a timestamp.
        String generated = engine.setDumpFile(tmp.getRoot().getPath() + "/");
        Matcher name = Pattern.compile("3TeeOpenAVD_" + Pattern.quote(engine.getVersion()) + "_(.+)\\.dmp$")
                .matcher(generated);
        assertTrue(generated, name.find());
        // The stamp is parsed with HH and must lie within 60 seconds of now, so a 15:04 time
        // written as 03:04 would be 12 hours off and fail.
        long stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(name.group(1)).getTime();
        assertTrue("the name carries the 24-hour time", Math.abs(System.currentTimeMillis() - stamp) < 60_000);

        assertFalse(engine.getVersion().isEmpty());
        // The message for an error code is the constant's own name.
        assertEquals("Err_Invalid_Arg", AVDEngine.getErrorMessage(ErrorCode.Err_Invalid_Arg));
    }

    @Test
    public void roomDirectoryResultsReachTheListener() {
        engine.init(context, recorder, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setAppRoomId("app-7");
        info.setRoomName("weekly");
        info.setRoomTopic("planning");
        info.setHostPassword("host-pw");
        info.setConfPassword("conf-pw");
        info.setMaxAttendee(12);
        assertEquals(0, engine.scheduleRoom(info));
        deliver();
        // The schedule result carries the new room id, taken here for the later calls.
        String roomId = recorder.scheduled;
        assertNotNull(roomId);

        engine.getRoomByRoomId(roomId);
        deliver();
        assertEquals("weekly", recorder.room.getRoomName());
        assertEquals("host-pw", recorder.room.getHostPassword());
        assertEquals("conf-pw", recorder.room.getConfPassword());
        // The lookup returns the fields set before scheduling, passwords and attendee limit
        // included.
        assertEquals(12, recorder.room.getMaxAttendee());

        // Cleared so the final null check shows that the lookup after cancel delivered no room.
        recorder.room = null;
        engine.getRoomByAppRoomId("app-7");
        engine.findRooms("plan");
        // The count result goes to the object passed in, here the same recorder, with count 0 and
        // the room id.
        engine.getUsersCount(roomId, recorder);
        engine.cancelRoom(roomId);
        engine.getRoomByRoomId(roomId);
        deliver();
        // Results arrive in call order; the lookup after cancel reports Err_Room_None.
        assertEquals(List.of("init 0", "schedule 0", "room 0", "room 0", "find 0", "count 0 0 " + roomId,
                "cancel 0 " + roomId, "room " + ErrorCode.Err_Room_None), recorder.events);
        assertNull(recorder.room);
        assertEquals(1, recorder.found.size());
        assertEquals(roomId, recorder.found.get(0).getRoomId());
    }

    @Test
    public void ownUserInfoComesBack() {
        engine.init(context, recorder, "https://avd.example", "token");
        // The user takes an id, a name and user data; getUserInfo answers synchronously, so no
        // deliver is needed.
        User me = new User("u1", "Ann", "desk 4");
        me.getStatus().setStatus(User.UserStatus.camera_has);
        assertEquals(0, engine.setUserInfo(me));
        User back = engine.getUserInfo();
        assertEquals("Ann", back.getUserName());
        assertEquals("desk 4", back.getUserData());
        assertTrue(back.getStatus().hasCamera());
    }
}
