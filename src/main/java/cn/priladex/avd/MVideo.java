/*
 * Gives Java callers the room's native video module: camera preview, publish, subscribe, render
 * attachment, capture capability, bitrate and stream mixing each go to a private native method and
 * return its int status, with Java bookkeeping around some of the calls. Camera events come from
 * native code through an SDKListener. It turns each event into a Message for a Handler created via
 * AVDEngine.runOnLoopThreadSync, and that Handler calls the application's Listener.
 * LocalCameraSwitch, obtained from the room, records the front and current local camera ids and
 * the renderers attached to local cameras, so switches can set mirroring and detaches can find the
 * right renderer. Mixed-stream frames reach either a VideoRenderer given directly or a
 * MixerDataListener through Cb2Listener, and mixListener holds one such sink at a time.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * 媒体（视频）相关信息
 */
public class MVideo extends Module{
	
	private static final String TAG = "MVideo";
	
	/**功能：获取视频Module
	 * <br>参数：room：要获取视频module的room对象
	 * <br>返回值：room对应的MVideo对象
	 */
	public static MVideo getVideo(Room room){
		// Looks the module up by type in the room; the cast holds only when the room registered an
		// MVideo under Module.Type.video.
		return (MVideo)room.getModule(Module.Type.video);	
	}
	
	/**
	 * Module receives the room's native video handle and keeps it as nativeobj; calling
	 * setListener(null) here creates the Handler and the native listener at construction, so
	 * native events are posted from the start and dropped by handleMessage until an application
	 * Listener is set.
	 */
	protected MVideo(Room room){
		super(room , Module.Type.video , room.nativegetMVideo());
		Tlog.d(TAG, "MVideo, nativeVideo:" + nativeobj);
		setListener(null);
	}
	
	/**
	 * Frees the native listener only while its handle is non-zero and then zeroes both handles, so
	 * a second dispose does not free it again; the Handler and SDKListener objects stay in place.
	 */
	@Override
	protected void dispose(){		
		if(0 != nativeListener){
			nativeFreeListener(nativeListener);
		}
		nativeListener = 0;		
		nativeobj = 0;
	}
	
	
	/**
	 * 设置Android摄像头采集是否自动方向校正.
	 * @param auto 自动方向校正.
	 */
	public static void setAutoRotation(boolean auto){
		// Goes through a static VideoCaptureAndroid call, so the setting is not tied to this
		// room's module instance.
		Tlog.i(TAG, "setAutoRotation:" + auto);
		VideoCaptureAndroid.setAutoRotation(auto);
	}
	
	public static boolean isAutoRotation(){
		return VideoCaptureAndroid.getAutoRotation();
	}
	
	/**
	 * Handle of the native listener created by setListener; 0 means none yet, which makes
	 * setListener create it only once and dispose free it only when set.
	 */
	private long nativeListener = 0;
	/**
	 * Application listener called by the Handler; while it is null, handleMessage drops each
	 * message.
	 */
	private Listener listener4cb = null;
	/**
	 * Handler built by initHandler_main; SDKListener discards every event while it is still null.
	 */
	private Handler listenerHandler = null;
	/**
	 * Object passed to native code as its listener; it only repackages events as messages for
	 * listenerHandler.
	 */
	private SDKListener listener4native = null;


    /**
     * Renderer registered with native as the mixer output, set either by setMixerDataRender or by
     * setMixerDataListener around a Cb2Listener; while it is non-null a second, different sink is
     * refused.
     */
    private VideoRenderer mixListener ;
    
    /**
	 * 混流数据的回调.
	 */
	public interface MixerDataListener {
		/**
		 * 功能:返回当前数据源中的图像参数
		 * <br>参数:width 分辨率-宽; height 分辨率-高 
		 * <br>返回值:空
		 */
		public void onVideoSize(int width, int height);
		
		/**
		 * 功能:返回混流视频数据
		 * <br>参数:pts 数据时间戳; frame 视频数据; length 视频数据长度
		 * <br>返回值:void
		 */
		public void onVideoData(long pts , byte[] frame, int length);
	}
	
	/**
	 * 把混流渲染数据转交给MixerDataListener.
	 * 在setMixerDataListener函数中设置
	 */
     
    private class Cb2Listener implements VideoRenderer.Callbacks{
    	private MixerDataListener outcb;
    	/**
    	 * Frame buffer handed to the listener and reused across frames; a new array is made only
    	 * when a frame's dataLength() differs from its length.
    	 */
    	private byte[] cbbuff;
    	private long mPresentTimeUs ;
    	public Cb2Listener(MixerDataListener outcb){
    		this.outcb = outcb;
    	}
		@Override
		public void setSize(int width, int height) {
			if(null != outcb){
				outcb.onVideoSize(width, height);
			}
		}      

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
			if(null != outcb){
				// Example: if frames of 1000 bytes arrive and then one of 1200 bytes, a 1200-byte
				// array replaces the old one, and later 1200-byte frames reuse it without
				// allocating.
				if(null == cbbuff || cbbuff.length != frame.dataLength()){
					Tlog.i(TAG, "renderFrame: first frame recevied.");
					cbbuff = new byte[frame.dataLength()];
				}
				// The buffer is sized from the first frame and sized again when the frame's data
				// length changes; the listener always receives this one shared array.
				frame.copyToArray(cbbuff, mVideoColorFormat);
				// The length passed is the frame's dataLength(), and the array is overwritten by the
				// next frame, so the listener must copy it before returning if it keeps the data.
				outcb.onVideoData(frame.pts , cbbuff, cbbuff.length);
			}
		}
    }
	
	/**
	 * Color format ordinal passed to copyToArray for each mixed frame; it starts as the I420
	 * ordinal and is overwritten from the room option on each non-null setMixerDataListener call
	 * or by updateMixerDataColorFormat.
	 */
	private int mVideoColorFormat = FakeVideoCapturer.FourccType.ft_I420.ordinal();
	/**
	 * Takes effect from the next rendered frame, because Cb2Listener is an inner class that reads
	 * this outer field on every frame.
	 */
	protected void updateMixerDataColorFormat(int color){
		Tlog.i(TAG, "updateMixerDataColorFormat, format:" + color);
		mVideoColorFormat = color;
	}
	
	/**
	 * The Cb2Listener made by setMixerDataListener; compared with mixListener.getCallbacks() to
	 * tell whether the current sink is the one created there.
	 */
	private Cb2Listener cb2listener;
	
	/**
	 * 功能：注册或反注册混流数据Listener回调.
	 * <br>参数：listener为回调接口.
	 * <br>返回值：注册/反注册是否成功.
	 */
	public int setMixerDataListener(MixerDataListener listener){
		Tlog.i(TAG, "setMixerDataListener, mixRenderer:" + mixListener + ",cb:" + listener);
		// A null listener unregisters: whatever renderer mixListener holds is disposed, including
		// one given through setMixerDataRender, both references are cleared, and native is given
		// handle 0.
		if(null == listener){
			if(null != mixListener){
				mixListener.dispose();
			}
			mixListener = null;
			cb2listener = null;
			return nativesetVideoMixerListener(0);
		}
		
		// The format is read from the room option on every non-null call, before the checks below,
		// so it changes even when the call then returns 0 or Err_Wrong_Status without registering
		// anything.
		mVideoColorFormat = getRoom().getIntOption(Room.Option.ro_video_mixerdata_callback_format);
		Tlog.i(TAG, "setMixerDataListener, mVideoColorFormat:" + mVideoColorFormat);
		// First registration wraps the listener in a Cb2Listener and a new VideoRenderer, and
		// returns native's status for registering that renderer's handle.
		if(null == mixListener){
			cb2listener = new Cb2Listener(listener);
	        mixListener = new VideoRenderer(cb2listener);
	        return nativesetVideoMixerListener(mixListener.nativeRender());
		}else{
			// With a sink already set, the call returns 0 only when the sink is the renderer made
			// here; the new listener is not stored, so the first listener keeps receiving frames.
			// A renderer given to setMixerDataRender gives Err_Wrong_Status.
			if(cb2listener != mixListener.getCallbacks()){
				Tlog.e(TAG, "setMixerDataListener, has mixListener and not same as cb, cann't set new Listener.");
				return ErrorCode.Err_Wrong_Status;
			}
		}
		return 0;
	}
	
	/**
	 * 功能：设置/清除混流时的主镜头.
	 * <br>参数：videoId将作为主画面
	 * <br>返回值：设置是否成功.
	 */
	public int setMixerMainVideo(String videoId){
		// The id goes to native as given; this class keeps no record of the main picture, so
		// clearMixerVideos and overlay calls do not touch any Java state.
		Tlog.d(TAG, "setMixerMainVideo, deviceId:" + videoId );
		return nativesetMixerMainVideo(videoId);
	}
	/**
	 * 功能：设置混流图像大小和背景。
	 * <br>width：混流最终视频的宽度。
	 * <br>height：混流最终视频的高度。
	 * <br>返回值：设置是否成功.
	 */
	public int setMixerVideoSize(int width, int height , String base64Pic){
		Tlog.d(TAG, "setMixerVideoSize, width:" + width 
				+ ",height=" + height +",background:" + base64Pic);
		// Width, height and the background string go to native as given; the whole background
		// string is also written to the log.
		return nativesetMixerVideoSize(width, height , base64Pic);
	}
	/**
	 * 功能：添加混流时的叠加视频（按比例）。
	 * <br>参数：deviceId: 摄像头或屏幕共享设备ID.
	 * <br>参数：zorder: 叠放次序。
	 * <br>参数：x，y，w，h: 叠加画面的位置和大小，相对主画面的比例。
	 * <br>返回值：设置是否成功.
	 */
	public int addMixerOverlayVideo(String deviceId, int zorder, float x, float y, float w, float h){
		Tlog.d(TAG, "addMixerOverlayVideo, deviceId:" + deviceId 
				+",zorder:" + zorder + ",x:" + x + ",y:" + y
				 + ",w:" + w + ",h:" + h);
		return nativeaddMixerOverlayVideo(deviceId, zorder, x, y, w, h);
	}
	
	/**
	 * 功能：添加混流时的叠加视频（按像素）。
	 * <br>参数：deviceId: 摄像头或屏幕共享设备ID.
	 * <br>参数：zorder: 叠放次序。
	 * <br>参数：x，y，w，h: 叠加画面的位置和大小，单位像素。
	 * <br>返回值：设置是否成功.
	 */
	public int addMixerOverlayVideoPixel(String deviceId, int zorder, int x, int y, int w, int h){
		// The pixel variant shares the proportional variant's log text; the two differ only in the
		// native method and in x, y, w and h being pixels rather than fractions of the main
		// picture.
		Tlog.d(TAG, "addMixerOverlayVideo, deviceId:" + deviceId 
				+",zorder:" + zorder + ",x:" + x + ",y:" + y
				 + ",w:" + w + ",h:" + h);
		return nativeaddMixerOverlayVideoPixel(deviceId, zorder, x, y, w, h);
	}
	
	/**
	 * 功能：更新混流时的叠加视频（按比例）。
	 * <br>参数：deviceId: 摄像头或屏幕共享设备ID.
	 * <br>参数：zorder: 叠放次序。
	 * <br>参数：x，y，w，h: 叠加画面的位置和大小，相对主画面的比例。
	 * <br>返回值：更新是否成功.
	 */
	public int updateMixerOverlayVideo(String deviceId, int zorder, float x, float y, float w, float h){
		Tlog.d(TAG, "updateMixerOverlayVideo, deviceId:" + deviceId 
				+",zorder:" + zorder + ",x:" + x + ",y:" + y
				 + ",w:" + w + ",h:" + h);
		return nativeupdateMixerOverlayVideo(deviceId, zorder, x, y, w, h);
	}
	
	/**
	 * 功能：更新混流时的叠加视频（按像素）。
	 * <br>参数：deviceId: 摄像头或屏幕共享设备ID.
	 * <br>参数：zorder: 叠放次序。
	 * <br>参数：x，y，w，h: 叠加画面的位置和大小，单位像素。
	 * <br>返回值：更新是否成功.
	 */
	public int updateMixerOverlayVideoPixel(String deviceId, int zorder, int x, int y, int w, int h){
		Tlog.d(TAG, "updateMixerOverlayVideo, deviceId:" + deviceId 
				+",zorder:" + zorder + ",x:" + x + ",y:" + y
				 + ",w:" + w + ",h:" + h);
		return nativeupdateMixerOverlayVideoPixel(deviceId, zorder, x, y, w, h);
	}
	
	/**
	 * 功能：删除混流时的某个叠加视频。
	 * <br>参数：deviceId: 摄像头或屏幕共享设备ID.
	 * <br>返回值：删除是否成功.
	 */
	public int removeOverlayVideo(String deviceId){
		Tlog.d(TAG, "removeOverlayVideo, deviceId:" + deviceId);
		return nativeremoveMixerOverlayVideo(deviceId);
	}
	
	/**
	 * 功能：清除混流时的视频。
	 * <br>返回值：设置是否成功.
	 */
	public int clearMixerVideos(){
		Tlog.d(TAG, "clearMixerVideos,");
		return nativeclearMixerVideos();
	}
	
	/**
	 * 功能：设置混流时预览窗口.
	 * <br>参数：render为承载混流的显示对象
	 * <br>返回值：注册/反注册是否成功.
	 * <br>@see #setMixerDataListener(MixerDataListener)
	 */
	public int setMixerDataRender(VideoRenderer render){
		Tlog.i(TAG, "setMixerDataRender, mixRenderer:" + mixListener + ",render:" + render);
		// Null clears mixListener and unregisters with handle 0; unlike
		// setMixerDataListener(null), nothing is disposed, so the caller keeps ownership of its
		// renderer.
		if(null == render){
			mixListener = null;
			return nativesetVideoMixerListener(0);
		}
		if(null == mixListener){
			mixListener = render;
			return nativesetVideoMixerListener(render.nativeRender());
		}else{
			// Setting the same render again returns 0 without calling native; any other render,
			// including one created by setMixerDataListener, gives Err_Wrong_Status.
			if(render != mixListener){
				Tlog.e(TAG, "setMixerDataRender, has mixListener, cann't set new Listener.");
				return ErrorCode.Err_Wrong_Status;
			}
		}
		return 0;
	}
	
	/**
	 * 功能：获取当前的Android camera对象
	 * <br>返回值：android.hardware.Camera的对象
	 */
	public android.hardware.Camera getAndroidCamera(){
		return VideoCaptureAndroid.getAndroidCamera();
	}
	
	/**
	 * 功能：获取当前采集到的视频的一些参数
	 * <br>返回值：当前采集到的视频帧的宽、高、帧率
	 */
	public CameraCapability getCurrentRealCaptureCapability(){
		// Native reports the width, height and frame rate of the frames being captured now, as
		// opposed to getCameraCapability, which lists what a camera supports.
		CameraCapability cap = nativegetRealCaptureCapability();
		Tlog.d(TAG, "getRealCaptureCapability, cap:" + cap.toString());
		return cap;
	}
	/**
	 * 功能：设置摄像头推流码率
	 * @param deviceId camera的设备id
	 * @param min 最小码率
	 * @param max 最大码率
	 * @return 执行结果
	 */
	public int setVideoBitrate(String deviceId , int min , int max){
		Tlog.d(TAG, "setVideoBitrate, deviceId=" + deviceId + ",min:" + min + ",max:" + max);
		// Min and max go to native as given; their order and range are not checked here.
		return nativesetVideoBitrate(deviceId, min, max);
	}
	
	/**
	 * Per-room record of local cameras: the front camera id, the camera recorded as open in
	 * single-camera mode, and the renderers attached to local cameras, searched by video id on
	 * switch and detach.
	 */
	protected static class LocalCameraSwitch {		
		/**
		 * Filled by attachRender on the first local attach that finds a front camera; while null,
		 * isFrontCamera is false for every id.
		 */
		private String frontLocalVideoId = null;
		/**
		 * Set by the publish calls and cleared by unpublish or the unpublish notice, in each case
		 * only when single-camera mode is on.
		 */
		private String currpLocalVideoId = null;
		/**
		 * True when the engine option eo_camera_mode_frontback equals "true", ignoring case; read
		 * once, when the switch is built.
		 */
		private boolean issingleCamera = true;
		/**
		 * Renderers added by attachRender for local cameras; lookups scan in insertion order and
		 * return the first match, so two renderers with the same id are found and removed one at a
		 * time.
		 */
		private List<VideoRenderer> renders = new LinkedList<VideoRenderer>();
		private MUserManager usermgt;
		public LocalCameraSwitch(Room room){
			usermgt = MUserManager.getUserManager(room);
			issingleCamera = AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback)
					.equalsIgnoreCase("true");
		}
		
		public void setFrontVideoId(String frontId){
			frontLocalVideoId = frontId; 
		}
		
		public void setCurrentVideoId(String currId){
			currpLocalVideoId = currId; 
		}
		
		public String getCurrentVideoId(){
			return currpLocalVideoId; 
		}
		
		public boolean isSingleCameraMode(){
			return issingleCamera;
		}
		
		public boolean hasFrontId(){
			return null != frontLocalVideoId;
		}
		
		public boolean isFrontCamera(String videoid){
			if(null == frontLocalVideoId){
				return false;
			}
			return frontLocalVideoId.equals(videoid);
		}
		
		public boolean isSelfDevice(String uid){
			return usermgt.isSelfDevice(uid);
		}
		
		public void addRender(VideoRenderer render){
			renders.add(render);
		}
		
		public void removeRender(VideoRenderer render){
			renders.remove(render);
		}
		
		/**
		 * When usermgt counts the id as the local user's own device and a current id is recorded,
		 * the lookup uses the current id instead of the given one; otherwise it uses the given id.
		 * The match found, if any, is taken out of the list.
		 */
		public VideoRenderer removeRender(String videoid){
			VideoRenderer render;
			if(isSelfDevice(videoid) && null != currpLocalVideoId){
				render =getRender(currpLocalVideoId);
			}else{
				render = getRender(videoid);
			}
			if(null != render)
				renders.remove(render);
			return render;
		}

		/**
		 * A null id returns null without scanning; matching calls videoId.equals, so a renderer
		 * whose own video id is null never matches.
		 */
		public VideoRenderer getRender(String videoId){
			if(null == videoId)
				return null;
			for(VideoRenderer rd : renders){
				if(videoId.equals(rd.getVideoId())){
					return rd;
				}
			}
			return null;
		}
		
		/**
		 * Null until a current id has been recorded through setCurrentVideoId.
		 */
		public VideoRenderer getLocalVideoRender(){
			return getRender(currpLocalVideoId);
		}
	}
	
	/**
	 * 枚举值，摄像头类型.
	 * <br>unknow：未知类型
	 * <br>front：前置摄像头
	 * <br>back：后置摄像头
	 */
	public enum CameraType{
		/**
		 * Ordinals are sent to native as ints (unknow 0, front 1, back 2), so reordering the
		 * constants changes what native receives.
		 */
		unknow,
		front,
		back
	}
	
	/**
	 *摄像头的一些参数的class
	 */
	public static class CameraCapability{
		
		private int width = 320;
		private int height = 240;
		private int maxFPS = 10;
		
		public CameraCapability(int w, int h, int fps){
			width = w;
			height = h;
			maxFPS = fps;
		}
		
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public int getMaxFPS() {
			return maxFPS;
		}
		public void setMaxFPS(int maxFPS) {
			this.maxFPS = maxFPS;
		}
		
		/**
		 * 功能：比较两个CameraCapability对象 是否getWidth()，getHeight()，getMaxFPS()都相等，如果都相等，则返回true，否则返回false
		 */
		@Override
		public boolean equals(Object capability){
			// A null argument passes the cast and gives false; example: 640x480 at 15 fps equals
			// another 640x480 at 15 fps but not 640x480 at 30 fps.
			CameraCapability cap = (CameraCapability)capability;
			if(null == cap){
				return false;
			}
			return cap.getWidth() == getWidth()
				&& cap.getHeight() == getHeight()
				&& cap.getMaxFPS() == getMaxFPS();
		}
		
		@Override
		public String toString(){
			return "Capability:w="+width+",h="+height+",fps="+maxFPS;
		}
	}
	
	/**
	 * Both constructors set type to unknow, and nothing in this class assigns it afterward.
	 */
	public static class Camera extends VideoDevice{
		
		private CameraType type;
		protected Camera(String videoId, String label , int videoLevel,
				  String clientId, Device.DeviceStatus deviceStatus, int pubTime, int updateTime){
			super(videoId, label , videoLevel,
					  clientId, deviceStatus, pubTime, updateTime);
			this.type = CameraType.unknow;
		}
		
		/**
		 * Builds a device for a custom video source with level 0, an empty client id, ready status
		 * and zero times; a successful custom preview or publish later replaces its id.
		 */
		public Camera(String videoId, String label){
			super(videoId, label, 0, "", Device.DeviceStatus.ready, 0, 0);
			this.type = CameraType.unknow;
		}
		
		public CameraType getCameraType(){
			return type;
		}
		
		@Override
		public String toString(){
			return "Camera:" + super.toString() + ",type=" + type;
		}
	}
	
	/**
	 * 功能：设置摄像头事件回调的监听器
	 * <br>参数：listener 监听器接口
	 */	
	public boolean setListener(Listener listener){
		// Replacing the listener only swaps listener4cb; the native listener is created on the
		// first call, which the constructor makes, and stays bound to listener4native.
		Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native="+listener4native
				+",listenerHandler=" + listenerHandler);
		// Messages already posted are delivered to whichever listener is set when the Handler
		// handles them, not to the one set when they were posted.
		this.listener4cb = listener;
		if(0 == nativeListener){ //第一次进入此函数
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
		}
		Tlog.v(TAG, "setListener, out:");
		return true;
	}
	
	/**
	 * 摄像头事件回调，通过MVideo.setListener(Listener listener)注册
	 */
	public static interface Listener{
		/**
		 * 功能：摄像头状态改变
		 */
		public void onCameraStatusNotify(Device.DeviceStatus dstat , String deviceId);

		/**
		 * 功能：接收摄像头数据
		 * <br>返回值：void
		 */
		public void onCameraDataNotify(int status, String desc , String deviceId);
		
		/**
		 * 功能：收到摄像头发布的回调
		 * <br>返回值：void
		 */
		public void onPublishCameraNotify(Camera device);
		
		
		/**
		 * 功能：收到摄像头取消发布的回调
		 * <br>返回值：void
		 */
		public void onUnpublishCameraNotify(Camera device);
		
		
		/**
		 *功能：摄像头订阅结果
		 *<br>返回值：void
		 */
		public void onSubscribeResult(int result, String deviceid);
		
		
		/**
		 * 功能：摄像头取消订阅结果
		 * <br>返回值：void
		 */
		public void onUnsubscribeResult(int result, String deviceid);

		/**
		 * 功能：发布本地摄像头的结果
		 */
		public void onPublishLocalResult(int result, String deviceid);
		
		/**
		 * 功能：取消发布本地摄像头的结果
		 */
		public void onUnpublishLocalResult(int result, String deviceid);
	}
	
	/**
	 * Values for Message.what, one per Listener method; SDKListener posts them and handleMessage
	 * switches on them, so each event must use the same code on both sides.
	 */
	private static final int msg_onCameraStatusNotify = 1;
	private static final int msg_onCameraDataNotify = 2;
	private static final int msg_onPublishCameraNotify = 3;
	private static final int msg_onUnpublishCameraNotify = 4;
	private static final int msg_onSubscribeResult = 5;
	private static final int msg_onUnsubscribeResult = 6;
	private static final int msg_onPublishLocalResult = 7;
	private static final int msg_onUnpublishLocalResult = 8;

	
	/**
	 * Native entry points; the camera-type variants take a CameraType ordinal, and render
	 * arguments are VideoRenderer.nativeRender() handles, where callers here pass 0 for no
	 * renderer.
	 */
	private  native long nativeCreateListener(Listener listener);

	private  native void nativeFreeListener(long listener);
	
	private  native int nativepreviewLocalCamera1(int ct, long render);
	
	private  native int nativeunpreviewLocalCamera1();
	
	private  native int nativepublishLocalCamera1(int ct);
	
	private  native int nativeunpublishLocalCamera1();
	
	private  native int nativeswitchToLocalCamera1(int ct);
	
	private  native String nativegetLocalCameraIdByType(int ct);
	
	private  native CameraType nativegetCurrentCameraType();
	
	private  native String nativegetCurrentCameraId();


	private  native int nativepreviewLocalCamera2(String videoid, long render);
	
	private  native int nativeunpreviewLocalCamera2(String videoid);
	
	private  native int nativepublishLocalCamera2(Camera localcamera);
	
	private  native int nativeunpublishLocalCamera2(String videoid);
	
	private  native int nativeswitchLocalCamera2(String fromLocalCamera, String toLocalCamera);
	

	private  native boolean nativeisCameraPublished(String videoid);
	
	private  native boolean nativeisCameraSubscribed(String videoid);

	
	private  native int nativepreviewLocalCamera3(Camera localcamera, long capturer, long render);
	
	private  native int nativepublishLocalCamera3(Camera localcamera, long capturer);
	
	private  native int nativemuteLocalCamera(String videoid);
	
	private  native int nativeunmuteLocalCamera(String videoid);
	
	private  native Camera nativegetCamera(String videoid);
	
	private  native List<Camera> nativegetLocalCameras();
	
	private  native List<CameraCapability> nativegetCameraCapability(String videoid);
	
	private  native int nativesetCaptureCapability(String videoid , CameraCapability cap);

	private  native int nativeremotecmdPublishCamera(Camera remotecamera);
	
	private  native int nativeremotecmdUnpublishCamera(String videoid);
	
	
	private  native int nativeupdateCameraData(String videoid, int status, String desc);
	
	private  native List<Camera> nativegetRemoteCameras(String atuserid);
	
	private  native List<Camera> nativegetPublishedCameras();
	
	private  native List<Camera> nativegetSubscribedCameras();
	
	
	private  native int  nativesubscribe(String videoid);
	
	private  native int  nativeunsubscribe(String videoid);
	
	
	private  native int  nativeattachRender(String videoid, long render);
	
	private  native int  nativedetachRender1(String videoid);
	
	private  native int  nativedetachRender2(long render);	

	private  native int  nativesetVideoMixerListener(long render);
	
	private  native int  nativesetMixerMainVideo(String videoid);
	
	private  native int  nativesetMixerVideoSize(int width, int height, String bg);
	
	private  native int  nativeaddMixerOverlayVideo(String videoid, int zorder, 
									float xp, float yp, float wp, float hp);
	private  native int  nativeaddMixerOverlayVideoPixel(String videoid, int zorder, 
			int xp, int yp, int wp, int hp);
	
	private  native int  nativeupdateMixerOverlayVideo(String videoid, int zorder, 
                                        float xp, float yp, float wp, float hp);
	private  native int  nativeupdateMixerOverlayVideoPixel(String videoid, int zorder, 
										int xp, int yp, int wp, int hp);
	
	private  native int  nativeremoveMixerOverlayVideo(String videoid);
	
	private  native int  nativeclearMixerVideos();
	
	private  native CameraCapability nativegetRealCaptureCapability();
	
	private  native int nativesetVideoBitrate(String deviceid , int min , int max);
	
	
	private boolean initHandler(){
		// The SDKListener is created before any Handler work, so nativeCreateListener in
		// setListener receives a non-null object.
		if(null == listener4native){
			listener4native = new SDKListener();
		}
		if(null != listenerHandler){
			return true;
		}
		
		// The no-argument Handler constructor binds to the Looper of the thread that runs
		// initHandler_main, and that thread is where each Listener callback is then made.
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});
		return true;
	}
	
	private boolean initHandler_main(){
		listenerHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// With no application listener the message goes to the base Handler and is
				// otherwise ignored, so events that arrive before a listener is set are lost, not
				// held for later.
				if(null == listener4cb){
					super.handleMessage(msg);
					return;
				}
				
				switch(msg.what){
				case msg_onCameraStatusNotify:{
					// arg1 carries the DeviceStatus ordinal set by SDKListener and is turned back
					// into the enum here.
					listener4cb.onCameraStatusNotify(Device.DeviceStatus.values()[msg.arg1] , (String)msg.obj);									
					break;
				}
				case msg_onCameraDataNotify:{
					// Reads the Bundle keys written by obtainMessage.
					listener4cb.onCameraDataNotify(msg.getData().getInt("level"),
							msg.getData().getString("description"), msg.getData().getString("fromId"));
					break;
				}
				case msg_onPublishCameraNotify:{
					listener4cb.onPublishCameraNotify((Camera)msg.obj);
					break;
				}
				case msg_onUnpublishCameraNotify:{
					Camera device = (Camera)msg.obj;
					if(null == device)
						break;
					// Example: native reports camera A, but the switch has B recorded as open, so
					// B is fetched with getCamera and passed on instead. The result can be null if
					// B is not found. The recorded id is then cleared in every single-camera case.
					if(isSelfDevice(device.getId())){
						LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
						if(null != camswitch && camswitch.isSingleCameraMode()){
							// 单摄像头模式下，通知的是当前打开的摄像头
							String lastopenId = camswitch.getCurrentVideoId();
							if(null != lastopenId &&  !lastopenId.equals(device.getId())){
								device = getCamera(lastopenId);
							}
							camswitch.setCurrentVideoId(null);
						}
					}
					listener4cb.onUnpublishCameraNotify(device);
					break;
				}
				case msg_onSubscribeResult:{
					listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
					break;
				}
				case msg_onUnsubscribeResult:{
					listener4cb.onUnsubscribeResult(msg.arg1,  (String)msg.obj);
					break;
				}
				case msg_onPublishLocalResult:{
					listener4cb.onPublishLocalResult(msg.arg1,  (String)msg.obj);
					break;
				}
				case msg_onUnpublishLocalResult:{
					listener4cb.onUnpublishLocalResult(msg.arg1, (String)msg.obj);
					break;
				}
				default:
					break;
				}
				// Each message also reaches the base handleMessage, whether or not it matched a
				// case.
				super.handleMessage(msg);
			}
		};	
		
		return true;
	}
	
	/**
	 * Runs on whatever thread native calls from and never calls the application listener directly;
	 * each event becomes a message for listenerHandler, and events before the Handler exists are
	 * dropped.
	 */
	private class SDKListener implements Listener{
		
		public SDKListener(){
		}
        
		@Override
		public void onCameraStatusNotify(Device.DeviceStatus status, String deviceId) {
			if(null == listenerHandler)
				return;
			// Passing the handler to Message.obtain sets the message target; arg1 is the status
			// ordinal, arg2 is 0 and obj is the device id.
			Message msg = Message.obtain(listenerHandler, msg_onCameraStatusNotify, status.ordinal(), 0, deviceId);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onCameraDataNotify(int level, String description, String fromId) {
			if(null == listenerHandler)
				return;
			// Three values do not fit arg1, arg2 and obj, so this event carries a Bundle built by
			// obtainMessage.
			Message msg = obtainMessage(msg_onCameraDataNotify, level, description, fromId);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onPublishCameraNotify(Camera device) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onPublishCameraNotify, device);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnpublishCameraNotify(Camera device) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onUnpublishCameraNotify, device);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onSubscribeResult(int result, String deviceid) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onSubscribeResult, result, 0, deviceid);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnsubscribeResult(int result, String deviceid) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onUnsubscribeResult, result, 0, deviceid);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onPublishLocalResult(int result, String deviceid) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onPublishLocalResult, result, 0, deviceid);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onUnpublishLocalResult(int result, String deviceid) {
			if(null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onUnpublishLocalResult, result, 0, deviceid);
			listenerHandler.sendMessage(msg);
		}
		
		
	}
	
	/**
	 * The keys "level", "description" and "fromId" must match the reads in handleMessage.
	 */
	private Message obtainMessage(int what, int level, String description, String fromId){
		Message msg = Message.obtain(listenerHandler);
		msg.what = what;
		
		Bundle data = new Bundle();
		data.putInt("level", level);
		data.putString("description", description);
		data.putString("fromId", fromId);
		
		msg.setData(data);
		return msg;
	}
	
	/**
	 * 功能：按摄像头类型预览本地摄像头
	 * @param cameratype 摄像头类型
	 * @param render 预览画面的渲染对象，可为null
	 * @return 执行结果
	 */
	public int previewLocalCamera(CameraType cameratype, 
			VideoRenderer render){
		Tlog.d(TAG, "previewLocalCamera,type:" + cameratype);
		// Handle 0 lets native preview without a Java renderer; on success the render is tagged
		// with the id native now reports as current, through getRealLocalVideoId, not with a value
		// derived from cameratype.
		int status = nativepreviewLocalCamera1(cameratype.ordinal(), (null == render) ? 0 : render.nativeRender());
		if(0 == status && null != render){
			render.setVideoId(getRealLocalVideoId());
		}
		return status;
	}
	
	/**
	 * 功能：预览自定义视频源。
	 * @param fakeDevice 自定义的摄像头设备，成功后其id会被更新
	 * @param capturer 自定义的视频源
	 * @param render 预览画面的渲染对象，可为null
	 * @return 执行结果
	 */
	public int previewLocalCamera(Camera fakeDevice, FakeVideoCapturer capturer, VideoRenderer render) {
		Tlog.d(TAG, "previewLocalCamera,fakeDevice:" + fakeDevice + ",capturer=" + capturer + ",render=" + render);
		if(null == capturer){
			String errstr = "previewLocalCamera, capturer is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		
		int status = nativepreviewLocalCamera3(fakeDevice, capturer.getNativeobj(),
				(null == render) ? 0 : render.nativeRender());
		// On success the device id becomes room.createFakeDeviceID(oldId), and the render, if any,
		// takes that new id, so later calls must use fakeDevice.getId() rather than the id it was
		// built with.
		if(0 == status){
			String newid = getRoom().createFakeDeviceID(fakeDevice.getId());
			fakeDevice.setId(newid);
			if(null != render){
				render.setVideoId(newid);
			}
		}
		Tlog.v(TAG, "previewLocalCamera, out:");
		return status;
	}
	
	/**
	 * 功能：停止预览本地摄像头
	 * @return 执行结果
	 */
	public int unpreviewLocalCamera(){
		Tlog.d(TAG, "unpreviewLocalCamera,");
		return nativeunpreviewLocalCamera1();
	}
	
	/**
	 * 发布本地摄像头，找不到指定类型的摄像头时改用另一类型
	 * @param cameratype 摄像头类型
	 * @return 执行结果
	 */
	public int publishLocalCamera(CameraType cameratype){
		Tlog.d(TAG, "publishLocalCamera,type:" + cameratype);
		if(null == cameratype){
			String errsrt = "publishLocalCamera, type is null.";
			Tlog.w(TAG, errsrt);
			return ErrorCode.Err_Invalid_Arg;
		}
		int ret = nativepublishLocalCamera1(cameratype.ordinal());
		// Fallback: a front request that native answers with Err_Not_Found is retried as back, and
		// any other type, back or unknow, is retried as front; the second status is returned as
		// is.
		if(ErrorCode.Err_Not_Found == ret){
			CameraType realtype = (CameraType.front == cameratype) ? CameraType.back : CameraType.front;
			Tlog.w(TAG, "publishLocalCamera,not found camera. switch from " 
					+ cameratype + "to " + realtype);
			ret = nativepublishLocalCamera1(realtype.ordinal());
		}
		// On success the single-camera record takes the camera native now reports as current,
		// which after a fallback is the other type.
		if(0 == ret){
			setCurrentVideoId4camSwitch(true);
		}
		Tlog.v(TAG, "publishLocalCamera, out:");
		return ret;
	}
	
	
	/**
	 * With no switch in the room or outside single-camera mode nothing is recorded; on=false
	 * clears the recorded id.
	 */
	private void setCurrentVideoId4camSwitch(boolean on){
		LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
		if(null != camswitch && camswitch.isSingleCameraMode()){
			camswitch.setCurrentVideoId(on ? getRealLocalVideoId() : null);
		}

	}

	
	/**
	 * 发布自定义视频源。
	 * @param fakeDevice 自定义的摄像头设备，成功后其id会被更新
	 * @param capturer 自定义的视频源
	 * @return 执行结果
	 */
	public int publishLocalCamera(Camera fakeDevice, FakeVideoCapturer capturer){
		Tlog.d(TAG, "publishLocalCamera,fakeDevice:"
				+ fakeDevice+",capturer=" + capturer);
		if(null == fakeDevice || null == capturer){
			String errstr = "publishLocalCamera, fakeDevice or capturer is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		
		int status = nativepublishLocalCamera3(fakeDevice, capturer.getNativeobj());
		if(0 == status){
			// Same renaming as the custom preview; this path leaves the camera switch record
			// unchanged.
			fakeDevice.setId(getRoom().createFakeDeviceID(fakeDevice.getId()));
		}
		Tlog.v(TAG, "publishLocalCamera, out:");
		return status;
	}
	
	
	/**
	 * 功能：本地摄像头是否已发布
	 * @return false：没发布；true：发布
	 */
	public boolean ispublishedLocalCamera(){
		// Returns at the first published camera the user manager counts as the local user's own,
		// so several local cameras still give true.
		List<Camera> cameras = getPublishedCameras();
		for(Camera device : cameras){
			if(isSelfDevice(device.getId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 功能：切换前后摄像头
	 * @return 执行结果
	 */
	public int switchToLocalCamera(){
		CameraType curtype = getCurrentCameraType();
		// Only front maps to back; both back and unknow map to front.
		CameraType tartype = (CameraType.front == curtype) ? CameraType.back : CameraType.front;
		return switchToLocalCamera(tartype);
	}
	
	/**
	 * Two native calls, current type and then the id for that type; this id is what renders and
	 * the camera switch record for the local camera.
	 */
	private String getRealLocalVideoId(){
		CameraType currentType = nativegetCurrentCameraType();
		return nativegetLocalCameraIdByType(currentType.ordinal());
	}
	
	/**
	 * 功能：切换到指定类型的摄像头
	 * @param desttype 目标摄像头类型
	 */
	public int switchToLocalCamera(CameraType desttype){
		Tlog.d(TAG, "switchLocalCamera, toType:" + desttype);
		if(null == desttype){
			String errstr = "switchToLocalCamera, toType is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		// Native's status is returned whether or not the room has a switch; mirroring changes only
		// on success, only for the render found under the recorded current id, and is on only for
		// front.
		int status = nativeswitchToLocalCamera1(desttype.ordinal());
		LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
		if(null != camswitch){
			VideoRenderer render = camswitch.getLocalVideoRender();
			if(status == 0 && null != render){
				render.setMirror(desttype == CameraType.front);
			}
		}
		Tlog.v(TAG, "switchToLocalCamera, out");
		return status;
	}

	/**
	 * 功能：获取当前摄像头类型
	 */
	public CameraType getCurrentCameraType(){
		return nativegetCurrentCameraType();
	}
	
	/**
	 * 功能：获取当前摄像头id
	 */
	public String getCurrentCameraId(){
		return nativegetCurrentCameraId();
	}
	
	/**
	 * 功能：取消发布本地摄像头
	 * @return 执行结果
	 */
	public int unpublishLocalCamera(){
		Tlog.d(TAG, " unpublishLocalCamera");
		// The camera switch record is not touched here; in single-camera mode handleMessage clears
		// it when the unpublish notice arrives.
		int status =  nativeunpublishLocalCamera1();
		
		Tlog.v(TAG, "unpublishLocalCamera, out");
		return status;
	}
	
	/**
	 * 功能：预览指定的本地摄像头
	 * @param camid 摄像头id
	 * @param render 预览画面的渲染对象
	 * @return 执行结果
	 */
	public int previewLocalCamera(String camid, 
			VideoRenderer render){
		if(null == render){	
			String errstr = "previewLocalCamera, render is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		int status = nativepreviewLocalCamera2(camid, (null == render) ? 0 : render.nativeRender());
		// On success the render's video id becomes camid; it is not added to the camera switch
		// list, which only attachRender does.
		if(0 == status && null != render){
			render.setVideoId(camid);
		}
		return status;
		
	}
		
	/**
	 * 功能：停止预览指定的本地摄像头。
	 * @param camid 摄像头id
	 * @return 执行结果
	 */
	public int unpreviewLocalCamera(String camid){
		return nativeunpreviewLocalCamera2(camid);
	}

	/**
	 * 功能：发布指定的本地摄像头。
	 * @param  cam 要发布的摄像头
	 * @return 执行结果
	 */
	public int publishLocalCamera(Camera cam){
		if(null == cam){
			String errstr = "publishLocalCamera, device is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		Tlog.v(TAG, "publishLocalCamera, device=" + cam.toString());
		int status =  nativepublishLocalCamera2(cam);
		if(0 == status){
			// Records the id native reports as current, found through getRealLocalVideoId, which
			// need not be cam's own id.
			setCurrentVideoId4camSwitch(true);
		}
		Tlog.v(TAG, "publishLocalCamera, out");
		return status;
	}
	
	/**
	 * 功能：取消发布指定的本地摄像头
	 * @param camid 摄像头id
	 * @return 执行结果
	 */
	public int unpublishLocalCamera(String camid){
		Tlog.v(TAG, "unpublishLocalCamera, deviceId=" + camid);
		// The recorded current id is cleared before native runs, so it is cleared even when the
		// unpublish fails.
		setCurrentVideoId4camSwitch(false);
		int status = nativeunpublishLocalCamera2(camid);
		Tlog.v(TAG, "unpublishLocalCamera, out");
		return status;
	}
	
	/**
	 * 功能：从一个本地摄像头切换到另一个本地摄像头
	 * @return 执行结果
	 */
	public int switchLocalCamera(String cam1, String cam2){
		// Unlike switchToLocalCamera, neither mirroring nor the camera switch record is updated
		// here.
		return nativeswitchLocalCamera2(cam1, cam2);
	}
	
	/**
	 * 功能：更新摄像头数据
	 */
	public int updateCameraData(String camid, int status, String desc){
		return nativeupdateCameraData(camid, status, desc);
	}
	
	
	/**
	 * 功能：静音本地摄像头
	 * @param videoid 摄像头id
	 */
	public int muteLocalCamera(String videoid) {
		int status = nativemuteLocalCamera(videoid);
		Tlog.v(TAG, "muteLocalCamera, deviceId=" + videoid + ",ret=" + status);
		return status;
	}
	
	/**
	 * 功能：取消静音本地摄像头
	 * @param videoid 摄像头id
	 */
	public int unmuteLocalCamera(String videoid) {
		int status = nativeunmuteLocalCamera(videoid);
		Tlog.v(TAG, "unmuteLocalCamera, deviceId=" + videoid + ",ret=" + status);
		return status;
	}

	/**
	 * 功能：订阅摄像头。
	 * @param camid 摄像头id
	 * @return 执行结果
	 */
	public int subscribe(String camid){		
		Tlog.d(TAG, "subscribe, deviceId:" + camid);	
		int ret =  nativesubscribe(camid);
		Tlog.v(TAG, "subscribe, out");
		return ret;
		
	}
	
	/**
	 * 功能：取消订阅摄像头
	 */
	public int unsubscribe(String camid){
		Tlog.d(TAG, "unsubscribe, deviceId:" + camid);	
		int ret =  nativeunsubscribe(camid);
		Tlog.v(TAG, "unsubscribe, out");
		return ret;
	}
	
	/**
	 * 功能：获取已发布的摄像头
	 */
	public List<Camera> getPublishedCameras(){
		List<Camera> config = nativegetPublishedCameras();
		// A null list logs as count 0 and is returned as is.
		Tlog.v(TAG, "getPublishedCameras, count:" + (null == config ? 0 : config.size()));
		return config;
	}
	
	/**
	 * 功能：查看摄像头是否已经发布
	 */
	public boolean isCameraPublished(String camid){
		return nativeisCameraPublished(camid);
	}
	
	public boolean isCameraPublished(CameraType type){
		if(null == type){
			String errstr = "isCameraPublished, type is null.";
			Tlog.w(TAG, errstr);
			return false;
		}
		// The type is resolved to a local camera id through native first, so this only answers for
		// local cameras.
		return nativeisCameraPublished(nativegetLocalCameraIdByType(type.ordinal()));
	}
	
	/**
	 * 功能：获取已订阅的摄像头
	 * @return 摄像头列表
	 */
	public List<Camera> getSubscribedCameras(){
		List<Camera> config =  nativegetSubscribedCameras();
		Tlog.v(TAG, "getSubscribedCameras, count:" + (null == config ? 0 : config.size()));
		return config;
	}
	
	/**
	 * 功能：查看摄像头是否已经订阅
	 */
	public boolean isCameraSubscribed(String videoid){		
		return nativeisCameraSubscribed(videoid);
	}
	
	/**
	 * 功能：获取本地摄像头列表
	 * @return 摄像头列表
	 */
	public List<Camera> getLocalCameras(){
		return nativegetLocalCameras();
	}
	
	public Camera getCamera(CameraType type){
		if(null == type){
			String errstr = "getCamera, type is null.";
			Tlog.w(TAG, errstr);
			return null;
		}else{
			// Resolves the type to a local camera id through native, then fetches that camera by
			// id.
			return nativegetCamera(nativegetLocalCameraIdByType(type.ordinal()));	
		}

	}
	
	public Camera getCamera(String camid){
		return nativegetCamera(camid);
	}
			
	/**
	 * 功能：获取远端用户的摄像头
	 * @param userid 用户id
	 * @return 摄像头列表
	 */
	public List<Camera> getRemoteCameras(String userid){
		Tlog.d(TAG, "getCameraIdByUserId, userId:" + userid);
		return nativegetRemoteCameras(userid);
	}
	
	/**
	 * 功能：获取摄像头支持的capability。当前正在采集的capability可通过getCurrentRealCaptureCapability获取。
	 * @param videoid 摄像头id
	 * @return Capability列表
	 */
	public List<CameraCapability> getCameraCapability(String videoid){
		return nativegetCameraCapability(videoid);
	}
	
	/**
	 * 功能：获取指定类型摄像头支持的capability。
	 * @param type 需要获取的摄像头类型
	 * @return Capability列表
	 */
	public List<CameraCapability> getCameraCapabilities(CameraType type){
		if(null == type){
			String errstr = "getCameraCapabilities, type is null.";
			Tlog.w(TAG, errstr);
			return null;
		}
		Tlog.d(TAG, "getCameraCapabilities, type:" + type);
		return nativegetCameraCapability(nativegetLocalCameraIdByType(type.ordinal()));
	}
	
	/**
	 * 功能：设置指定摄像头采集的capability
	 */
	public int setCaptureCapability(String camid, CameraCapability capability){
		return nativesetCaptureCapability(camid, capability);
	}
	
	/**
	 * 功能：设置指定摄像头类型采集的capability
	 * @param type 摄像头类型
	 */
	public int setCaptureCapability(CameraType type, CameraCapability capability){
		if(null == type){
			String errstr = "setCaptureCapability, type is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		Tlog.d(TAG, "setCaptureCapability, type:" + type + ",cap:" + capability);
		return nativesetCaptureCapability(nativegetLocalCameraIdByType(type.ordinal()), capability);
	}

	/**
	 * 功能：要求远端发布摄像头
	 * @param camera 远端摄像头
	 */
	public int remotecmdPublishCamera(Camera camera) {
		if(null == camera){
			String errstr = "remotecmdPublishCamera, camera is null.";
			Tlog.w(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		Tlog.d(TAG, "publishRemoteCamera, deviceId:" + camera.getId());
		return nativeremotecmdPublishCamera(camera);
	}
	
	/**
	 * 功能：要求远端取消发布摄像头
	 * @param deviceId 远端摄像头id
	 */
	public int remotecmdUnpublishCamera(String deviceId) {
		Tlog.d(TAG, "unpublishRemoteCamera, deviceId:" + deviceId);
		return nativeremotecmdUnpublishCamera(deviceId);

	}
	
	/**
	 * 功能：把渲染对象绑定到摄像头
	 * @param camid 摄像头id
	 * @param render 渲染对象
	 * @return 执行结果
	 */
	public int attachRender(String camid, VideoRenderer render) {
		Tlog.d(TAG, "attachRender, deviceId:" + camid + ",render:" + render);
		if(null == render){			
			String errstr = "attachRender, invalid render";
			Tlog.e(TAG, errstr);
			return ErrorCode.Err_Invalid_Arg;
		}
		int ret = nativeattachRender(camid, render.nativeRender());
		// The Java record is updated only when native succeeds: the render takes camid as its
		// video id, and for the local user's own cameras it is also mirrored and added to the
		// camera switch list.
		if(0 == ret){
			render.setVideoId(camid);
			if(isSelfDevice(camid)){
				LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
				if(null == camswitch){
					Tlog.w(TAG, "attachRender, camSwitch is null. out");
					return ret;
				}
				// The front id is looked up once, on the first local attach that finds it unset;
				// if there is no front camera it stays null and every later local attach looks
				// again.
				if(!camswitch.hasFrontId()){
					Camera frontcam = getCamera(CameraType.front);
					if(null != frontcam){
						String frontid = frontcam.getId();
						if(null != frontid){
							camswitch.setFrontVideoId(frontcam.getId());
						}
					}
				}
				
				
				// Mirroring is on only when camid equals the recorded front id; example: with
				// front id F, attaching F mirrors and attaching a back id B does not.
				render.setMirror(camswitch.isFrontCamera(camid));		
				camswitch.addRender(render);
			}
		}
		Tlog.v(TAG, "attachRender, out");
		return ret;
	}

	/**
	 * 功能：解除摄像头绑定的渲染对象
	 * @param camid 摄像头id
	 * @return 执行结果
	 */
	public int detachRender(String camid) {
		Tlog.d(TAG, "detachRender1, deviceId:" + camid);
		LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
		if(null == camswitch){
			String errstr = "detachRender1, invalid camSwitch";
			Tlog.e(TAG, errstr);
			return ErrorCode.Err_Wrong_Status;
		}
		// Only renders registered through attachRender for the local user are found here; a render
		// for a remote camera is detached by native through the camera id.
		VideoRenderer render = camswitch.removeRender(camid);
		if(null == render){
			return nativedetachRender1(camid);
		}
		// The render loses its video id before native detaches it by handle, so even when native
		// fails it is unnamed and out of the switch list.
		render.setVideoId(null);
		int ret = nativedetachRender2(render.nativeRender());
		Tlog.v(TAG, "detachRender1, out");
		return ret;
	}
	
	/**
	 * 功能：解除渲染对象的绑定
	 * @param render 渲染对象
	 * @return 执行结果
	 */
	public int detachRender(VideoRenderer render) {
		Tlog.d(TAG, "detachRender2, render:" + render);
		if(null == render){			
			return ErrorCode.Err_Invalid_Arg;
		}
		// The native detach and the clearing of the video id come first; the switch is consulted
		// only afterward to drop the render from its list, and when the room has none the call
		// returns Err_Wrong_Status instead of native's status.
		render.setVideoId(null);
		int ret = nativedetachRender2(render.nativeRender());
		LocalCameraSwitch camswitch = getRoom().getLocalCameraSwith();
		if(null == camswitch){
			String errstr = "detachRender2, invalid camSwitch";
			Tlog.e(TAG, errstr);
			return ErrorCode.Err_Wrong_Status;
		}
		// Removes by object identity through the list; a render that was never added leaves the
		// list unchanged.
		camswitch.removeRender(render);
		Tlog.v(TAG, "detachRender2, out");
		return ret;
	}
}
