/*
 * Checks the AgoraService lifecycle on the fixture's initialised service. It covers the log file
 * and its filter, the audio session settings, the RTM service, double release of connections,
 * device managers and the service, and the refusal of null or empty configs. The log test reads
 * the file back only after destroy, so every expected line, including release, has been written by
 * then.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service: initialise, log, audio session and release; the RTM service; misused handles and configs. */
@RunWith(RobolectricTestRunner.class)
public class AgoraServiceTest extends RtcFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serviceLogsToItsFileThroughTheFilterAndKeepsTheAudioSession() throws Exception {
        File log = new File(folder.getRoot(), "agora.log");
        assertEquals(0, service.setLogFile(log.getPath(), 512));
        assertEquals(0, service.setAudioSessionConfig(new AudioSessionConfig(1, 0, 1, 0, 1, 1, 0, 48000, 0.01, 1, 2)));
        assertEquals(0, service.setAudioSessionPreset(2));
        AgoraRtcConn conn = service.agoraRtcConnCreate(new RtcConnConfig(1, 1, 1));
        conn.connect(null, CHANNEL, "ann");
        assertEquals(0, conn.sendCustomReportMessage("r1", "call", "end", "ok", 3));
        // Filter 0 stops logging, which is why the disconnect line is missing from the expected
        // file; 0x000f turns logging back on before destroy writes release.
        assertEquals(0, service.setLogFilter(0));
        conn.disconnect();
        service.setLogFilter(0x000f);
        // The session config reads back the 0.01 I/O buffer set above until destroy clears it to
        // null.
        assertEquals(0.01, service.getAudioSessionConfig().getIoBufferDuration(), 0);
        service.destroy();
        assertEquals(List.of("audio session 48000.0 Hz", "audio session preset 2", "create connection " + conn.getConnId(),
                "connect room-1 ann", "report r1 call end ok 3", "release"), Files.readAllLines(log.toPath()));
        assertNull(service.getAudioSessionConfig());
    }

    @Test
    public void rtmServiceComesOnlyFromAnInitialisedService() {
        AgoraRtmService rtm = service.createRtmService();
        assertNotNull(rtm);
        rtm.destroy();
        // A service that was never initialised gives no RTM service.
        assertNull(new AgoraService().createRtmService());
    }

    @Test
    public void destroyingTwiceReleasesOnceAndLeavesNoHandle() {
        Peer ann = join("ann");
        join("bob");
        ann.conn.destroy();
        // The second destroy does nothing more, and afterwards the handle is gone, so connect
        // returns -2.
        ann.conn.destroy();
        assertEquals(-2, ann.conn.connect("token", CHANNEL, "ann"));
        AgoraAudioDeviceManager devices = service.createAudioDeviceManager();
        devices.destroy();
        devices.destroy();
        assertEquals(-2, devices.getMicrophoneVolume(new Out<>()));
        service.destroy();
        service.destroy();
        assertNull(service.agoraRtcConnCreate(new RtcConnConfig(1, 1, 1)));
        // Destroying ann's connection counts as leaving, so bob's last event is ann leaving with
        // reason 0.
        assertEquals("bob: onUserLeft ann 0", events.get(events.size() - 1));
    }

    @Test
    public void nullAndEmptyConfigsAreRefused() {
        assertEquals(-2, new AgoraService().initialize(null));
        // An empty config fails with -101, a code distinct from the -2 for null.
        assertEquals(-101, new AgoraService().initialize(new AgoraServiceConfig()));
        assertNull(service.agoraRtcConnCreate(null));
        assertEquals(-2, join("ann").conn.enableEncryption(1, null));
        assertNull(service.createCustomVideoTrackEncoded(factory.createVideoEncodedImageSender(), null));
        assertEquals(-2, service.setAudioSessionConfig(null));
    }
}
