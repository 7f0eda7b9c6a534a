/*
 * Wraps a native audio processor that runs pushed PCM through audio processing and optional voice
 * activity detection, and reports each frame to an observer. The constructor builds the native
 * handle, a PCM data sender and a custom PCM audio track fed by that sender. initialize must
 * succeed before pushAudioPcmData accepts data; it passes the native side the track handle, the
 * APM settings as JSON and an observer wrapper. destroy releases the native processor, then the
 * sender, the track and the wrapper, nulling each so a repeat call does nothing.
 */
package io.agora.rtc;

import io.agora.rtc.apm.AgoraApmConfig;

import java.nio.ByteBuffer;

public class AgoraExternalAudioProcessor {
    /**
     * Native processor handle; 0 means there is no native processor, either because it was never
     * created or because destroy has run, and both initialize and pushAudioPcmData check it first.
     */
    private long cptr;
    private volatile AgoraAudioPcmDataSender audioFrameSender;

    private volatile AgoraLocalAudioTrack customAudioTrack;
    private volatile AgoraExternalAudioProcessorObserverWrapper observerWrapper;

    /**
     * Set only when nativeInitialize returns 0; it rejects a second initialize, gates
     * pushAudioPcmData, and is cleared by destroy.
     */
    private volatile boolean initialized = false;

    private AgoraServiceConfig agoraServiceConfig;

    /**
     * One frame object reused for every push, created on the first push and dropped by destroy.
     */
    private AudioFrame audioFrame;

    /**
     * Failures are not reported here; initialize later rejects a zero handle or a null track.
     */
    AgoraExternalAudioProcessor(AgoraService agoraService, AgoraMediaNodeFactory mediaNodeFactory, AgoraServiceConfig agoraServiceConfig) {
        cptr = nativeCreate();
        audioFrameSender = mediaNodeFactory.createAudioPcmDataSender();

        customAudioTrack = agoraService.createCustomAudioTrackPcm(audioFrameSender, 0, false);

        this.agoraServiceConfig = agoraServiceConfig;
    }

    /**
     * Checks run in a fixed order (handle, already initialized, service config present with APM
     * mode ENABLE, track present, at least one config given), and each failure returns a negated
     * error code.
     */
    public int initialize(final AgoraApmConfig apmConfig,
                          final int outputSampleRate,
                          final int outputChannels,
                          final AgoraAudioVadConfigV2 vadConfig,
                          final IExternalAudioProcessorObserver observer) {
        AgoraLogger.info("ExternalAudioProcessor initialize apmConfig: " + apmConfig + ", outputSampleRate: " + outputSampleRate + ", outputChannels: " + outputChannels + ", vadConfig: " + vadConfig + ", observer: " + observer);
        if (cptr == 0) {
            AgoraLogger.error("ExternalAudioProcessor: cptr is 0");
            return -Constants.ErrorCodeType.ERR_FAILED.getValue();
        }

        if (initialized) {
            AgoraLogger.error("ExternalAudioProcessor: already initialized");
            return -Constants.ErrorCodeType.ERR_ALREADY_INITIALIZED.getValue();
        }

        if (agoraServiceConfig == null) {
            AgoraLogger.error("ExternalAudioProcessor: agoraServiceConfig is null");
            return -Constants.ErrorCodeType.ERR_FAILED.getValue();
        }
        if (agoraServiceConfig.getApmMode() != Constants.ApmMode.ENABLE) {
            AgoraLogger.error("ExternalAudioProcessor: apmMode is not ENABLE");
            return -Constants.ErrorCodeType.ERR_FAILED.getValue();
        }

        if (customAudioTrack == null) {
            AgoraLogger.error("ExternalAudioProcessor: customAudioTrack is null");
            return -Constants.ErrorCodeType.ERR_FAILED.getValue();
        }
        // The track is enabled before the config arguments are checked, so it stays enabled if the
        // call then fails.
        customAudioTrack.setEnabled(1);

        // With only a VAD config, the native side gets null JSON and dumping off.
        if (apmConfig == null && vadConfig == null) {
            AgoraLogger.error("ExternalAudioProcessor: apmConfig is null and vadConfig is null");
            return -Constants.ErrorCodeType.ERR_INVALID_ARGUMENT.getValue();
        }
        String apmConfigJson = null;
        boolean enableDump = false;
        if (apmConfig != null) {
            apmConfigJson = apmConfig.toJsonString();
            enableDump = apmConfig.isEnableDump();
        }

        // The wrapper is built before the native call because it is passed in; on failure it is
        // discarded so a retry builds a new one.
        observerWrapper = new AgoraExternalAudioProcessorObserverWrapper(this, observer, vadConfig, agoraServiceConfig, apmConfig);
        int ret = nativeInitialize(cptr, customAudioTrack.getNativeHandle(),
                apmConfigJson,
                enableDump,
                outputSampleRate,
                outputChannels,
                observerWrapper);
        if (ret == 0) {
            initialized = true;
        } else {
            observerWrapper = null;
        }

        return ret;
    }

    /**
     * Data is treated as interleaved 16-bit PCM (two bytes per sample), and presentationMs is
     * copied into the frame.
     */
    public int pushAudioPcmData(byte[] data,
                                int sampleRate,
                                int channels,
                                final long presentationMs) {
        if (cptr == 0 || audioFrameSender == null) {
            AgoraLogger.error("ExternalAudioProcessor: cptr is 0 or audioFrameSender is null");
            return -Constants.ErrorCodeType.ERR_FAILED.getValue();
        }
        if (!initialized) {
            AgoraLogger.error("ExternalAudioProcessor: not initialized");
            return -Constants.ErrorCodeType.ERR_INVALID_ARGUMENT.getValue();
        }

        if (data == null || data.length == 0 || sampleRate == 0 || channels == 0) {
            AgoraLogger.error("ExternalAudioProcessor: invalid data buffer");
            return -Constants.ErrorCodeType.ERR_INVALID_ARGUMENT.getValue();
        }

        // One millisecond takes channels times (sampleRate / 1000) times 2 bytes, e.g. 16000 Hz
        // mono gives 32 bytes, so a 320-byte (10 ms) buffer passes and 330 bytes is rejected.
        if (data.length % (channels * (sampleRate / 1000) * 2) != 0) {
            AgoraLogger.error("ExternalAudioProcessor pushAudioPcmData data must be 1ms aligned");
            return -Constants.ErrorCodeType.ERR_INVALID_ARGUMENT.getValue();
        }

        if (audioFrame == null) {
            audioFrame = new AudioFrame();
        }

        // For the 320-byte mono example this gives 160 samples per channel.
        int samplesPerChannel = data.length / (2 * channels);
        // ByteBuffer.wrap shares the caller's array rather than copying it.
        audioFrame.setBuffer(ByteBuffer.wrap(data));
        audioFrame.setRenderTimeMs(0);
        audioFrame.setPresentationMs(presentationMs);
        audioFrame.setSamplesPerChannel(samplesPerChannel);
        audioFrame.setBytesPerSample(2);
        audioFrame.setChannels(channels);
        audioFrame.setSamplesPerSec(sampleRate);
        int ret = audioFrameSender.sendAudioPcmData(audioFrame);
        // Any negative sender result becomes -1; zero or positive results are returned unchanged.
        if (ret < 0) {
            AgoraLogger.error("ExternalAudioProcessor pushAudioPcmData failed, ret: %d", ret);
            return -1;
        }
        return ret;
    }

    /**
     * Synchronized so concurrent destroys run one at a time; it returns the nativeDestroy result,
     * or 0 if the handle was already 0.
     */
    public synchronized int destroy() {
        AgoraLogger.info("ExternalAudioProcessor destroy");
        int ret = 0;

        if (cptr != 0) {
            ret = nativeDestroy(cptr);
            cptr = 0;
            initialized = false;
            audioFrame = null;
        }

        if (audioFrameSender != null) {
            audioFrameSender.destroy();
            audioFrameSender = null;
        }

        if (customAudioTrack != null) {
            customAudioTrack.destroy();
            customAudioTrack = null;
        }

        if (observerWrapper != null) {
            observerWrapper.destroy();
            observerWrapper = null;
        }

        AgoraLogger.info("ExternalAudioProcessor destroy success");
        return ret;
    }

    private native long nativeCreate();

    private native int nativeInitialize(long processorHandle,
                                        long customAudioTrackHandle,
                                        String apmConfig,
                                        boolean enableDump,
                                        int outputSampleRate,
                                        int outputChannels,
                                        AgoraExternalAudioProcessorObserverWrapper observerWrapper);

    private native int nativeDestroy(long processorHandle);
}
