package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.RemotePeer;
import standin.ShadowAVDEngine;

/** Audio jobs: microphone and speaker, remote microphones, levels and mixed PCM, routes, external capture. */
@RunWith(RobolectricTestRunner.class)
public class MAudioTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AVDEngine engine = AVDEngine.instance();
    /**
     * Callbacks append here in arrival order, and tests compare the whole list, so an extra or
     * reordered callback fails the test.
     */
    private final List<String> events = new ArrayList<>();
    private Room room;
    private MAudio audio;
    private RemotePeer bob;

    /**
     * Listener callbacks are posted to the main looper, so events stays empty of them until this
     * idles it; every test calls it before asserting on events.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 16-bit little-endian PCM frame of count samples of one value. */
    private static byte[] frame(int value, int count) {
        // Each sample takes two bytes, low byte first. Example: 10000 is 0x2710, so each pair is
        // 0x10, 0x27.
        byte[] pcm = new byte[2 * count];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) value;
            pcm[i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    private static int sample(byte[] pcm, int at) {
        // The low byte is masked so it does not sign-extend, and the shifted high byte carries the
        // sign. For example, bytes 0xF0, 0xD8 read back as -10000.
        return (short) ((pcm[2 * at] & 0xff) | (pcm[2 * at + 1] << 8));
    }

    @Before
    public void setUp() {
        ShadowAVDEngine.reset();
        engine.init(context, null, "https://avd.example", "token");
        RoomInfo info = new RoomInfo();
        info.setRoomId("r-1");
        // r-1 is scheduled, obtained and joined as u1 before bob joins. Bob's log therefore holds
        // only what happens after his own join.
        engine.scheduleRoom(info);
        room = Room.obtain("r-1");
        room.join(new User("u1", "Me", ""), "token", null);
        bob = RemotePeer.join("r-1", "bob", "Bob");
        audio = MAudio.getAudio(room);
        audio.setListener(new MAudio.Listener() {
            @Override public void onMicrophoneStatusNotify(Device.DeviceStatus status, String deviceId) { events.add(status + " " + deviceId); }
            @Override public void onAudioLevelMonitorNotify(MAudio.AudioInfo info) { events.add("levels " + info.getInputLevel() + " " + info.getOutputLevel() + " " + new TreeMap<>(info.getActiveStreams())); }
            @Override public void onOpenMicrophoneResult(int reason) { events.add("open " + reason); }
            @Override public void onCloseMicrophoneResult(int reason) { events.add("close " + reason); }
        });
    }

    @After
    public void tearDown() {
        engine.uninit();
        deliver();
    }

    @Test
    public void microphoneAndSpeaker() {
        assertFalse(audio.isOpenMicrophone());
        // A second open or close while already in that state is refused with Err_Wrong_Status and
        // sends nothing more to peers.
        assertEquals(0, audio.openMicrophone());
        assertEquals(ErrorCode.Err_Wrong_Status, audio.openMicrophone());
        assertTrue(audio.isOpenMicrophone());
        assertEquals(0, audio.closeMicrophone());
        assertEquals(ErrorCode.Err_Wrong_Status, audio.closeMicrophone());
        assertEquals(Device.DeviceStatus.closed, audio.getMicrophoneStatus());
        assertFalse(audio.isOpenMicrophone());
        deliver();
        // Each result callback ("open 0") comes before the matching status change, and the local
        // stream shows up as u1_mic both here and in bob's log.
        assertEquals(List.of("open 0", "published u1_mic", "close 0", "closed u1_mic"), events);
        assertEquals(List.of("publish u1_mic", "unpublish u1_mic"), bob.received);

        // Mute state is kept apart from open and close: muting succeeds here while the microphone
        // is closed.
        assertEquals(0, audio.muteMicrophone());
        assertTrue(audio.ismuteMicrophone());
        audio.unmuteMicrophone();
        assertFalse(audio.ismuteMicrophone());
        assertEquals(0, audio.muteSpeaker());
        assertTrue(audio.ismuteSpeaker());
        audio.unmuteSpeaker();
        assertFalse(audio.ismuteSpeaker());
        // After uninit the engine shadow holds no listeners; tearDown then calls uninit a second
        // time.
        engine.uninit();
        assertEquals(0, ShadowAVDEngine.heldListeners());
    }

    @Test
    public void remoteMicrophones() {
        RemotePeer carol = RemotePeer.join("r-1", "carol", "Carol");
        String mic = bob.publish("audio", "mic");
        // Three cases: published for a peer with a live mic, unpublished for a member with none,
        // and disabled for a user not in the room.
        assertEquals(Device.DeviceStatus.published, audio.getRemoteMicrophoneStatus("bob"));
        assertEquals(Device.DeviceStatus.unpublished, audio.getRemoteMicrophoneStatus("carol"));
        assertEquals(Device.DeviceStatus.disabled, audio.getRemoteMicrophoneStatus("nobody"));
        // The remote commands are delivered to the target peer as "close/open microphone by u1".
        // An unknown user gets Err_Not_Found and nothing is sent.
        assertEquals(0, audio.remotecmdCloseMicrophone("bob"));
        assertEquals(0, audio.remotecmdOpenMicrophone("carol"));
        assertEquals(ErrorCode.Err_Not_Found, audio.remotecmdOpenMicrophone("nobody"));
        bob.unpublish(mic);
        deliver();
        // After bob unpublishes, his microphone is reported as ready, not unpublished.
        assertEquals(List.of("published bob_mic", "ready bob_mic"), events);
        assertEquals(List.of("join carol", "close microphone by u1"), bob.received);
        assertEquals(List.of("publish bob_mic", "open microphone by u1", "unpublish bob_mic"), carol.received);
    }

    @Test
    public void levelMonitorAndMixedPcm() {
        List<String> mixed = new ArrayList<>();
        assertEquals(0, audio.setMixerDataListener(new MAudio.MixerDataListener() {
            @Override public void onAudioParam(int sampleRate, int channels) { mixed.add(sampleRate + " Hz " + channels); }
            @Override public void onAudioData(long timestamp, byte[] pcm, int size) { mixed.add(timestamp + " ms " + size + " " + sample(pcm, 0) + " " + sample(pcm, size / 2 - 1)); }
        }));
        RemotePeer carol = RemotePeer.join("r-1", "carol", "Carol");
        String b = bob.publish("audio", "mic");
        String c = carol.publish("audio", "mic");
        // Monitoring starts after both mics are published. Each of the six pushes below then
        // yields exactly one levels event.
        assertEquals(0, audio.monitorAudioLevel());
        assertTrue(audio.ismonitorAudioLevel());
        // Traced mix values: 10000 + (-6000) gives 4000. 30000 + 20000 clips to 32767 for carol's
        // 80 samples, and bob's last sample stays 30000 because carol's frame is half as long.
        bob.push(b, frame(10000, 160));
        carol.push(c, frame(-6000, 160));
        bob.push(b, frame(30000, 160));
        carol.push(c, frame(20000, 80));
        bob.push(b, frame(100, 160));
        bob.push(b, frame(200, 160));
        assertEquals(0, audio.unmonitorAudioLevel());
        assertFalse(audio.ismonitorAudioLevel());
        // Both the monitor and the mixer listener are off before carol's last push, so frame 300
        // shows in neither list.
        assertEquals(0, audio.setMixerDataListener(null));
        carol.push(c, frame(300, 160));
        deliver();
        // Every mixed frame is 320 bytes (160 samples), and timestamps step by 10 ms.
        assertEquals(List.of("16000 Hz 1", "0 ms 320 4000 4000", "10 ms 320 32767 30000", "20 ms 320 100 100"), mixed);
        // Stream levels match |sample| × 10 / 32767 rounded down: 10000→3, 6000→1, 30000→9,
        // 20000→6, 100→0. The output level of 10 matches the clipped 32767 mix, and 1 matches the
        // 4000 mix.
        assertEquals(List.of("published bob_mic", "published carol_mic",
                "levels 0 0 {bob_mic=3}", "levels 0 1 {bob_mic=3, carol_mic=1}",
                "levels 0 1 {bob_mic=9, carol_mic=1}", "levels 0 10 {bob_mic=9, carol_mic=6}",
                "levels 0 10 {bob_mic=0, carol_mic=6}", "levels 0 0 {bob_mic=0, carol_mic=6}"), events);
    }

    @Test
    public void externalCaptureFeedsTheMicrophone() {
        // The capturer is a shared instance. Enabling it does not start it; only an open
        // microphone does.
        FakeAudioCapturer capturer = FakeAudioCapturer.instance();
        byte[] frame = frame(16000, 160);
        assertEquals(0, capturer.enable(true));
        assertFalse(capturer.isRunning());
        // Before the microphone opens, frames are refused with Err_Wrong_Status and the room has
        // no audio stats yet.
        assertEquals(ErrorCode.Err_Wrong_Status, capturer.inputCapturedFrame(0, 16000, 1, frame, 320));
        assertNull(room.getAudioStats());
        audio.openMicrophone();
        assertTrue(capturer.isRunning());
        assertEquals(0, capturer.inputCapturedFrame(0, 16000, 1, frame, 320));
        // A size of 321 is one byte more than the 320-byte array holds and is refused.
        assertEquals(ErrorCode.Err_Invalid_Arg, capturer.inputCapturedFrame(0, 16000, 1, frame, 321));
        // Offset 1 with length 3 fits the 4-byte array. Offset 2 with length 3 would run past its
        // end and is refused.
        assertEquals(0, capturer.inputAACFrame(0, 44100, 2, new byte[] {1, 2, 3, 4}, 1, 3));
        assertEquals(ErrorCode.Err_Invalid_Arg, capturer.inputAACFrame(0, 44100, 2, new byte[4], 2, 3));
        String b = bob.publish("audio", "mic");
        bob.push(b, frame(-8000, 80));
        NetworkStats.MediaStats stats = room.getAudioStats();
        // Sent is 8 × (320 PCM bytes + 3 AAC bytes). Received is 8 × 160 bytes from bob's
        // 80-sample frame. Input level 16000 → 4 and output level 8000 → 2 follow the same
        // ×10/32767 rule.
        assertEquals(8 * (320 + 3), stats.getBps_sent());
        assertEquals(8 * 160, stats.getBps_received());
        assertEquals(4, stats.getAudio_input_level());
        assertEquals(2, stats.getAudio_output_level());
        audio.muteMicrophone();
        // While muted, a frame is still accepted (returns 0) but is not forwarded, so bob's log
        // has only one pcm entry.
        assertEquals(0, capturer.inputCapturedFrame(0, 16000, 1, frame, 320));
        assertEquals(List.of("publish u1_mic", "pcm u1_mic 320 bytes", "aac u1_mic 3 bytes"), bob.received);
        assertEquals(0, capturer.enable(false));
        assertFalse(capturer.isRunning());
        assertEquals(ErrorCode.Err_Wrong_Status, capturer.inputCapturedFrame(0, 16000, 1, frame, 320));
        audio.closeMicrophone();
        // Stats exist only while the microphone is open.
        assertNull(room.getAudioStats());
    }

    private void broadcast(String action, String extra, int value) {
        // The looper is idled right after sending, so registered receivers have run before the
        // caller asserts.
        context.sendBroadcast(new Intent(action).putExtra(extra, value));
        deliver();
    }

    private void bluetooth(int state) {
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.EXTRA_STATE, state);
    }

    private void sco(int state) {
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    @Test
    public void speakerHeadsetAndBluetoothRoutes() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            audio.setAutoRoute(false);
        } catch (IllegalArgumentException registeredInAnEarlierTest) {
            // One AudioRoute serves the process; its receiver went with the test that built it.
            ReflectionHelpers.setField(AudioRoute.instance(), "autoRoute", false);
        }
        // With hands-free on and auto route on, and no headset present, output goes to the
        // speaker.
        audio.setHandFree(true);
        audio.setAutoRoute(true);
        assertTrue(audio.isAutoRoute());
        assertTrue(manager.isSpeakerphoneOn());
        // The shadow's wired-headset flag is set before each plug broadcast, so both say the same
        // thing when the receiver runs.
        manager.setWiredHeadsetOn(true);
        broadcast(AudioManager.ACTION_HEADSET_PLUG, "state", 1);
        assertFalse(manager.isSpeakerphoneOn());
        manager.setWiredHeadsetOn(false);
        broadcast(AudioManager.ACTION_HEADSET_PLUG, "state", 0);
        assertTrue(manager.isSpeakerphoneOn());
        audio.setHandFree(false);
        assertFalse(manager.isSpeakerphoneOn());
        audio.setHandFree(true);

        // The last SCO state, stale from an earlier link, comes again when a receiver registers.
        context.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        // The sticky DISCONNECTED state, replayed on registration, does not undo the new headset
        // link: the speaker stays off.
        bluetooth(BluetoothHeadset.STATE_CONNECTED);
        assertFalse(manager.isSpeakerphoneOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTING);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(manager.isBluetoothScoOn());
        assertFalse(manager.isSpeakerphoneOn());
        // Losing the headset ends SCO, and since hands-free is on, output goes back to the
        // speaker.
        bluetooth(BluetoothHeadset.STATE_DISCONNECTED);
        assertFalse(manager.isBluetoothScoOn());
        assertTrue(manager.isSpeakerphoneOn());
        bluetooth(BluetoothHeadset.STATE_CONNECTED);
        // A SCO error is handled like a lost link: SCO off, speaker back on, and the SCO receiver
        // unregistered.
        sco(AudioManager.SCO_AUDIO_STATE_ERROR);
        assertFalse(manager.isBluetoothScoOn());
        assertTrue(manager.isSpeakerphoneOn());
        assertTrue("a failed SCO link leaves no receiver", shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)).isEmpty());

        // With auto route off, a plugged headset no longer moves output away from the speaker.
        audio.setAutoRoute(false);
        manager.setWiredHeadsetOn(true);
        broadcast(AudioManager.ACTION_HEADSET_PLUG, "state", 1);
        assertTrue(manager.isSpeakerphoneOn());

        audio.setSpeakerVolume(100);
        assertEquals(100, audio.getSpeakerVolume());

        audio.setAutoRoute(true);
        // resetSourceMode is called while auto route is on, and turning auto route off afterwards
        // still succeeds.
        AudioRoute.instance().resetSourceMode();
        audio.setAutoRoute(false);
        assertFalse(audio.isAutoRoute());
    }
}
