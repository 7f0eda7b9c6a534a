/*
 * Checks the importer, which joins a room and publishes the frames it is fed without a full
 * engine, together with the RolePrivilege bit flags. setUp schedules r-7 through the full engine
 * and uninits it again, so during tests only the importer's own initEngine runs; tearDown uninits
 * that too and drains the main looper. Importer callbacks are posted to the main looper, so
 * joined() calls deliver() after initEngine and again after join before handing back the importer.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** The engine-less importer, and the role and privilege flags. */
@RunWith(RobolectricTestRunner.class)
public class AVImporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback results in the order deliver() runs them.
     */
    private final List<String> results = new ArrayList<>();

    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        // The room is scheduled on the server by an app with a full engine.
        AVDEngine.instance().init(context, null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-7");
        AVDEngine.instance().scheduleRoom(info);
        AVDEngine.instance().uninit();
    }

    @After
    public void tearDown() {
        AVImporter.uninitEngine();
        deliver();
    }

    /**
     * Any peer meant to watch must join r-7 before this, so that it sees imp's streams and its
     * later leave.
     */
    private AVImporter joined() {
        AVImporter.initEngine(context, "https://avd.example", "token", "", ret -> results.add("engine " + ret));
        deliver();
        AVImporter importer = AVImporter.obtain("r-7");
        importer.join(new User("imp", "Importer", ""), (roomId, ret) -> results.add("join " + roomId + " " + ret));
        deliver();
        return importer;
    }

    @Test
    public void importerJoinsARoomAndPublishesWhatItIsFed() {
        RemotePeer viewer = RemotePeer.join("r-7", "bob", "Bob");
        AVImporter importer = joined();
        assertEquals(List.of("engine 0", "join r-7 0"), results);
        assertTrue(importer.isWorking());
        // The importer's streams are named from its user id, imp_video and imp_audio.
        List<Object> video = viewer.subscribe("imp_video");
        List<Object> audio = viewer.subscribe("imp_audio");

        byte[] pcm = {1, 2, 3, 4, 5, 6};
        // Only the first 4 of the 6 bytes are sent, so the viewer receives {1, 2, 3, 4}.
        assertEquals(0, importer.audio_inputPCMFrame(0, 16000, 1, pcm, 4));
        // A 4x2 I420 frame needs 4*2*3/2 = 12 bytes: 8 luma bytes and two 2-byte chroma planes.
        byte[] i420 = new byte[4 * 2 * 3 / 2];
        i420[0] = 9;
        assertEquals(0, importer.video_inputRAWFrame(1, 4, 2, i420, 0, i420.length, false,
                FakeVideoCapturer.FourccType.ft_I420));
        // An H.264 frame reaches the viewer as its raw 5 bytes.
        assertEquals(0, importer.video_input264Frame(2, 4, 2, new byte[] {0, 0, 0, 1, 0x65}, 5));
        // A raw frame labelled as H264 is refused with 1009.
        assertEquals(1009, importer.video_inputRAWFrame(3, 4, 2, i420, 0, i420.length, false,
                FakeVideoCapturer.FourccType.ft_H264));
        // With audio disabled the next PCM frame is not delivered, so the viewer keeps a single
        // audio frame.
        importer.enableAudio(false);
        importer.audio_inputPCMFrame(4, 16000, 1, pcm, 6);

        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) audio.get(0));
        assertEquals(1, audio.size());
        VideoRenderer.I420Frame frame = (VideoRenderer.I420Frame) video.get(0);
        assertEquals(4, frame.width);
        assertEquals(9, frame.yuvPlanes[0].get(0));
        assertEquals(5, ((byte[]) video.get(1)).length);

        // Destroying the importer takes it out of the room; the viewer's last note is imp leaving.
        AVImporter.destoryImporter(importer);
        assertFalse(viewer.received.isEmpty());
        assertEquals("leave imp", viewer.received.get(viewer.received.size() - 1));
        AVImporter.uninitEngine();
        assertFalse(AVImporter.isEngineWorking());
    }

    @Test
    public void importerRefusesWhatItCannotDo() {
        assertNull("no importer before initEngine", AVImporter.obtain("r-7"));
        // initEngine accepts a null callback.
        AVImporter.initEngine(context, "https://avd.example", "token", "", null);
        AVImporter lost = AVImporter.obtain("no-such-room");
        // An importer that has not joined refuses frames with Err_Wrong_Status.
        assertEquals(ErrorCode.Err_Wrong_Status, lost.audio_inputPCMFrame(0, 16000, 1, new byte[4], 4));
        // Joining a room that was never scheduled fails in the callback with Err_Room_None.
        lost.join(new User("imp", "Importer", ""), (roomId, ret) -> results.add("join " + roomId + " " + ret));
        deliver();
        assertEquals(List.of("join no-such-room " + ErrorCode.Err_Room_None), results);

        AVImporter importer = AVImporter.obtain("r-7");
        // The join is still undelivered, yet frame sizes are checked: length 4 over a 2-byte
        // buffer and 10 bytes for a 640x480 frame both give Err_Invalid_Arg.
        importer.join(new User("imp", "Importer", ""), null);
        assertEquals(ErrorCode.Err_Invalid_Arg, importer.audio_inputPCMFrame(0, 16000, 1, new byte[2], 4));
        assertEquals(ErrorCode.Err_Invalid_Arg, importer.video_inputRAWFrame(0, 640, 480, new byte[10], 0, 10,
                false, FakeVideoCapturer.FourccType.ft_I420));
    }

    @Test
    public void refusedSecondJoinLeavesTheFirstJoinsCallback() {
        AVImporter.initEngine(context, "https://avd.example", "token", "", null);
        AVImporter importer = AVImporter.obtain("r-7");
        importer.join(new User("imp", "Importer", ""), (roomId, ret) -> results.add("join " + roomId + " " + ret));
        // A second join while the first is pending returns Err_Wrong_Status at once and leaves the
        // first callback in place, which still reports 0.
        assertEquals(ErrorCode.Err_Wrong_Status, importer.join(new User("imp", "Importer", ""), null));
        deliver();
        assertEquals(List.of("join r-7 0"), results);
    }

    @Test
    public void importerLogParamsSetTheLogFile() throws Exception {
        File log = new File(tmp.getRoot(), "importer.log");
        // The log file is written during setLogParams itself, since it is read right after the
        // call.
        assertEquals(0, AVImporter.setLogParams(log.getPath(), "LS_INFO"));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("systeminfo: ["));
    }

    @Test
    public void rolesAndPrivilegeFlags() {
        // The flags combine as bits: two are set here, and kickoutuser stays clear.
        int mask = RolePrivilege.setFlag(0, RolePrivilege.privilege_room_grantrole);
        mask = RolePrivilege.setFlag(mask, RolePrivilege.privilege_chat_publicsmessage);
        assertFalse(RolePrivilege.hasFlag(mask, RolePrivilege.privilege_room_kickoutuser));
        assertFalse(RolePrivilege.hasFlag(RolePrivilege.clearFlag(mask, RolePrivilege.privilege_chat_publicsmessage),
                RolePrivilege.privilege_chat_publicsmessage));

        RolePrivilege roles = new RolePrivilege();
        assertEquals(0, roles.updateRolePrivileges("guest", mask));
        assertEquals(mask, roles.getRolePrivileges("guest"));
        assertEquals(0, roles.setDefaultRole("guest"));
        assertEquals("guest", roles.getDefaultRole());
        // A role name that was never given privileges is refused with Err_Not_Found, both as the
        // default role and as a user's role.
        assertEquals(ErrorCode.Err_Not_Found, roles.setDefaultRole("nobody"));
        assertEquals(ErrorCode.Err_Not_Found, roles.updateUserRole("u1", "nobody"));
        assertEquals(0, roles.updateUserRole("u1", "guest"));
        // The guest mask lacks grantprivilege, so the check returns false.
        assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_grantprivilege));
    }
}
