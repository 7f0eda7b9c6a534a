/*
 * Pushes caller-supplied audio and video frames into rooms through native code, and keeps static
 * engine setup beside a registry of one importer per room id. initEngine prepares AVDEngine's Java
 * side and passes an SDKEngineListener to native init; the init result is reposted through a
 * Handler to the caller's EngineInitResultListener. obtain returns a registered importer or
 * creates one. Each importer owns a native object, a native listener and a loop-thread Handler
 * that relay status, error and join results. uninitEngine disposes every importer before native
 * uninit.
 */
package cn.priladex.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class AVImporter {

	
	final private static String TAG = "AVImporter";
	/**
	 * When the engine already reports working, this returns 0 at once: cb is not stored and no
	 * result is delivered to it.
	 */
	public static int initEngine(Context context,String severuri,String appkey,String modulesdire,EngineInitResultListener cb) {
		Tlog.i(TAG, "initEngine, context:"+context+",severuri:"+severuri+",appkey:"+appkey+",cb:"+cb);
		if (isEngineWorking()) {
			Tlog.w(TAG, "initEngine, isEngineWorking is ok. not do real init.");
			return 0;
		}
		appcontext = context;
		AVDEngine.instance();
		int ret = AVDEngine.initJavaForNoEngine(context, false);
		if (0!=ret) {
			Tlog.e(TAG, "initEngine initJavaForNoEngine failed.ret="+ret);
			return ret;
		}
		// The engine listener is created once and reused across real inits.
		if (null == engine_listener4native)
			engine_listener4native = new SDKEngineListener();
		
		if (null == engine_listener4native) {
			Tlog.e(TAG, "initEngine new SDKEngineListener failed.");
			return ErrorCode.Err_Out_Of_Memory;
		}
		
		// The no-argument Handler binds to the calling thread's Looper, so the init result is
		// delivered on the thread that called initEngine, which must have a Looper. A new Handler
		// replaces the old one on each real init.
		engine_listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.i(TAG, "initEngine handleMessage, msg:" + msg.toString());
				if (null == engine_cb) {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onEngineInitResult:
					engine_cb.onEngineInitResult(msg.arg1);
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		// The callback is stored before native init, which may report its result before it
		// returns; when native init fails, the callback that stood before is put back.
		EngineInitResultListener last_cb = engine_cb;
		engine_cb = cb;
		ret = nativeinitEngine(engine_listener4native, severuri, appkey, modulesdire);
		if (0 != ret) {
			engine_cb = last_cb;
		}
		Tlog.i(TAG, "initEngine, end. ret="+ret);
		return ret;
	}

	public static int uninitEngine() {
		Tlog.i(TAG, "uninitEngine,");
		// Importers are disposed and the registry emptied before native uninit. Clearing engine_cb
		// afterwards makes any later engine result return early in SDKEngineListener.
		clearImporters();
		int ret = nativeuninitEngine();
		appcontext = null;
		engine_cb = null;
		engine_listenerHandler = null;
		engine_listener4native = null;
		Tlog.i(TAG, "uninitEngine, end.");
		return ret;
	}

	public static boolean isEngineWorking() {
		return nativeisEngineWorking();
	}

	public static String getErrorMessage(int errorCode) {
		return AVDEngine.getErrorMessage(errorCode);
	}
	
	public static int setLogParams(String path, String severity) {
		// AVDEngine.setLogParams takes severity first, so the two arguments are swapped when
		// passed on.
		return AVDEngine.instance().setLogParams(severity, path);
	}

	/**
	 * AVImporter的回调接口。
	 */
	public interface Listener {
		/**
		 * 音视频通道状态变化回调
		 * @param status 状态变化
		 */
		public void onStatus(int status);

		/**
		 * 错误回调
		 * @param error 错误码
		 */
		public void onError(int error);
		
	}
	
	public interface RoomJoinResultListener {

		public void onRoomJoinResult(String roomId, int ret);
	}

	private static EngineInitResultListener engine_cb = null;
	private static SDKEngineListener engine_listener4native = null;
	private static Handler engine_listenerHandler = null;
	private static Context appcontext = null;
	private static native int nativeinitEngine(EngineInitResultListener cb, String severuri, String appkey, String modulesdire);

	private static native int nativeuninitEngine();

	private static native boolean nativeisEngineWorking();
	
	public static interface EngineInitResultListener {
		public void onEngineInitResult(int ret);
	}

	private static class SDKEngineListener implements EngineInitResultListener {

		public SDKEngineListener() {
		}
		
		@Override
		public void onEngineInitResult(int ret) {
			// With no stored callback the result is dropped. Otherwise ret goes in arg1, so
			// onEngineInitResult runs on the engine Handler's thread.
			if (null == engine_cb)
				return;
			Message msg = Message.obtain(engine_listenerHandler,
					msg_onEngineInitResult, ret, 0);
			engine_listenerHandler.sendMessage(msg);
		}
		
	};

	// native object pointer
	private long nativeobj;
	/**
	 * Zero means no native listener; setListener, join and dispose use it as the flag.
	 */
	private long nativeListener;

	protected void dispose() {
		Tlog.i(TAG, "AVImporter dispose ");
		// Each native handle is freed and then zeroed, so a second dispose makes no native calls.
		// Queued error and status messages are dropped once listener4cb is null. Join results
		// still reach joinroom_cb, because the Handler lets them through and dispose does not
		// clear it.
		listener4cb = null;
		if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}
		if (0 != nativeobj){
			nativerelease(nativeobj);
			nativeobj = 0;
		}
		listenerHandler = null;
		listener4native = null;
		Tlog.i(TAG, "dispose, out:");
	}

	private AVImporter(String roomId) {
		// The id is trimmed, and roomId must be non-null. The Handler is built before the native
		// object, and a zero handle throws, which obtain turns into a null return.
		m_roomId = roomId.trim();
		initHandler();

		nativeobj = nativeobtain(m_roomId);
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create AVImporter!");
		}
		Tlog.i(TAG, "AVImporter, roomId:" + m_roomId +"this="+this+",nativeobj="+nativeobj);
	}

	/**
	 * Created lazily by obtain, and also used as the lock for registry access.
	 */
	private static List<AVImporter> rooms = null;
	/**
	 * The lookup compares with the untrimmed argument, while importers store the trimmed id. For
	 * example, obtain(" r1") does not find an importer stored as "r1" and builds another.
	 */
	public static AVImporter obtain(String roomId) {
		Tlog.d(TAG, "obtain, roomId:" + roomId);
		if (null == rooms) {
			rooms = new LinkedList<AVImporter>();
		}
		synchronized (rooms) {
			for (AVImporter room : rooms) {
				if (room.getRoomId().equals(roomId))
					return room;
			}
		}
		AVImporter room = null;
		// On a failed construction nothing is registered and null is returned.
		try {
			room = new AVImporter(roomId);
		} catch (Exception e) {
			Tlog.e(TAG, "obtain, new AVImporter exception:" + e.toString());
			return null;
		}

		synchronized (rooms) {
			rooms.add(room);
		}
		Tlog.v(TAG, "obtain, out:");
		return room;
	}

	protected static void  clearImporters() {
		// Returns early when obtain has never run; otherwise each importer is disposed and the
		// list is emptied under the lock.
		if (null == rooms)
			return;
		Tlog.w(TAG, "clearImporters, rooms:" + rooms.size());
		synchronized (rooms) {
			for (AVImporter room : rooms) {
				room.dispose();
			}
			rooms.clear();
		}
	}

	public static void destoryImporter(AVImporter room) {
		Tlog.i(TAG, "destoryImporter, room:" + room);
		// A null room is ignored. Otherwise the room is removed from the registry before disposal,
		// so obtain cannot hand out a disposed importer.
		if (null == room)
			return;
		synchronized (rooms) {
			rooms.remove(room);
		}
		room.dispose();
		Tlog.i(TAG, "destoryImporter, out:");
	}

	private String m_roomId;

	public String getRoomId() {
		return m_roomId;
	}

	/**
	 * 注册回调接口
	 * 
	 * @param l
	 *            回调接口实现对象，控制后续流程，
	 * @return 成功或失败结果
	 */
	public int setListener(Listener l) {
		Tlog.d(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:"
				+ l);
		// The user listener is always replaced, and null is accepted. The native listener is
		// created and registered only once. listener4native is already set by initHandler in the
		// constructor. Returns 0 in all cases.
		listener4cb = l;

		if (0 == nativeListener) {
			nativeListener = nativeCreateListener(listener4native);
			nativesetListener(nativeListener);
		}
		Tlog.v(TAG, "setListener, out:");
		return 0;
	}
	
	private RoomJoinResultListener joinroom_cb = null;
	/**
	 * 加入房间
	 * 
	 * @param user
	 *            用户信息
	 * @param cb
	 *            加入房间结果回调
	 * @return 成功或失败结果
	 */
	public int join(
			User user, RoomJoinResultListener cb) {
		// user must be non-null, because toString is called on it.
		Tlog.i(TAG, "join, user:" + user.toString()
				+ ",joinresult:" + cb+"this="+this +",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		// Registers the native listener so the join result can come back; with a null user
		// listener only join results are delivered.
		if (0 == nativeListener) {
			setListener(null);
		}
		
		// The join callback is stored before the native join, whose result may reach the loop
		// thread before it returns; when the join does not start, the callback of a join under
		// way is put back. It is cleared after its first result, so it fires at most once.
		RoomJoinResultListener last_cb = joinroom_cb;
		joinroom_cb = cb;
		int ret = nativejoin(user);
		if (0 != ret) {
			joinroom_cb = last_cb;
		}

		Tlog.i(TAG, "join, out:");
		return ret;
	}

	
	public int enableAudio(boolean enable) {
		return nativeenableAudio(enable);
	}

	
	public int enableVideo(boolean enable) {
		return nativeenableVideo(enable);
	}

	
	public boolean isWorking() {
		return nativeisWorking();
	}

	public int audio_inputPCMFrame( long tick, int samplerate, int channels,byte[] buf, int length) {
		// PCM buffers have no offset argument, unlike the AAC path below.
		return nativeinputPCMFrame( tick, samplerate, channels,buf, length);
	}
	
	public int audio_inputAACFrame( long tick, int samplerate, int channels,byte[] buf,int offset, int length) {
		return nativeinputAACFrame( tick, samplerate, channels,buf, offset, length);
	}
	
	public int video_inputRAWFrame(long timestamp, int width, int height, byte[] buffer, int offset, int length, boolean orientation, FakeVideoCapturer.FourccType fourcc) {
		// H264 data must go through video_input264Frame
		if (FakeVideoCapturer.FourccType.ft_H264 == fourcc) {
			return ErrorCode.Err_Not_Available;
		}
		// The FourccType ordinal is what native code receives, so the order of the enum's
		// constants forms part of the native contract.
		return nativeinputRAWFrame(timestamp, fourcc.ordinal(), width, height, buffer, offset, length, orientation);
	}
	
	public int video_input264Frame(long timestamp, int width, int height, byte[] buffer, int length) {
		return nativeinput264Frame(timestamp, width, height, buffer, length);
	}

	private native int nativesetListener(long nativelistener);

	private native int nativejoin(User user);

	private native boolean nativeisWorking();

	private native int nativeenableAudio(boolean benable);

	private native int nativeenableVideo(boolean benable);

	private native int nativeinputPCMFrame( long tick, int samplerate, int channels,byte[] buf, int length);
	
	private native int nativeinputAACFrame( long tick, int samplerate, int channels,byte[] buf,int offset, int length);
	
	private native int nativeinputRAWFrame(long timestamp, int fourcc, int width, int height, 
			byte[] buffer, int offset, int length, boolean orientation);
	
	private native int nativeinput264Frame(long timestamp, int width, int height, 
			byte[] buffer, int length);
	
	private static native long nativeobtain(String roomId);
	private native static void nativerelease(long room);
	
	private native static long nativeCreateListener(Listener l);
	private native static void nativeFreeListener(long nativelistener);

	// callback object
	private SDKListener listener4native = null;

	private Listener listener4cb = null;
	private Handler listenerHandler = null;

	private class SDKListener implements AVImporter.Listener {

		public SDKListener() {
		}

		@Override
		public void onStatus(int status) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onStatus, status,
                    0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onError(int error) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onError, error, 0);
			listenerHandler.sendMessage(msg);
		}

		/**
		 * Carries the join result code in arg1 under msg_onRoomJoinResult for the Handler to pass
		 * to the callback stored by join.
		 */
		public void onJoinResult(int ret) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onRoomJoinResult,
					ret, 0
					);
			listenerHandler.sendMessage(msg);
		}
	}

	private boolean initHandler() {
		Tlog.i(TAG, "initHandler listener4native:"+listener4native+",listenerHandler="+listenerHandler);
		// SDKListener is created once. The Handler is built only when absent, inside a Runnable
		// given to AVDEngine.runOnLoopThreadSync, so it binds to the thread that runs that
		// Runnable.
		if (null == listener4native)
			listener4native = new SDKListener();
		if (null != listenerHandler)
			return true;

		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});

		return true;
	}

	private boolean initHandler_main() {
		listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// The join result goes to the callback given to join, with or without a listener.
				if (null == listener4cb && msg_onRoomJoinResult != msg.what) {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onError:
					listener4cb.onError(msg.arg1);
					break;
					
				case msg_onStatus:
					listener4cb.onStatus(msg.arg1);
					break;

				case msg_onRoomJoinResult:
					// With no stored callback, a join result is only logged.
					if (null != joinroom_cb) {
						joinroom_cb.onRoomJoinResult(m_roomId,msg.arg1);
						joinroom_cb = null;
					} else {
						Tlog.i(TAG, "handleMessage, joinroom_cb is null when onRoomJoinResult: roomid="
								+ m_roomId + ",ret=" + msg.arg1);
					}
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		return true;
	}

	/**
	 * Engine and room messages go to different Handlers, so codes need only differ within one
	 * Handler; 5, 10 and 11 are distinct in the room Handler.
	 */
	private static final int msg_onEngineInitResult = 1;

	private static final int msg_onRoomJoinResult = 5;

	private final int msg_onError = 10;
	private final int msg_onStatus = 11;

}
