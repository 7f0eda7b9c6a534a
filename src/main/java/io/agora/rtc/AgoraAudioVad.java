package io.agora.rtc;

/**
   @brief Audio VAD(Voice Activity Detection) interface functions.
*/
public class AgoraAudioVad {
    /**
     * Handle to the native VAD instance; 0 means no instance exists, either before a successful
     * initialize or after destroy.
     */
    private long cptr;

    public AgoraAudioVad() {
        // Loads the native library before any native method of this class can be called.
        SDK.load();
        cptr = 0;
    }

    /**
     * init VAD module
     * @param config Configuration of the vad module.
     * @return Return 0 if method calls succeed.
     * <ul>
     * <li>-1: Invalid input, or init failed. Check your configuration.</li>
     * </ul>
     */
    public int initialize(AgoraAudioVadConfig config) {
        if (config == null) return -1;
        // A second successful call overwrites cptr without destroying the earlier native instance,
        // so call destroy first when re-initializing.
        cptr = nativeInitialize(config);
        if (cptr != 0) return 0;
        return -1;
    }

    /**
     * process vad frame
     * @param data audio data to be processed.
     * @return Return processing result if method calls succeed, or null if fail.
     */
    public VadProcessResult processPcmFrame(byte[] data) {
        // Returns null rather than calling native code when initialize has not succeeded or
        // destroy has already run.
        if (data == null || cptr == 0) return null;
        // The native call receives only the data, not cptr, so the handle check above is the only
        // Java-side guard.
        return nativeProcessPcmFrame(data);
    }


    /**
     * destroy module
     */
    public void destroy() {
        // Makes destroy idempotent, so calling it twice or before initialize does nothing.
        if (cptr == 0) return;
        nativeDestroy(cptr);
        // Reset so later processPcmFrame calls return null instead of using a freed handle.
        cptr = 0;
    }

    private native void nativeDestroy(long cptr);
    private native long nativeInitialize(AgoraAudioVadConfig config);

    private native VadProcessResult nativeProcessPcmFrame(byte[] data);


    /**
     * Audio VAD's state.
     */
    public enum VadState {
        /** 0: none speaking */
        NONE_SPEAKING(0),
        /** 1: start speaking */
        START_SPEAKING(1),
        /** 2: is speaking */
        SPEAKING(2),
        /** 3: stop speaking */
        STOP_SPEAKING(3),;


        /**
         * Integer code of the state, for example 2 for SPEAKING; it is fixed per constant and
         * independent of ordinal order.
         */
        private final int value;

        VadState(int value) {
            this.value = value;
        }

        /**
         * Get the integer value of this State of setting.
         *
         * @return The enumeration value corresponding to the state of setting
         */
        public int getValue() {
            return value;
        }
    }
}
