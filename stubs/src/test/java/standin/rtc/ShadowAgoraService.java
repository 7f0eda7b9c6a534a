package standin.rtc;

import io.agora.rtc.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.annotation.*;

/**
 * Stands in for the native service behind AgoraService: its config, log file and filter, audio
 * session, and the objects it makes (connections, node factory, tracks from sources, device
 * manager, RTMP and RTM services), each handed out as a (long)-constructed wrapper.
 */
@Implements(value = AgoraService.class, isInAndroidSdk = false)
public class ShadowAgoraService extends NativeShadow {
    static final int ERR_INVALID_APP_ID = -101;
    private static final int LOG_INFO = 0x0001;
    private AgoraServiceConfig config;
    private File logFile;
    private int logFilter = 0x000f;
    private AudioSessionConfig session;

    void log(String line) {
        if (null != logFile && 0 != (logFilter & LOG_INFO)) {
            try (FileWriter out = new FileWriter(logFile, true)) {
                out.write(line + "\n");
            } catch (IOException e) {
                logFile = null;
            }
        }
    }

    /** This service once initialised, else null. */
    private ShadowAgoraService ready() {
        ShadowAgoraService service = self();
        return null == service || null == service.config ? null : service;
    }

    @Implementation
    protected long init() {
        return RtcEngine.put(this);
    }

    @Implementation
    protected int initialize(AgoraServiceConfig config) {
        ShadowAgoraService service = self();
        if (null == service || null == config) {
            return RtcEngine.INVALID;
        }
        if (null == config.getAppId() || config.getAppId().isEmpty()) {
            return ERR_INVALID_APP_ID;
        }
        service.config = config;
        return RtcEngine.OK;
    }

    @Implementation
    protected void ndestroy() {
        ShadowAgoraService service = self();
        if (null != service) {
            service.log("release");
            release();
        }
    }

    @Implementation
    protected int setAudioSessionPreset(int preset) {
        ShadowAgoraService service = ready();
        if (null == service) {
            return RtcEngine.INVALID;
        }
        // The preset is only written to the log, and no audio session is changed.
        service.log("audio session preset " + preset);
        return RtcEngine.OK;
    }

    @Implementation
    protected int setAudioSessionConfig(AudioSessionConfig config) {
        ShadowAgoraService service = ready();
        if (null == service || null == config) {
            return RtcEngine.INVALID;
        }
        service.session = config;
        service.log("audio session " + config.getSampleRate() + " Hz");
        return RtcEngine.OK;
    }

    @Implementation
    protected AudioSessionConfig getAudioSessionConfig() {
        ShadowAgoraService service = ready();
        return null == service ? null : service.session;
    }

    @Implementation
    protected int setLogFile(String filePath, int fileSize) {
        ShadowAgoraService service = self();
        File file = null == filePath ? null : new File(filePath).getAbsoluteFile();
        if (null == service || null == file || !file.getParentFile().isDirectory() || fileSize <= 0) {
            return RtcEngine.INVALID;
        }
        service.logFile = file;
        return RtcEngine.OK;
    }

    @Implementation
    protected int setLogFilter(int filter) {
        ShadowAgoraService service = self();
        if (null == service) {
            return RtcEngine.INVALID;
        }
        service.logFilter = filter;
        return RtcEngine.OK;
    }

    @SuppressWarnings("unchecked")
    private <T> T track(Object source, boolean video) {
        SourceShadow from = of(source, SourceShadow.class);
        if (null == ready() || null == from) {
            return null;
        }
        LocalTrack track = video ? RtcEngine.create(AgoraLocalVideoTrack.class, ShadowAgoraLocalVideoTrack.class)
                : RtcEngine.create(AgoraLocalAudioTrack.class, ShadowAgoraLocalAudioTrack.class);
        track.source = from;
        from.tracks.add(track);
        return (T) track.real;
    }

    /** A track of the default microphone, recording from now on. */
    @Implementation
    protected AgoraLocalAudioTrack createLocalAudioTrack() {
        if (null == ready()) {
            return null;
        }
        ShadowAgoraRecordDevice microphone = RtcEngine.create(AgoraRecordDevice.class, ShadowAgoraRecordDevice.class);
        microphone.audioDeviceInitRecording();
        microphone.startRecording();
        return track(microphone.real, false);
    }

    @Implementation
    protected AgoraLocalAudioTrack createCustomAudioTrackPcm(AgoraAudioPcmDataSender audioPcmDataSender) {
        return track(audioPcmDataSender, false);
    }

    @Implementation
    protected AgoraLocalAudioTrack createCustomAudioTrackEncoded(AgoraAudioEncodedFrameSender audioEncodedFrameSender, int trackType) {
        return track(audioEncodedFrameSender, false);
    }

    @Implementation
    protected AgoraLocalAudioTrack createCustomAudioTrackPacket(AgoraMediaPacketSender audioMediaPacketSender) {
        return track(audioMediaPacketSender, false);
    }

    @Implementation
    protected AgoraLocalAudioTrack createMediaPlayerAudioTrack(AgoraMediaPlayerSource audioSource) {
        return track(audioSource, false);
    }

    @Implementation
    protected AgoraLocalVideoTrack createMediaPlayerVideoTrack(AgoraMediaPlayerSource videoSource) {
        return track(videoSource, true);
    }

    @Implementation
    protected AgoraLocalAudioTrack createRecordingDeviceAudioTrack(AgoraRecordDevice recordingDevice) {
        return track(recordingDevice, false);
    }

    @Implementation
    protected AgoraAudioDeviceManager createAudioDeviceManager() {
        return null == ready() ? null
                : (AgoraAudioDeviceManager) RtcEngine.create(AgoraAudioDeviceManager.class, ShadowAgoraAudioDeviceManager.class).real;
    }

    @Implementation
    protected AgoraMediaNodeFactory createMediaNodeFactory() {
        return null == ready() ? null
                : (AgoraMediaNodeFactory) RtcEngine.create(AgoraMediaNodeFactory.class, ShadowAgoraMediaNodeFactory.class).real;
    }

    @Implementation
    protected AgoraLocalVideoTrack createCameraVideoTrack(AgoraCameraCapturer cameraCapturer) {
        return track(cameraCapturer, true);
    }

    @Implementation
    protected AgoraLocalVideoTrack createScreenVideoTrack(AgoraScreenCapturer screenCapturer) {
        return track(screenCapturer, true);
    }

    @Implementation
    protected AgoraLocalVideoTrack createMixedVideoTrack(AgoraVideoMixer videoMixer) {
        return track(videoMixer, true);
    }

    @Implementation
    protected AgoraLocalVideoTrack createCustomVideoTrackFrame(AgoraVideoFrameSender videoFrameSender) {
        return track(videoFrameSender, true);
    }

    @Implementation
    protected AgoraLocalVideoTrack createCustomVideoTrackEncoded(AgoraVideoEncodedImageSender videoEncodedImageSender,
            SenderOptions senderOptions) {
        AgoraLocalVideoTrack made = null == senderOptions ? null : track(videoEncodedImageSender, true);
        LocalTrack track = of(made, LocalTrack.class);
        if (null != track) {
            track.codec = senderOptions.getCodecType();
            track.targetBitrate = senderOptions.getTargetBitrate();
        }
        return made;
    }

    @Implementation
    protected AgoraLocalVideoTrack createCustomVideoTrackPacket(AgoraMediaPacketSender videoMediaPacketSender) {
        return track(videoMediaPacketSender, true);
    }

    @Implementation
    protected AgoraRtmpStreamingService createRtmpStreamingService(AgoraRtcConn rtcConn, String channelId) {
        ShadowAgoraRtcConn conn = of(rtcConn, ShadowAgoraRtcConn.class);
        if (null == ready() || null == conn) {
            return null;
        }
        ShadowAgoraRtmpStreamingService streaming = RtcEngine.create(AgoraRtmpStreamingService.class, ShadowAgoraRtmpStreamingService.class);
        streaming.conn = conn;
        return (AgoraRtmpStreamingService) streaming.real;
    }

    @Implementation
    protected AgoraRtmService createRtmService() {
        return null == ready() ? null : (AgoraRtmService) RtcEngine.create(AgoraRtmService.class, ShadowAgoraRtmService.class).real;
    }

    @Implementation
    protected AgoraRtcConn agoraRtcConnCreate(RtcConnConfig config) {
        ShadowAgoraService service = ready();
        if (null == service || null == config) {
            return null;
        }
        ShadowAgoraRtcConn conn = RtcEngine.create(AgoraRtcConn.class, ShadowAgoraRtcConn.class);
        conn.service = service;
        conn.config = config;
        conn.user = RtcEngine.create(AgoraLocalUser.class, ShadowAgoraLocalUser.class);
        conn.user.init(conn);
        conn.parameter = RtcEngine.create(AgoraParameter.class, ShadowAgoraParameter.class);
        service.log("create connection " + cptr(conn.real));
        return (AgoraRtcConn) conn.real;
    }
}
