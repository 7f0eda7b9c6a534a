package com.qiniu.pili.droid.rtcstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.priladex.avd.AVDEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.ShadowAVDEngine;

/**
 * Init, deinit and renaming the engine library. The library is loaded once per class loader, so
 * this class asks for a sandbox of its own (one more instrumented package).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qiniu.pili.droid.streaming")
public class LibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void renameThenInitLoadsTheNewNameAndDeinitStops() {
        ShadowAVDEngine.reset();
        RTCConferenceManager.renameSharedLibrary("pldroid_rtc_streaming", "my_rtc");
        assertEquals(0, RTCConferenceManager.init(context));
        assertEquals(0, RTCConferenceManager.init(context));
        assertTrue(AVDEngine.instance().isWorking());
        assertTrue(ShadowLog.getLogsForTag("AVDEngine").get(0).msg.startsWith("loadLibrary my_rtc.so"));
        RTCConferenceManager.deinit();
        assertFalse(AVDEngine.instance().isWorking());
    }
}
