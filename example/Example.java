/*
 * Five Robolectric tests drive each API end to end and print every callback and return value.
 * These are the room engine with chat, the conference manager, the XM engine's statistics, the
 * connection API with PCM audio, and screen sharing. Results that arrive on the main looper are
 * delivered only when a test idles that looper, so each test idles it after a call whose answer it
 * prints. In run(), the room field carries the scheduled room id from the listener back into the
 * test. Each test creates or initialises its engine first, then joins, exchanges media or
 * messages, and tears down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.MChat;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.Room;
import cn.priladex.avd.RoomInfo;
import cn.priladex.avd.User;

import io.agora.rtc.AgoraAudioPcmDataSender;
import io.agora.rtc.AgoraLocalAudioTrack;
import io.agora.rtc.AgoraLocalUser;
import io.agora.rtc.AgoraRtcConn;
import io.agora.rtc.AgoraService;
import io.agora.rtc.AgoraServiceConfig;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.DefaultAudioFrameObserver;
import io.agora.rtc.DefaultLocalUserObserver;
import io.agora.rtc.DefaultRtcConnObserver;
import io.agora.rtc.RtcConnConfig;
import io.agora.rtc.RtcConnInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RemotePeer;

/**
 * The short example: what a host app does with the room engine, run under Robolectric with the
 * engine stand-in. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Shared by run() and its listener: run() fills in the app room id, name, topic and size, and
     * onScheduleRoomResult stores the id the engine assigns, which Room.obtain and RemotePeer.join
     * read later.
     */
    private final RoomInfo room = new RoomInfo();

    @Test
    public void run() {
        final AVDEngine engine = AVDEngine.instance();
        AVDEngine.Listener listener = new AVDEngine.Listener() {
            @Override
            public void onInitResult(int errocode) {
                System.out.println("init result: " + errocode);
            }

            @Override
            public void onUninitResult(int errocode) {
                System.out.println("uninit result: " + errocode);
            }

            @Override
            public void onGetRoomResult(int errocode, RoomInfo info) {
                // Answers the getRoomByRoomId call made in onScheduleRoomResult, so it prints the
                // room as the engine holds it after scheduling.
                System.out.println("room result: " + errocode + ", name=" + info.getRoomName()
                        + ", topic=" + info.getRoomTopic() + ", app room id=" + info.getAppRoomId()
                        + ", max attendees=" + info.getMaxAttendee());
            }

            @Override
            public void onFindRoomsResult(int errocode, List<RoomInfo> result) {
            }

            @Override
            public void onScheduleRoomResult(int errocode, String roomId) {
                System.out.println("schedule result: " + errocode + ", room id=" + roomId);
                // The id is stored before the lookup so that run() finds it in room once the
                // looper has been idled.
                room.setRoomId(roomId);
                engine.getRoomByRoomId(roomId);
            }

            @Override
            public void onCancelRoomResult(int errocode, String roomId) {
            }
        };

        // The answer goes to onInitResult; init must come before scheduleRoom, which uses the same
        // engine.
        engine.init(RuntimeEnvironment.getApplication(), listener, "https://avd.example", "secret-key", "app-key");
        // Runs what is queued on the main looper, so callbacks posted there by init are delivered
        // before the room is scheduled.
        shadowOf(Looper.getMainLooper()).idle();

        room.setAppRoomId("team-42");
        room.setRoomName("Weekly review");
        room.setRoomTopic("Release planning");
        room.setMaxAttendee(8);
        // Starts the chain scheduleRoom, onScheduleRoomResult, getRoomByRoomId, onGetRoomResult;
        // after the idle below, room.getRoomId() holds the assigned id that Room.obtain uses.
        engine.scheduleRoom(room);
        shadowOf(Looper.getMainLooper()).idle();

        // Join the room, meet another participant and chat with them.
        Room meeting = Room.obtain(room.getRoomId());
        // Joins as the local user with the token; the result is printed when the looper is idled
        // below.
        meeting.join(new User("ann", "Ann", ""), "token", new Room.JoinResultListener() {
            @Override
            public void onJoinResult(int result) {
                System.out.println("join result: " + result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Both listeners are set before the remote peer joins, so its arrival and its message
        // reach the printers.
        MUserManager.getUserManager(meeting).setListener(new ParticipantPrinter());
        MChat.getChat(meeting).setListener(new MChat.Listener() {
            @Override
            public void onPublicMessage(MChat.Message msg) {
                System.out.println("chat from " + msg.getFromName() + ": " + msg.getMessage());
            }

            @Override
            public void onPrivateMessage(MChat.Message msg) {
            }
        });
        // A second participant joining the same room id, which onUserJoinNotify reports.
        RemotePeer bob = RemotePeer.join(room.getRoomId(), "bob", "Bob");
        // This message comes back through onPublicMessage; the reply on the next line goes the
        // other way, and bob.received shows what the peer got.
        bob.sendPublicMessage("Hi Ann, shall we start?");
        MChat.getChat(meeting).sendPublicMessage("Yes, go ahead.");
        // Delivers the join notice and both messages that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Bob received: " + bob.received);
        // leave(0) is printed as returned; the room is left before the engine is uninitialised.
        System.out.println("leave: " + meeting.leave(0));

        System.out.println("uninit: " + engine.uninit());
    }

    /** Prints who joins and leaves. */
    static class ParticipantPrinter implements MUserManager.Listener {
        @Override
        public void onUserJoinNotify(User user) {
            System.out.println("participant joined: " + user.getUserName() + " (" + user.getUserId() + ")");
        }

        @Override
        public void onUserLeaveNotify(User user) {
            System.out.println("participant left: " + user.getUserId());
        }

        @Override
        public void onUserUpdateNotify(User user) {
        }

        @Override
        public void onUserStatusNotify(int status, String userId) {
        }

        @Override
        public void onUserDataNotify(String data, String userId) {
        }
    }

    /**
     * The conference: initialise, start a conference (the auth host is the stand-in on loopback),
     * meet a participant, stop.
     */
    @Test
    public void conference() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The static init here and deinit at the end enclose the manager's whole lifetime.
        System.out.println("conference init: " + com.qiniu.pili.droid.rtcstreaming.RTCConferenceManager.init(context));
        RoomInfo standup = new RoomInfo();
        standup.setRoomId("standup");
        // Gives the engine a room with the fixed id standup, the id that startConference and
        // RemotePeer.join name below.
        AVDEngine.instance().scheduleRoom(standup);
        // try-with-resources closes the auth server only after the manager is destroyed.
        try (standin.AuthServer auth = new standin.AuthServer()) {
            // The room, user and token accepted here are the ones startConference sends, so the
            // join is authorised.
            auth.accept("standup", "ann", "ann-room-token");
            com.qiniu.pili.droid.rtcstreaming.RTCConferenceManager manager =
                    new com.qiniu.pili.droid.rtcstreaming.RTCConferenceManager(context);
            manager.prepare(null);
            // One-element array so the anonymous callback can write the outcome; null means no
            // answer yet.
            final String[] result = {null};
            manager.startConference("ann", "standup", "ann-room-token",
                    new com.qiniu.pili.droid.rtcstreaming.RTCStartConferenceCallback() {
                        @Override
                        public void onStartConferenceSuccess() {
                            result[0] = "success";
                        }

                        @Override
                        public void onStartConferenceFailed(int errorCode) {
                            result[0] = "failed, error " + errorCode;
                        }
                    });
            // The join runs on a thread of its own and answers through the main looper.
            while (null == result[0]) {
                // The loop idles and sleeps until a callback fills result[0]; it has no time
                // limit, so an answer that never comes blocks the test.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(1);
            }
            System.out.println("start conference: " + result[0]);
            // Set after the conference has started; participants already there are reported as
            // joined when the listener is set.
            manager.setUserEventListener(new com.qiniu.pili.droid.rtcstreaming.RTCUserEventListener() {
                @Override
                public void onUserJoinConference(String userId) {
                    System.out.println("participant joined the conference: " + userId);
                }

                @Override
                public void onUserLeaveConference(String userId) {
                    System.out.println("participant left the conference: " + userId);
                }
            });
            // Joins after the listener is set, so the idle below prints it through
            // onUserJoinConference.
            RemotePeer.join("standup", "bob", "Bob");
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("participants: " + manager.getParticipants());
            manager.stopConference();
            // Printed after stopConference, so it shows the state after stopping.
            System.out.println("conference started: " + manager.isConferenceStarted());
            manager.destroy();
        }
        com.qiniu.pili.droid.rtcstreaming.RTCConferenceManager.deinit();
    }

    /**
     * The XM engine joins a channel. The stand-in engine's media side reports the sent video;
     * at its 5-second tick the XM engine averages the reports, and the next call statistics event
     * hands the XM handler the session statistics.
     */
    @Test
    public void xmEngine() throws Exception {
        // One-element array so the handler can hand over the session statistics for the read
        // further down.
        final io.agora.rtc.xm.IRtcEngineEventHandlerXM.RtcStats[] session = new io.agora.rtc.xm.IRtcEngineEventHandlerXM.RtcStats[1];
        io.agora.rtc.xm.RtcEngineXM engine = new io.agora.rtc.xm.RtcEngineXM(RuntimeEnvironment.getApplication(), "app-id",
                new io.agora.rtc.xm.IRtcEngineEventHandlerXM() {
                    @Override
                    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                        System.out.println("XM joined " + channel + " as uid " + uid);
                    }

                    @Override
                    public void onUpdateSessionStats(RtcStats stats) {
                        session[0] = stats;
                    }

                    @Override
                    public void onNetworkQualityXM(int quality) {
                        System.out.println("XM network quality: " + quality);
                    }
                });
        // Joins channel demo with a null token and uid 0.
        engine.joinChannel(null, "demo", "", 0);
        standin.agora.EngineEvents.localVideoStat(engine, 480, 15);
        // Two reports with different values, so the averaged result differs from either one: the
        // means of the pairs are 500 and 13.5, before any rounding the engine applies.
        standin.agora.EngineEvents.localVideoStat(engine, 520, 12);
        // Real time, not the looper: 5500 ms passes the engine's 5-second tick, at which it
        // averages the reports.
        Thread.sleep(5500);
        standin.agora.EngineEvents.rtcStats(engine, 12000, 34000, 8.5);
        // Read right after the statistics event with no looper idle in between, so
        // onUpdateSessionStats must have run during that call.
        io.agora.rtc.xm.IRtcEngineEventHandlerXM.LocalVideoStats video = session[0].localMediaStats.get(0).video;
        System.out.println("XM local video over 5 s: " + video.frameRate + " fps, " + video.KBitRate + " kbps");
        System.out.println("XM leave: " + engine.leaveChannel());
    }

    /**
     * The connection API: initialise the service, connect, publish a PCM track and send a few
     * frames, print what comes back (to the sender and to a second user listening in the same
     * channel), disconnect and release.
     */
    @Test
    public void connectionApi() {
        AgoraService service = new AgoraService();
        System.out.println("initialize: " + service.initialize(
                new AgoraServiceConfig(1, 1, 0, null, "example-app-id", 1, 1, 0, 1)));

        // A listening connection, created and connected before the sender, so a second user is
        // already in the channel to hear the frames.
        AgoraRtcConn listener = service.agoraRtcConnCreate(new RtcConnConfig(1, 1, 2));
        // 48000 Hz mono matches the frames sent later, so the observer prints 480 samples at 48000
        // Hz per 10 ms frame.
        listener.getLocalUser().setPlaybackAudioFrameBeforeMixingParameters(48000, 1);
        listener.getLocalUser().registerAudioFrameObserver(new DefaultAudioFrameObserver() {
            @Override
            public int onPlaybackAudioFrameBeforeMixing(AgoraLocalUser user, int uid, AudioFrame frame) {
                System.out.println("bob hears uid " + uid + ": " + frame.getSamplesPerChannel() + " samples at "
                        + frame.getSamplesPerSec() + " Hz");
                return 0;
            }
        });
        // Same channel as the sender's connect below, under a different user id.
        listener.connect("token", "example-room", "bob");

        AgoraRtcConn conn = service.agoraRtcConnCreate(new RtcConnConfig(1, 1, 1));
        // Registered before connect, so onConnected and onUserJoined are printed.
        conn.registerObserver(new ConnectionPrinter());
        AgoraLocalUser user = conn.getLocalUser();
        user.registerObserver(new DefaultLocalUserObserver() {
            @Override
            public void onAudioTrackPublishSuccess(AgoraLocalUser user, AgoraLocalAudioTrack track) {
                System.out.println("audio track published");
            }
        });
        System.out.println("connect: " + conn.connect("token", "example-room", "ann"));

        AgoraAudioPcmDataSender sender = service.createMediaNodeFactory().createAudioPcmDataSender();
        AgoraLocalAudioTrack track = service.createCustomAudioTrackPcm(sender);
        // The track is enabled before it is published.
        track.setEnabled(1);
        System.out.println("publish: " + user.publishAudio(track));
        // 480 samples of 2 bytes each, 960 bytes in all: 10 ms of 16-bit mono at 48000 Hz, all
        // zeros.
        byte[] tenMs = new byte[480 * 2];
        for (int frame = 0; frame < 3; frame++) {
            System.out.println("send: " + sender.send(tenMs, 16, 1, 48000, 0, 480));
        }
        // Counts the frames the track has sent after the three sends above.
        System.out.println("frames sent: " + track.getStats().getSentAudioFrames());

        // Connections are disconnected and destroyed before the service that created them.
        System.out.println("disconnect: " + conn.disconnect());
        conn.destroy();
        listener.destroy();
        service.destroy();
    }

    /** Prints the connection callbacks. */
    static class ConnectionPrinter extends DefaultRtcConnObserver {
        @Override
        public void onConnected(AgoraRtcConn conn, RtcConnInfo info, int reason) {
            System.out.println("connected to " + info.getChannelId() + " as " + info.getLocalUserId() + ", reason " + reason);
        }

        @Override
        public void onUserJoined(AgoraRtcConn conn, String userId) {
            System.out.println("user joined: " + userId);
        }

        @Override
        public void onDisconnected(AgoraRtcConn conn, RtcConnInfo info, int reason) {
            System.out.println("disconnected, reason " + reason);
        }
    }

    /**
     * Screen sharing as Android starts it. The app shares the screen and the sound the device
     * plays into its engine; Android binds the local sharing service and opens the consent dialog,
     * where the user agrees; the engine stand-in gets the screen frames and the PCM frames.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSharing() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        standin.agora.AndroidHost.install("src/main/java/io/agora/rtc/ss/AndroidManifest.xml");
        standin.agora.AndroidHost.textureEncoder();
        standin.agora.AndroidHost.playback();
        // Index 0 is set by the first screen frame and index 1 by the first audio frame; the wait
        // below needs both.
        final boolean[] printed = new boolean[2];
        io.agora.rtc.internal.RtcEngineImpl engine = new io.agora.rtc.internal.RtcEngineImpl(app, "app-id",
                new io.agora.rtc.IRtcEngineEventHandler() {
                    @Override
                    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
                        // The test config gives a 360x640 dp screen at xhdpi (two pixels per dp),
                        // 720x1280 pixels.
                        System.out.println("engine's first screen frame: " + width + "x" + height);
                        printed[0] = true;
                    }
                }) {
            @Override
            public int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels,
                    int bytesPerSample, int sourcePos) {
                // Every frame still goes to the engine; only the first is printed.
                int result = super.pushExternalAudioFrame(data, timestamp, sampleRate, channels, bytesPerSample, sourcePos);
                if (!printed[1]) {
                    printed[1] = true;
                    System.out.println("engine's first audio frame: " + data.length + " bytes, " + sampleRate + " Hz, "
                            + channels + " channels, result " + result);
                }
                return result;
            }
        };
        io.agora.rtc.ScreenCaptureParameters parameters = new io.agora.rtc.ScreenCaptureParameters();
        // Without audio capture no PCM frame would be pushed, and the wait for printed[1] would
        // not end.
        parameters.captureAudio = true;
        io.agora.rtc.ss.ScreenSharingClient.startScreenCapture(app, engine, parameters,
                (event, error) -> System.out.println("screen sharing event " + event + ", error " + error));
        // Acts as the user agreeing in the consent activity, handing it a SystemProjection.
        standin.agora.AndroidHost.consent(io.agora.rtc.ss.impl.ScreenSharing.LocalScreenCaptureAssistantActivity.class,
                new standin.agora.SystemProjection());
        // Returns once both the first screen frame and the first audio frame have been seen.
        standin.agora.AndroidHost.await(() -> printed[0] && printed[1]);
        io.agora.rtc.ss.ScreenSharingClient.stopScreenCapture();
        System.out.println("screen sharing stopped");
    }
}
