/*
 * Wraps a room's native user-manager object. Queries and updates go straight to native methods,
 * while user events come back through an SDKListener that turns each one into a Handler message.
 * That Handler is built on the thread used by AVDEngine.runOnLoopThreadSync, so the application's
 * Listener is called there and not on the native caller's thread. The constructor calls
 * setListener(null), which creates the native listener once; later setListener calls only change
 * the callback target. dispose frees the native listener and zeroes both handles.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class MUserManager extends Module {
    private final static String TAG = "MUserManager";

    /**
     * Looks the module up in the room under Type.usermanager and casts it; this relies on the room
     * holding an MUserManager under that key.
     */
    public static MUserManager getUserManager(Room room) {
	return (MUserManager) room.getModule(Type.usermanager);
    }

    protected MUserManager(Room room) {
	// The native handle comes from the room and is kept by Module as nativeobj.
	super(room, Type.usermanager, room.nativegetMUserManager());
	Tlog.d(TAG, "UserManager, nativeUserManager:" + nativeobj);
	// Building the native listener at construction lets events flow at once; until an app listener
	// is set, handleMessage drops them.
	setListener(null);
    }

    protected void dispose() {
	// A zero handle is never passed to the free call, and zeroing afterwards makes a second
	// dispose skip the free.
	if (0 != nativeListener) {
	    nativeFreeListener(nativeListener);
	}
	nativeobj = nativeListener = 0;
    }

    public static interface Listener {
	void onUserJoinNotify(User user);

	void onUserLeaveNotify(User user);

	void onUserUpdateNotify(User user);

	void onUserStatusNotify(int status, String user_id);

	void onUserDataNotify(String data, String fromuserid);
    }

    /**
     * Returns true on every path. Only the first call, while nativeListener is 0, builds the
     * handler and native listener; later calls just replace listener4cb, and passing null makes
     * queued events be dropped.
     */
    public boolean setListener(Listener listener) {
	Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native="
		+ listener4native + ",listenerHandler=" + listenerHandler);
	listener4cb = listener;
	if (0 == nativeListener) {
	    // Must run before nativeCreateListener, because it creates listener4native, the object
	    // handed to native code.
	    initHandler();
	    nativeListener = nativeCreateListener(listener4native);
	    Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
	}

	Tlog.v(TAG, "setListener, out");
	return true;
    }

    /************************** Begin User start **************************/

    public int updateUser(User user) {
	return nativeupdateUser(user);
    }

    public boolean hasUser(String user_id) {
	return nativehasUser(user_id);
    }

    public User getUser(String user_id) {
	return nativegetUser(user_id);
    }

    public User getHost() {
	return nativegetHost();
    }

    public User getSelfUser() {
	return nativegetSelfUser();
    }

    public String getSelfUserId() {
	return nativegetSelfUserId();
    }

    public String getSelfUserData() {
	return nativegetSelfUserData();
    }

    public int updateSelfUserData(String data) {
	return nativeupdateSelfUserData(data);
    }

    public int updateSelfUserStatus(int status) {
	return nativeupdateSelfUserStatus(status);
    }

    public int getParticipantsCount() {
	return nativegetParticipantsCount();
    }

    public List<User> getParticipants(int begin, int count) {
	List<User> list = nativegetParticipants(begin, count);
	// A null list from native is logged as a count of 0 and returned unchanged, so callers must
	// handle null.
	Tlog.v(TAG,
		"getParticipants, count="
			+ (null == list ? 0 : list.size()));
	return list;
    }

    
    /************************** Begin native function start **************************/
    private long nativeListener = 0;
    /**
     * Read on the handler thread when each message is handled, so a change also affects messages
     * already queued.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;

    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long listener);

    private native int nativeupdateUser(User user);

    private native boolean nativehasUser(String user_id);

    private native User nativegetUser(String user_id);

    private native User nativegetHost();

    private native User nativegetSelfUser();

    private native String nativegetSelfUserId();

    private native String nativegetSelfUserData();

    private native int nativeupdateSelfUserData(String data);

    private native int nativeupdateSelfUserStatus(int status);

    private native int nativegetParticipantsCount();

    private native List<User> nativegetParticipants(int begin, int count);
    /************************** End native function **************************/

    /************************** Begin native listener **************************/
    private class SDKListener implements Listener {
	/**
	 * Each callback only posts a message; if the handler is not built yet, the event is silently
	 * lost.
	 */
	public void onUserJoinNotify(User user) {
	    if (null == listenerHandler) {
		return;
	    }
	    Message msg = Message.obtain(listenerHandler, msg_onUserJoinNotify,
		    user);
	    listenerHandler.sendMessage(msg);
	}

	public void onUserLeaveNotify(User user) {
	    if (null == listenerHandler) {
		return;
	    }
	    Message msg = Message.obtain(listenerHandler,
		    msg_onUserLeaveNotify, user);
	    listenerHandler.sendMessage(msg);
	}

	public void onUserUpdateNotify(User user) {
	    if (null == listenerHandler) {
		return;
	    }
	    Message msg = Message.obtain(listenerHandler,
		    msg_onUserUpdateNotify, user);
	    listenerHandler.sendMessage(msg);
	}

	public void onUserStatusNotify(int status, String user_id) {
	    if (null == listenerHandler) {
		return;
	    }
	    // The status goes in arg1 and the user id in obj; arg2 is unused and set to 0.
	    Message msg = Message.obtain(listenerHandler,
		    msg_onUserStatusNotify, status, 0, user_id);
	    listenerHandler.sendMessage(msg);
	}

	public void onUserDataNotify(String data, String fromuserid) {
	    if (null == listenerHandler) {
		return;
	    }
	    // Two strings do not fit in the single obj slot, so this event carries them in a Bundle.
	    Message msg = obtainMessage(msg_onUserDataNotify, data, fromuserid);
	    listenerHandler.sendMessage(msg);
	}
    }

    private SDKListener listener4native = null;
    /**
     * These codes must match the cases in the switch inside initHandler_main.
     */
    private final static int msg_onUserJoinNotify = 1;
    private final static int msg_onUserLeaveNotify = 2;
    private final static int msg_onUserUpdateNotify = 3;
    private final static int msg_onUserStatusNotify = 4;
    private final static int msg_onUserDataNotify = 5;

    /**
     * The Bundle keys "userData" and "fromId" must match the ones read back in handleMessage.
     */
    private Message obtainMessage(int what, String data, String fromuserid) {
	Message msg = Message.obtain(listenerHandler);
	msg.what = what;
	Bundle b = new Bundle();
	b.putString("userData", data);
	b.putString("fromId", fromuserid);
	msg.setData(b);
	return msg;
    }

    /**
     * SDKListener is created at most once. If a handler already exists, the method returns early;
     * otherwise it hands construction to AVDEngine.runOnLoopThreadSync, so the Handler binds to
     * that thread's Looper.
     */
    private boolean initHandler() {
	if (null == listener4native) {
	    listener4native = this.new SDKListener();
	}
	if (null != listenerHandler) {
	    return true;
	}

	AVDEngine.runOnLoopThreadSync(new Runnable() {
	    public void run() {
		initHandler_main();
	    }
	});

	return true;
    }

    private boolean initHandler_main() {
	// The no-argument Handler constructor binds to the Looper of the thread running this code.
	listenerHandler = new Handler() {
	    public void handleMessage(Message msg) {
		Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
		// With no app listener, the message goes only to the base handleMessage and is not
		// dispatched.
		if (null == listener4cb) {
		    super.handleMessage(msg);
		    return;
		}

		switch (msg.what) {
		case msg_onUserJoinNotify:
		    listener4cb.onUserJoinNotify((User) msg.obj);
		    break;
		case msg_onUserLeaveNotify:
		    listener4cb.onUserLeaveNotify((User) msg.obj);
		    break;
		case msg_onUserUpdateNotify:
		    listener4cb.onUserUpdateNotify((User) msg.obj);
		    break;
		case msg_onUserStatusNotify:
		    listener4cb.onUserStatusNotify(msg.arg1, (String) msg.obj);
		    break;
		case msg_onUserDataNotify:
		    listener4cb.onUserDataNotify(msg.getData().getString(
			    "userData"), msg.getData().getString("fromId"));
		    break;
		default:
		}
		super.handleMessage(msg);
	    }
	};
	return true;
    }
    /******************** End native listener ********************************/
}
