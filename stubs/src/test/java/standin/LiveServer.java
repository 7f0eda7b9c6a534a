package standin;

import cn.priladex.avd.VideoRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the media servers the native engine talks to besides the room server: the live
 * server broadcasters push to and viewers play from (a live is found by its URL), and RTSP servers
 * whose sources a test registers and plays. No network.
 */
public final class LiveServer {
    private LiveServer() {
    }

    /** Livecast sessions of this app, and the lives being pushed, by push URL. */
    static final List<ShadowLivecast.Session> sessions = new ArrayList<>();
    static final Map<String, ShadowLivecast.Session> lives = new HashMap<>();
    /** RTSP sources: URL to "user:password", or to null when open to anyone. */
    static final Map<String, String> rtspSources = new HashMap<>();
    static final List<ShadowRtspClient> rtspClients = new ArrayList<>();

    static void reset() {
        sessions.clear();
        lives.clear();
        rtspSources.clear();
        rtspClients.clear();
    }

    /** An RTSP source at url; user and password null for one that asks for none. */
    public static void serveRtsp(String url, String user, String password) {
        rtspSources.put(url, null == user ? null : user + ":" + password);
    }

    /** Sends a video frame of the RTSP source at url, the picture and its H.264 bytes, to every client playing it. */
    public static void playRtsp(String url, VideoRenderer.I420Frame frame, byte[] h264) {
        for (ShadowRtspClient client : new ArrayList<>(rtspClients)) {
            if (url.equals(client.url)) {
                client.video(frame, h264);
            }
        }
    }

    /** Sends an audio frame of the RTSP source at url, its PCM and its AAC bytes, to every client playing it. */
    public static void playRtspAudio(String url, byte[] pcm, byte[] aac) {
        for (ShadowRtspClient client : new ArrayList<>(rtspClients)) {
            if (url.equals(client.url)) {
                client.audio(pcm, aac);
            }
        }
    }
}
