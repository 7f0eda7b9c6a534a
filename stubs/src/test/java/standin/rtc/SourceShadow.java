package standin.rtc;

import java.util.*;

/**
 * Stands in for a native media source (sender, capturer, device, player, mixer): the local tracks
 * made from it, and whether it delivers media.
 */
public abstract class SourceShadow extends NativeShadow {
    final List<LocalTrack> tracks = new ArrayList<>();

    boolean ready() {
        return true;
    }
}
