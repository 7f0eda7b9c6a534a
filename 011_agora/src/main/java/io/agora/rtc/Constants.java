package io.agora.rtc;

/**
 * Engine constants the client add-ons pass to the engine.
 */
public class Constants {
    /**
     * Where an external audio source enters the engine's audio path.
     */
    public enum AudioExternalSourcePos {
        AUDIO_EXTERNAL_PLAYOUT_SOURCE(0),
        AUDIO_EXTERNAL_RECORD_SOURCE_PRE_PROCESS(1),
        AUDIO_EXTERNAL_RECORD_SOURCE_POST_PROCESS(2);

        private final int value;

        AudioExternalSourcePos(int value) {
            this.value = value;
        }

        public static int getValue(AudioExternalSourcePos pos) {
            return pos.value;
        }
    }
}
