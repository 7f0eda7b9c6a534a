/*
 * Turns the player's int codes into enums; each constant keeps its native code, and the codes are
 * not contiguous.
 */
package io.agora.mediaplayer;

/**
 * Values the native player reports as ints, as enums.
 */
public class Constants {
    public enum MediaPlayerState {
        PLAYER_STATE_IDLE(0),
        PLAYER_STATE_OPEN_COMPLETED(2),
        PLAYER_STATE_PLAYING(3),
        PLAYER_STATE_PAUSED(4),
        PLAYER_STATE_STOPPED(7),
        PLAYER_STATE_FAILED(100),
        PLAYER_STATE_UNKNOWN(-1);

        private final int value;

        MediaPlayerState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A value no state has gives PLAYER_STATE_UNKNOWN.
         */
        public static MediaPlayerState getStateByValue(int value) {
            // Linear search over the constants; for example, 3 gives PLAYER_STATE_PLAYING, while 1
            // matches no constant and gives PLAYER_STATE_UNKNOWN.
            for (MediaPlayerState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return PLAYER_STATE_UNKNOWN;
        }
    }

    public enum MediaPlayerError {
        PLAYER_ERROR_NONE(0),
        PLAYER_ERROR_INVALID_MEDIA_SOURCE(-4);

        private final int value;

        MediaPlayerError(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
