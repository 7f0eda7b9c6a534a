package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.priladex.avd.AVDEngine;
import cn.priladex.avd.RoomInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The short example: what a host app does with the room engine, run under Robolectric with the
 * engine stand-in. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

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
                engine.getRoomByRoomId(roomId);
            }

            @Override
            public void onCancelRoomResult(int errocode, String roomId) {
            }
        };

        engine.init(RuntimeEnvironment.getApplication(), listener, "https://avd.example", "secret-key", "app-key");
        shadowOf(Looper.getMainLooper()).idle();

        RoomInfo room = new RoomInfo();
        room.setAppRoomId("team-42");
        room.setRoomName("Weekly review");
        room.setRoomTopic("Release planning");
        room.setMaxAttendee(8);
        engine.scheduleRoom(room);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("uninit: " + engine.uninit());
    }
}
