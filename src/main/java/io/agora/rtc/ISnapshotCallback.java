package io.agora.rtc;

/**
 * Callback for snapshot results; errorCode carries one of the constants below, with zero meaning
 * success and negatives meaning failure.
 */
public interface ISnapshotCallback {

    int ERROR_SUCCESS = 0;
    /**
     * Negative values signal failure, so callers can test errorCode below zero.
     */
    int ERROR_OPEN_FAILED = -1;
    int ERROR_NO_STREAM = -2;

    /**
     * This callback is triggered when a snapshot has been taken.
     *  @param channel: The channel name
     *  @param uid: The ID of the user
     *  @param filePath: The file path of image
     *  @param width: The file width
     *  @param height: The file height
     *  @param errorCode: The error code
     */
    void onSnapshotTaken(String channel, int uid, String filePath,
                             int width, int height, int errorCode);
}
