package com.qiniu.pili.droid.rtcstreaming.core;

import android.util.Log;

/**
 * Limits how often shouldAllowFrame returns true by measuring the incoming rate roughly once per
 * second. A refused fps disables it until an accepted one is set.
 */
public final class FPSController {
    private int allowFrame = 30;
    private float frameInterval = -1.0f;
    private float frameAccumulator = 0.0f;

    private long frameCount = 0;
    private long lastTimestamp = 0;

    private boolean enabled = true;

    public boolean shouldAllowFrame() {
        if (!enabled) {
            return false;
        }

        // The count includes this call, so the measured rate covers every frame seen since the
        // last one-second window closed.
        ++frameCount;

        long currentTime = System.currentTimeMillis();
        // The rate is recomputed only after more than 1000 ms, so frameInterval keeps its last
        // value in between. At start lastTimestamp is 0, so the first call always closes a window
        // and yields a rate near 0.
        if ((0 != frameCount) && (currentTime - lastTimestamp) > 1000) {
            // The division is integer math on longs, so Math.round sees an already-truncated
            // value. For example, 45 frames over 1500 ms gives 30.
            int fps = Math.round(1000 * frameCount / (currentTime - lastTimestamp));
            lastTimestamp = currentTime;
            frameCount = 0;
            if (fps <= allowFrame) {
                frameInterval = -1.0f;
            } else {
                // Example: 30 measured with allowFrame 20 gives 30 / 10 = 3.0, so true comes back
                // on every third frame, 10 times per second. The divisor is nonzero because fps >
                // allowFrame here.
                frameInterval = (float) fps / (float)(fps - allowFrame);
            }
        }

        // A negative interval means the measured rate was at or under allowFrame; then every call
        // returns false until the next window.
        if (frameInterval < 0.0f) {
            return false;
        }

        frameAccumulator += 1.0f;
        if (frameAccumulator >= frameInterval) {
            // The remainder is carried over, so a fractional interval such as 2.5 alternates
            // between gaps of 2 and 3 calls.
            frameAccumulator -= frameInterval;
            return true;
        } else {
            return false;
        }
    }

    public void setDesireFps(int desireFps) {
        // Only 1 to 29 is accepted and turns the controller on. Anything else, including 30, turns
        // it off, after which shouldAllowFrame always returns false.
        if ((0 < desireFps) && (desireFps < 30)) {
            allowFrame = desireFps;
            enabled = true;
            Log.i("RTCFPSController", "set desire fps:" + allowFrame);
        } else {
            enabled = false;
        }
    }
}
