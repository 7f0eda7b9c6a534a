package standin.agora;

import io.agora.rtcmediaplayerplugin.RtcMediaPlayerPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native media player plug-in behind RtcMediaPlayerPlugin (the plug-in library
 * is not here). Between init and release it keeps which native players report through the report
 * sender, and which players' audio and video each engine pushes into its channel. Calls naming a
 * player the native player does not know change nothing. Each player's init is counted; the
 * release of the last one drops everything.
 */
@Implements(value = RtcMediaPlayerPlugin.class, isInAndroidSdk = false)
public class ShadowRtcMediaPlayerPlugin {
    private static int inits;
    private static final Set<Long> reportSenders = new TreeSet<>();
    private static final Map<Long, Set<String>> pushed = new HashMap<>();

    /** Forgets inits, report senders and pushed players; tests call it first (the last release does it too). */
    public static synchronized void reset() {
        inits = 0;
        reportSenders.clear();
        pushed.clear();
    }

    public static synchronized Set<Long> reportSenders() {
        return new TreeSet<>(reportSenders);
    }

    /** What the engine pushes into its channel: "audio N" and "video N" for player handle N. */
    public static synchronized Set<String> pushed(long engine) {
        return new TreeSet<>(pushed.getOrDefault(engine, new TreeSet<>()));
    }

    @Implementation
    protected static synchronized void init() {
        inits++;
    }

    @Implementation
    protected static synchronized void release() {
        if (inits > 0 && --inits == 0) {
            reset();
        }
    }

    @Implementation
    protected static synchronized void nativeSetupReportSender(long mp) {
        if (inits > 0 && ShadowMediaPlayer.exists(mp)) {
            reportSenders.add(mp);
        }
    }

    @Implementation
    protected static synchronized void nativeReleaseReportSender(long mp) {
        reportSenders.remove(mp);
    }

    private static void push(long engine, String what, long mp, boolean start) {
        if (inits == 0 || engine == 0 || !ShadowMediaPlayer.exists(mp)) {
            return;
        }
        Set<String> sources = pushed.computeIfAbsent(engine, e -> new TreeSet<>());
        if (start) {
            sources.add(what + " " + mp);
        } else {
            sources.remove(what + " " + mp);
        }
    }

    @Implementation
    protected static synchronized void nativeStartPushPlayerVideo(long engine, long mp) {
        push(engine, "video", mp, true);
    }

    @Implementation
    protected static synchronized void nativeStartPushPlayerAudio(long engine, long mp) {
        push(engine, "audio", mp, true);
    }

    @Implementation
    protected static synchronized void nativeStopPushPlayerVideo(long engine, long mp) {
        push(engine, "video", mp, false);
    }

    @Implementation
    protected static synchronized void nativeStopPushPlayerAudio(long engine, long mp) {
        push(engine, "audio", mp, false);
    }
}
