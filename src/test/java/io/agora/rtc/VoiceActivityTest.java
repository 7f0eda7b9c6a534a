/*
 * Feeds synthetic 10 ms frames through three voice activity detectors and checks, via runs, the
 * sequence of states each returns and the audio each hands out: AgoraAudioVadV2 directly,
 * AgoraAudioVadManager with a detector per channel and user plus dump files in a temporary folder,
 * and AgoraAudioVad, which returns null before initialize and after destroy. speech builds the
 * frames, its alternating quiet and loud runs setting where starts and stops land, and bytes
 * rebuilds the expected output audio from frame ranges.
 */
package io.agora.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice activity detection on 10 ms frames of 16 kHz PCM: v2 in Java, per user with dumps, and v1 in the engine. */
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
    /**
     * Gives the manager a fresh root for its vad_dump directory in each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Frames in runs, alternately quiet (under -70 dBFS) and loud (about -21 dBFS); each frame's samples carry its index. */
    static List<AudioFrame> speech(int... runs) {
        List<AudioFrame> frames = new ArrayList<>();
        for (int run = 0; run < runs.length; run++) {
            boolean loud = run % 2 == 1;
            for (int n = 0; n < runs[run]; n++) {
                // 320 bytes hold 160 16-bit samples, 10 ms at 16 kHz.
                ByteBuffer pcm = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.hasRemaining()) {
                    // frames.size() is this frame's index, so every sample of the loud frame at
                    // index 70 is 3070, which lets bytes match output audio frame by frame; quiet
                    // samples stay between 0 and 7.
                    pcm.putShort((short) (loud ? 3000 + frames.size() : frames.size() % 8));
                }
                // rewind puts the filled buffer back at position 0 so readers start at the first
                // sample.
                frames.add(new AudioFrame(0, 160, 2, 1, 16000, pcm.rewind(), 0, 0, 0, loud ? 106 : 50, loud ? 90 : 0, 0, 0));
            }
        }
        return frames;
    }

    static byte[] bytes(List<AudioFrame> frames, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joins the full 320-byte backing arrays of frames from index from up to, but not
        // including, to.
        frames.subList(from, to).forEach(frame -> out.writeBytes(frame.getBuffer().array()));
        return out.toByteArray();
    }

    static List<VadProcessResult> detect(List<AudioFrame> frames, Function<AudioFrame, VadProcessResult> detector) {
        return frames.stream().map(detector).collect(Collectors.toList());
    }

    /** The states given, as runs "STATE count". */
    static String runs(List<VadProcessResult> results) {
        StringBuilder runs = new StringBuilder();
        // A run ends where the next state differs or the list ends; states A, A, B give "A 2, B
        // 1".
        for (int i = 0, start = 0; i < results.size(); i++) {
            if (i + 1 == results.size() || results.get(i + 1).getState() != results.get(i).getState()) {
                runs.append(0 == start ? "" : ", ").append(results.get(i).getState()).append(' ').append(i + 1 - start);
                start = i + 1;
            }
        }
        return runs.toString();
    }

    /** A file of the dump for user in ch1. */
    byte[] dump(String user, String name) throws Exception {
        // Takes the first run directory found under the user's dump folder.
        File run = new File(folder.getRoot(), "vad_dump/ch1_" + user).listFiles()[0];
        return Files.readAllBytes(new File(run, name).toPath());
    }

    @Test
    public void v2FollowsSpeechAndStartsWithTheBufferedWindow() {
        // Frames 0-49 are quiet, 50-109 loud and 110-169 quiet: the start lands on frame 70 and
        // the stop on frame 142, the 33rd quiet frame, leaving 27 quiet frames after it.
        List<AudioFrame> frames = speech(50, 60, 60);
        List<VadProcessResult> results = detect(frames, new AgoraAudioVadV2(new AgoraAudioVadConfigV2())::processFrame);
        assertEquals("NONE_SPEAKING 70, START_SPEAKING 1, SPEAKING 71, STOP_SPEAKING 1, NONE_SPEAKING 27", runs(results));
        // The frame just before the start hands out no audio.
        assertArrayEquals(new byte[0], results.get(69).getOutFrame());
        // the 21st loud frame of 30 tips the start; the window is those 30 and the 16 before them
        assertArrayEquals(bytes(frames, 25, 71), results.get(70).getOutFrame());
        // The stop frame 142 hands out only its own 320 bytes.
        assertArrayEquals(bytes(frames, 142, 143), results.get(142).getOutFrame());
    }

    @Test
    public void v2IgnoresABurstTooShortToStartAndAPauseTooShortToStop() {
        // Twenty loud frames stop one short of the 21 that tipped the start above, so
        // NONE_SPEAKING is the only state.
        assertEquals("NONE_SPEAKING 120",
                runs(detect(speech(50, 20, 50), new AgoraAudioVadV2(new AgoraAudioVadConfigV2())::processFrame)));
        // the 30-frame pause fills less than half the 65-frame stop window; the last quiet run tips it
        assertEquals("NONE_SPEAKING 70, START_SPEAKING 1, SPEAKING 111, STOP_SPEAKING 1, NONE_SPEAKING 57",
                runs(detect(speech(50, 70, 30, 30, 60), new AgoraAudioVadV2(new AgoraAudioVadConfigV2())::processFrame)));
    }

    @Test
    public void managerDetectsPerUserAndDumpsWhatItProcessed() throws Exception {
        // With the flag true and the temporary folder as path, the manager writes the dumps read
        // below.
        AgoraAudioVadManager manager = new AgoraAudioVadManager(new AgoraAudioVadConfigV2(), true, folder.getRoot().getPath());
        List<AudioFrame> ann = speech(50, 60, 33);
        List<AudioFrame> bob = speech(80, 60, 3);
        List<VadProcessResult> bobs = new ArrayList<>();
        // For each index, bob's frame is processed under user 7 before ann's under user 42, so two
        // users of ch1 interleave while keeping separate state.
        List<VadProcessResult> anns = detect(ann, frame -> {
            bobs.add(manager.process("ch1", "7", bob.get(bobs.size())));
            return manager.process("ch1", "42", frame);
        });
        // ann's detector is deleted before destroy; bob's is left open.
        manager.delVadInstance("ch1", "42");
        manager.destroy();
        assertEquals("NONE_SPEAKING 70, START_SPEAKING 1, SPEAKING 71, STOP_SPEAKING 1", runs(anns));
        // bob's 80 quiet frames move his start to frame 100, and his last 3 quiet frames are too
        // few to stop.
        assertEquals("NONE_SPEAKING 100, START_SPEAKING 1, SPEAKING 42", runs(bobs));
        // source.pcm holds all 143 frames processed and label.txt one line per frame, while the
        // session file starts at frame 25, the same 46-frame window as in the v2 test.
        assertArrayEquals(bytes(ann, 0, 143), dump("42", "source.pcm"));
        assertEquals(143, new String(dump("42", "label.txt")).split("\n").length);
        assertArrayEquals(bytes(ann, 25, 143), dump("42", "vad_session_0.pcm"));
        // bob's session is still open when the manager is destroyed: release closes it
        assertArrayEquals(bytes(bob, 55, 143), dump("7", "vad_session_0.pcm"));
        for (String user : List.of("42", "7")) {
            // Both info files end alike apart from the session start, frame 70 for ann and 100 for
            // bob.
            assertTrue(new String(dump(user, "vad_info.txt")).endsWith("# Session 0 started at frame " + ("7".equals(user) ? 100 : 70)
                    + "\nSession 0: avg_rms=106, adaptive_start=71, adaptive_stop=71\n\n# Summary: Total 1 sessions, 143 frames\n"));
        }
    }

    @Test
    public void v1InTheEngineFollowsPcmEnergy() {
        AgoraAudioVad vad = new AgoraAudioVad();
        // Frames 0-29 quiet, 30-49 loud, 50-69 quiet; v1 starts on frame 35, the sixth loud frame,
        // and stops on frame 54, the fifth quiet one.
        List<AudioFrame> frames = speech(30, 20, 20);
        // Before initialize processPcmFrame returns null, and it does again after destroy.
        assertNull(vad.processPcmFrame(bytes(frames, 0, 1)));
        assertEquals(0, vad.initialize(new AgoraAudioVadConfig()));
        List<VadProcessResult> results = detect(frames, frame -> vad.processPcmFrame(frame.getBuffer().array()));
        assertEquals("NONE_SPEAKING 35, START_SPEAKING 1, SPEAKING 18, STOP_SPEAKING 1, NONE_SPEAKING 15", runs(results));
        // The start frame hands out 20 frames, 16 to 35.
        assertArrayEquals(bytes(frames, 16, 36), results.get(35).getOutFrame());
        vad.destroy();
        assertNull(vad.processPcmFrame(bytes(frames, 0, 1)));
    }
}
