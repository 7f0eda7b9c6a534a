package standin;

import cn.priladex.avd.ErrorCode;
import cn.priladex.avd.MChat;
import cn.priladex.avd.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native chat of a room: messages go through the stand-in RoomServer to the
 * other members and into its history; they arrive through the listener the Java code hands it.
 */
@Implements(value = MChat.class, isInAndroidSdk = false)
public class ShadowMChat {
    @RealObject
    private MChat chat;

    private ShadowRoom session() {
        return ShadowRoom.of(chat.getRoom());
    }

    @Implementation
    protected long nativeCreateListener(MChat.Listener listener) {
        session().addModuleListener(listener);
        return ShadowAVDEngine.newHandle(listener);
    }

    @Implementation
    protected void nativeFreeListener(long handle) {
        session().removeModuleListener(ShadowAVDEngine.fromHandle(handle));
        ShadowAVDEngine.freeHandle(handle);
    }

    /** A message as the engine builds it: {time, from id, to id (null for public), text}. */
    private static Object[] record(String fromId, String toId, String text) {
        return new Object[] {(int) (System.currentTimeMillis() / 1000), fromId, toId, text};
    }

    private static MChat.Message message(String roomId, Object[] record) {
        User from = RoomServer.room(roomId).users.get((String) record[1]);
        return ReflectionHelpers.callConstructor(MChat.Message.class,
                ClassParameter.from(int.class, record[0]), ClassParameter.from(String.class, record[1]),
                ClassParameter.from(String.class, null == from ? "" : from.getUserName()),
                ClassParameter.from(String.class, record[3]));
    }

    @Implementation
    protected int nativesendPublicMessage(String text) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == text || text.isEmpty()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        publicMessage(session().roomId(), session().selfId(), text);
        return ErrorCode.AVD_OK;
    }

    static void publicMessage(String roomId, String fromId, String text) {
        Object[] record = record(fromId, null, text);
        RoomServer.room(roomId).publicMessages.add(record);
        MChat.Message message = message(roomId, record);
        RoomServer.toOthers(roomId, fromId, "public message " + text + " from " + fromId,
                s -> s.each(MChat.Listener.class, l -> l.onPublicMessage(message)));
    }

    @Implementation
    protected int nativesendPrivateMessage(String text, String toId) {
        if (null == session().self()) {
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == text || text.isEmpty()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        return privateMessage(session().roomId(), session().selfId(), text, toId);
    }

    static int privateMessage(String roomId, String fromId, String text, String toId) {
        Object[] record = record(fromId, toId, text);
        MChat.Message message = message(roomId, record);
        int result = RoomServer.toOne(roomId, toId, "private message " + text + " from " + fromId,
                s -> s.each(MChat.Listener.class, l -> l.onPrivateMessage(message)));
        if (ErrorCode.AVD_OK == result) {
            RoomServer.room(roomId).privateMessages.add(record);
        }
        return result;
    }

    @Implementation
    protected List<MChat.Message> nativegetPublicHistoryMessage(boolean reverse, int first, int count) {
        return page(RoomServer.room(session().roomId()).publicMessages, reverse, first, count);
    }

    /** The private messages between this user and userId. */
    @Implementation
    protected List<MChat.Message> nativegetPrivateHistoryMessage(String userId, boolean reverse, int first,
            int count) {
        String self = session().selfId();
        List<Object[]> between = new ArrayList<>();
        for (Object[] record : RoomServer.room(session().roomId()).privateMessages) {
            if ((self.equals(record[1]) && userId.equals(record[2]))
                    || (userId.equals(record[1]) && self.equals(record[2]))) {
                between.add(record);
            }
        }
        return page(between, reverse, first, count);
    }

    private List<MChat.Message> page(List<Object[]> records, boolean reverse, int first, int count) {
        List<Object[]> ordered = new ArrayList<>(records);
        if (reverse) {
            Collections.reverse(ordered);
        }
        List<MChat.Message> page = new ArrayList<>();
        for (int i = Math.max(0, first); i < ordered.size() && page.size() < count; i++) {
            page.add(message(session().roomId(), ordered.get(i)));
        }
        return page;
    }
}
