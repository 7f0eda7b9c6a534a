/*
 * Checks two audio helpers without a channel: the JSON that AgoraApmConfig produces, and when
 * PcmConsumeStateUtils considers pushed PCM played, with time moved by Robolectric's
 * ShadowSystemClock.
 */
package io.agora.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.agora.rtc.apm.AgoraApmConfig;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Audio-processing settings as the engine's JSON, and when pushed PCM has been played. */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessingTest {
    @Test
    public void apmSettingsBecomeTheEnginesJson() throws Exception {
        AgoraApmConfig apm = new AgoraApmConfig();
        apm.getAiAecConfig().setEnabled(true);
        apm.getAiNsConfig().setNsEnabled(false);
        apm.getAiNsConfig().setAiNsModelPref(11);
        apm.getBghvsConfig().setVadThr(0.5);
        apm.getAgcConfig().setEnabled(true);
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        String json = apm.toJsonString();
        // The default locale is restored before asserting, so a failed comparison cannot leave the
        // decimal-comma locale in place for later tests.
        Locale.setDefault(deviceLocale);
        // Parsing and re-serialising the output makes the comparison ignore whitespace. The ans
        // and sf_st_cfg entries show that the noise-suppression switch and the model preference
        // land in different objects, and vadThr must keep its decimal point under the German
        // locale.
        assertEquals("{\"aec\":{\"enabled\":true,\"split_srate_for_48k\":16000},\"bghvs\":{\"enabled\":true,\"vadThr\":0.5},"
                + "\"agc\":{\"enabled\":true},\"ans\":{\"enabled\":false},\"sf_st_cfg\":{\"enabled\":true,\"ainsModelPref\":11},"
                + "\"sf_ext_cfg\":{\"nsngAlgRoute\":12,\"nsngPredefAgg\":11}}", new JSONObject(json).toString());
    }

    @Test
    public void pushedPcmIsPlayedAfterItsDurationAndTheEndToEndDelay() {
        PcmConsumeStateUtils pcm = new PcmConsumeStateUtils();
        // At 2 bytes per sample, 3200 bytes of 16 kHz mono are 100 ms and the 1600 bytes below are
        // 50 ms, which gives the 150 ms total.
        pcm.addPcmData(3200, 16000, 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        pcm.addPcmData(1600, 16000, 1);
        assertEquals(150, pcm.getDuration());
        ShadowSystemClock.advanceBy(Duration.ofMillis(280));
        // At 330 ms after the first push, playback is not yet complete; one more millisecond
        // completes it.
        assertFalse(pcm.isPushCompleted());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(pcm.isPushCompleted());
        // a later push starts a new round: 1920 bytes of 48 kHz stereo are 10 ms
        pcm.addPcmData(1920, 48000, 2);
        assertEquals(10, pcm.getDuration());
        assertFalse(pcm.isPushCompleted());
    }
}
