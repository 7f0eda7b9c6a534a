/*
 * Broadcasting side of a Livecast room. obtain returns the Livecast already registered for a room
 * id, or creates a MainBroadcaster and adds it to the shared rooms list. publish starts network
 * probing and native pushing to a URL; unpublish undoes both. Layout and mixer setters pass enums
 * as ordinals to native calls. A second Listener receives publish results through
 * BroadListenerHandler, which then hands each message on to Livecast's handler as well.
 */
package cn.priladex.avd;

import android.os.Message;

import java.util.List;

public class MainBroadcaster extends Livecast {
	private static final String TAG = "MainBroadcaster";

	public enum MixerVideoLayoutType {
		vl_auto_overlay,
		vl_auto_segment,
		vl_manual,
	}

	private MainBroadcaster(String roomid) {
		super(roomid, true);
	}

	public static MainBroadcaster obtain(String roomid) {
		Tlog.i(TAG, "obtain, roomId:" + roomid);
		Livecast room = Livecast.obtain(roomid);
		if (null == room) {
			// A constructor exception makes obtain return null instead of propagating.
			try {
				room = new MainBroadcaster(roomid);
			} catch (Exception e) {
				return null;
			}
			// The rooms list is shared, so additions are made under its lock.
			synchronized (rooms) {
				rooms.add(room);
			}
			Tlog.v(TAG, "obtain, created");
		}
		return (MainBroadcaster) room;
	}

	/************************** Broadcaster start **************************/
	public static interface Listener {
		void onPublishResult(int error);
	}

	protected Listener listener4cb2 = null;

	public int setListener2(Listener listener2) {
		Tlog.i(TAG, "setListener2, nativeListener:" + nativeListener
				+ ",listener:" + listener2);
		// Stores the callback and passes the existing native listener handle to native code for
		// the second listener.
		listener4cb2 = listener2;
		return nativemainbdsetListener2(nativeListener);
	}

	public int publish(String pushurl, VideoRenderer preview) {
		Tlog.i(TAG, "publish, pushUrl:" + pushurl + ",preview:" + preview
				+ "this=" + this + ",nativeobj=" + nativeobj
				+ ",nativeListener=" + nativeListener);
		// Creates the native listener, with no app listener, if none exists yet, so publish events
		// have somewhere to go.
		if (0 == nativeListener) {
			setListener(null);
		}

		beginNetProber();
		// preview is dereferenced here, so it must not be null.
		return nativepublish(pushurl, preview.nativeRender());
	}

	public int unpublish() {
		Tlog.i(TAG, "unpublish,this=" + this + ",nativeobj=" + nativeobj
				+ ",nativeListener=" + nativeListener);
		// Removes the prober that beginNetProber set up, and nulls it so a repeated unpublish
		// skips this step.
		if (null != _netProber) {
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}

		int code = nativeunpublish();
		// Clears the Livecast-level callback only after the native unpublish returns; listener4cb2
		// stays set.
		listener4cb = null;
		Tlog.v(TAG, "unpublish, out:");
		return code;
	}

	public int kickoutUser(int reason, String user_id) {
		Tlog.i(TAG, "kickoutUser, reason:" + reason + ",userId:" + user_id);
		int code = nativekickoutUser(reason, user_id);
		Tlog.i(TAG, "kickoutUser, out:");
		return code;
	}

	public List<VideoDevice> getPublishedVideos() {
		return nativegetPublishedVideos();
	}

	public int setLiveVideoTypeaSize(MixerVideoLayoutType layout, int width,
			int height) {
		Tlog.i(TAG, "setLiveVideoTypeaSize, layout:" + layout + ",width="
				+ width + ",height=" + height);
		// The layout is sent by ordinal: vl_auto_overlay 0, vl_auto_segment 1, vl_manual 2.
		// Reordering the enum changes what native code receives.
		int code = nativesetLiveVideoTypeaSize(layout.ordinal(), width, height);
		return code;
	}

	public int setLiveVideoScaleType(VideoRenderer.ScalingType scale) {
		Tlog.i(TAG, "setLiveVideoScaleType, scale:" + scale);
		int code = nativesetLiveVideoScaleType(scale.ordinal());
		return code;
	}

	public int setLiveVideoBackgroud(String imgfile) {
		Tlog.i(TAG, "setLiveVideoBackgroud, background:" + imgfile);
		int code = nativesetLiveVideoBackgroud(imgfile);
		return code;
	}

	public void clearLiveSubVideos() {
		Tlog.i(TAG, "clearLiveSubVideos");
		nativeclearLiveSubVideos();
	}

	public int setLiveMainVideo(String device_id) {
		Tlog.i(TAG, "setLiveMainVideo, deviceId=" + device_id);
		int code = nativesetLiveMainVideo(device_id);
		return code;
	}

	public int autoLayoutParams(boolean is_top_down, float width_rate,
			float height_rate, float x_begin, float y_begin) {
		Tlog.i(TAG, "autoLayoutParams, isTopdown=" + is_top_down + ",x_begin="
				+ x_begin + ",y_begin=" + y_begin + ",w=" + width_rate + ",h="
				+ height_rate);
		// The native call takes the start position before the size, so the arguments are reordered
		// from this method's signature.
		int code = nativeautoLayoutParams(is_top_down, x_begin, y_begin,
				width_rate, height_rate);
		return code;
	}

	public int addLiveSubVideo(String device_id, int zorder, float x, float y,
			float w, float h) {
		Tlog.i(TAG, "addLiveSubVideo, deviceId=" + device_id + ",zorder="
				+ zorder + ",x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
		int code = nativeaddLiveSubVideo(device_id, zorder, x, y, w, h);
		return code;
	}

	public int updateLiveSubVideo(String device_id, int zorder, float x,
			float y, float w, float h) {
		Tlog.i(TAG, "updateLiveSubVideo, deviceId=" + device_id + ",zorder="
				+ zorder + ",x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
		int code = nativeupdateLiveSubVideo(device_id, zorder, x, y, w, h);
		return code;
	}

	public void removeLiveSubVideo(String device_id) {
		Tlog.i(TAG, "removeLiveSubVideo, deviceId=" + device_id);
		nativeremoveLiveSubVideo(device_id);
	}

	protected void dispose() {
		// Detaches the second listener on the native side first, then drops the Java reference,
		// before the base class releases its own state.
		nativemainbdsetListener2(0);
		listener4cb2 = null;
		super.dispose();
	}

	/******************** End broadcaster ***********************************/

	/******************** Begin native listener & post & handler *************/
	protected boolean initHandler() {
		// The base handler is set up first; a BroadListenerHandler is built only if
		// listenerHandler is still null after that call.
		super.initHandler();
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
		listenerHandler = new BroadListenerHandler();
		return true;
	}

	protected class BroadListenerHandler extends Livecast.ListenerHandler {
		public BroadListenerHandler() {
			super();
		}

		public void handleMessage(Message msg) {
			Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
			// Without a second listener the message goes only to the base Livecast handler.
			// Otherwise the publish result is delivered, and the base still sees every message
			// after the switch.
			if (null == listener4cb2) {
				super.handleMessage(msg);
				return;
			}

			switch (msg.what) {
			// The publish result carries its error code in arg1 and then falls through into
			// default.
			case msg_onPublishResult: // publish result
				listener4cb2.onPublishResult(msg.arg1);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/******************** End native listener & post & handler ***************/
}
