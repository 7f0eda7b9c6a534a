/*
 * Checks MLocalRecord, which writes chosen room streams either to a file or to an app
 * StreamOutListener. setUp joins r-1 as u1, adds peers bob and carol, and has bob publish a screen
 * stream. Each test creates a recorder, selects streams by stream id or user id, pushes data
 * through the peers, and stops the recorder. It then checks that only selected data sent before
 * the stop came out. The last test covers the paths and ids that recorder calls refuse, and the
 * error codes they return.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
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

/** Local recording of the room's streams to a file or to the app's StreamOutListener. */
@RunWith(RobolectricTestRunner.class)
public class MLocalRecordTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AVDEngine engine = AVDEngine.instance();
    private MLocalRecord record;
    private RemotePeer bob;
    private RemotePeer carol;
    /**
     * Id of bob's screen stream, bob_desk, published in setUp so every test has a video stream to
     * select.
     */
    private String screen;

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(RuntimeEnvironment.getApplication(), null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-1");
        engine.scheduleRoom(info);
        Room room = Room.obtain("r-1");
        room.join(new User("u1", "Me", ""), "token", null);
        record = MLocalRecord.getRecord(room);
        bob = RemotePeer.join("r-1", "bob", "Bob");
        carol = RemotePeer.join("r-1", "carol", "Carol");
        screen = bob.publish("screen", "desk");
    }

    @After
    public void tearDown() {
        engine.uninit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 4x2 frame holding the 12 bytes of the text. */
    private static VideoRenderer.I420Frame frame(long pts, String yuv) {
        // A 4x2 I420 frame needs 8 Y, 2 U and 2 V bytes, 12 in all, with strides 4, 2 and 2.
        // copyFrom fills the planes from byte 0 of the text.
        return new VideoRenderer.I420Frame(pts, 4, 2, 0, new int[] {4, 2, 2}, null).copyFrom(yuv.getBytes(), 0);
    }

    private static String text(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so contains can find raw bytes inside the binary
        // file.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void recordSelectedStreamsToAFile() throws Exception {
        // The parent folders a/b do not exist yet; createRecorder creates them and the file at
        // once.
        File file = new File(tmp.getRoot(), "a/b/room.rec");
        String bobMic = bob.publish("audio", "mic");
        String carolMic = carol.publish("audio", "mic");
        // With a null id, a generated recorder id is returned and used for the selections below.
        String id = record.createRecorder(file.getPath(), null);
        assertTrue(file.isFile());
        assertEquals(0, record.selectVideo4Recorder(id, screen));
        // Audio is chosen by user id, so only carol's mic is recorded even though bob also
        // publishes one.
        assertEquals(0, record.selectAudio4Recorder(id, "carol"));
        bob.push(screen, frame(9, "YYYYYYYYUUVV"));
        bob.push(bobMic, "bob-pcm".getBytes());
        carol.push(carolMic, "carol-pcm".getBytes());
        assertEquals(0, record.stopRecorder(id));
        carol.push(carolMic, "late-pcm".getBytes());
        String written = text(file);
        assertTrue(written.contains("bob_desk") && written.contains("YYYYYYYYUUVV"));
        assertTrue(written.contains("carol_mic") && written.contains("carol-pcm"));
        // Neither the unselected bob-pcm nor the late-pcm pushed after stopRecorder reaches the
        // file.
        assertFalse(written.contains("bob-pcm") || written.contains("late-pcm"));
    }

    @Test
    public void recordToTheAppsListener() {
        final List<String> out = new ArrayList<>();
        MLocalRecord.StreamOutListener listener = new MLocalRecord.StreamOutListener() {
            @Override public void videoStreamOut(String rec, long ts, int w, int h, boolean key, byte[] data, int size) {
                out.add(rec + " video " + ts + " " + w + "x" + h + " " + new String(data, 0, size));
            }
            @Override public void audioStreamOut(String rec, long ts, int type, int channel, byte[] data, int size) {
                out.add(rec + " audio " + new String(data, 0, size));
            }
        };
        // createRecorder2 returns the id it was given.
        assertEquals("mine", record.createRecorder2(listener, "mine", false));
        // This selection also covers audio published after it (bob's mic comes later) and leaves
        // out u1's own.
        assertEquals(0, record.selectAllAudioWithoutMe4Recorder("mine"));
        assertEquals(0, record.selectVideo4Recorder("mine", screen));
        String bobMic = bob.publish("audio", "mic");
        bob.push(screen, frame(3, "YYYYYYYYUUVV"));
        bob.push(bobMic, "bob-pcm".getBytes());
        carol.push(carol.publish("audio", "mic"), "carol-pcm".getBytes());
        assertEquals(0, record.stopRecorderAll());
        bob.push(bobMic, "late-pcm".getBytes());
        // Output arrives in push order, and nothing is sent after stopRecorderAll.
        assertEquals(List.of("mine video 3 4x2 YYYYYYYYUUVV", "mine audio bob-pcm", "mine audio carol-pcm"), out);
    }

    @Test
    public void recorderPathsAndIds() throws Exception {
        // An empty path and a path that is a folder are both refused with an empty id.
        assertEquals("", record.createRecorder("", null));
        assertEquals("", record.createRecorder(tmp.getRoot().getPath(), null));
        assertEquals("", record.createRecorder2(null, null, false));
        File bare = new File("bare.rec");
        try {
            // A relative path resolves against the working directory, so the file is deleted in
            // finally.
            assertEquals("b", record.createRecorder("bare.rec", "b"));
            assertTrue(bare.isFile());
        } finally {
            bare.delete();
        }
        // Id b is already taken, so even a valid new file gets an empty id.
        assertEquals("", record.createRecorder(tmp.newFile().getPath(), "b"));
        // An empty recorder id or a null stream gives -1, while an unknown stream id gives
        // Err_Not_Found.
        assertEquals(-1, record.selectVideo4Recorder("", screen));
        assertEquals(-1, record.selectVideo4Recorder("b", null));
        assertEquals(ErrorCode.Err_Not_Found, record.selectVideo4Recorder("b", "bob_nope"));
        assertEquals(ErrorCode.Err_Not_Found, record.selectAudio4Recorder("b", null));
        assertEquals(ErrorCode.Err_Not_Found, record.selectAllAudio4Recorder("ghost"));
        assertEquals(-1, record.stopRecorder(null));
        assertEquals(ErrorCode.Err_Not_Found, record.stopRecorder("ghost"));
        // Stopping removes the recorder, so a second stop on b finds nothing.
        assertEquals(0, record.stopRecorder("b"));
        assertEquals(ErrorCode.Err_Not_Found, record.stopRecorder("b"));
    }
}
