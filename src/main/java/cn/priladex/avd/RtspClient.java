/*
 * Wraps a native RTSP client whose handle lives in nativeobj. create builds it, the setters attach
 * a renderer and audio and video capturers by passing their native handles down, start and stop
 * drive the session, and destoryClient frees the handle. Every public call logs and forwards to a
 * matching native method, returning its int result. The attach methods return -1 for a null
 * argument without calling native code.
 */
package cn.priladex.avd;

import android.util.Log;

public class RtspClient {
	private static final String TAG = "RtspClient";
	
	/**
	 * The private constructor throws when nativecreate returns 0; that exception is caught here
	 * and turned into a null result, so callers must check for null.
	 */
	public static RtspClient create(){
		RtspClient rtspclient = null;
		Log.i(TAG, "RtspClient::create ");
		try{
			rtspclient = new RtspClient();
		}
		catch (Exception e) {
			Log.e(TAG, "Create RtspClient failed. e:" + e.toString());
			return null;
		}

		Log.i(TAG, "Create RtspClient success.");
		return rtspclient;
	}

	/**
	 * A null client is a no-op; otherwise dispose frees the native object.
	 */
	public static void destoryClient(RtspClient client) {
		Log.d(TAG, "RtspClient::destoryClient, client:" + client);
		if(null == client) {
			return;
		}
		client.dispose();
		Log.v(TAG, "destoryClient, out:");
	}

	public int start(String uri, String username, String password) {
		// The password is logged only as *** (or null), never in clear text.
		Log.d(TAG, "RtspClient::start , uri:" + uri +
				"username:" + username + "password:" + (null == password ? null : "***"));
		return nativestart(uri, username, password);
	}

	public int stop() {
		Log.d(TAG, "RtspClient::stop ");
		return nativestop();
	}

	public int setRender(VideoRenderer render) {
		Log.d(TAG, "RtspClient::setRender, render:" + render);
		if(null == render) {
			Log.e(TAG, "setRender, render is null.");
			return -1;
		}
		// Only the renderer's native handle crosses to native code; this object keeps no Java
		// reference to the VideoRenderer.
		return  nativesetRender(render.nativeRender());
	}

	public int setAudioCapture(FakeAudioCapturer capture) {
		Log.d(TAG, "RtspClient::setAudioCapture, capture:" + capture);
		if(null == capture) {
			Log.e(TAG, "setAudioCapture, capture is null.");
			return -1;
		}
		return  nativesetAudioCapture(capture.nativeCapture());
	}

	public int setVideoCapture(FakeVideoCapturer capturer){
		Log.d(TAG, "RtspClient::setVideoCapture, capture:" + capturer);
		if(null == capturer) {
			Log.e(TAG, "setVideoCapture, capture is null.");
			return -1;
		}
		return  nativesetVideoCapture(capturer.nativeCapture());
	}

	public int enableVideoCallbackEncoded(boolean callbackEncodedData){
		Log.d(TAG, "RtspClient::enableVideoCallbackEncoded, callbackEncodedData:" + callbackEncodedData);
		return nativeenableVideoCallbackEncoded(callbackEncodedData);
	}

	public int enableVideoCallbackYUV(boolean callbackYUVData){
		Log.d(TAG, "RtspClient::enableVideoCallbackYUV, callbackYUVData:" + callbackYUVData);
		return nativeenableVideoCallbackYUV(callbackYUVData);
	}

	public int enableAudioCallbackEncoded(boolean callbackEncodedData){
		Log.d(TAG, "RtspClient::enableAudioCallbackEncoded, callbackEncodedData:" + callbackEncodedData);
		return nativeenableAudioCallbackEncoded(callbackEncodedData);
	}

	public int enableAudioCallbackPCM(boolean callbackPcmData){
		Log.d(TAG, "RtspClient::enableAudioCallbackPCM, callbackPcmData:" + callbackPcmData);
		return nativeenableAudioCallbackPCM(callbackPcmData);
	}

	private RtspClient() {
		nativeobj = nativecreate();
		if(0 == nativeobj) {
			throw new RuntimeException("Failed to Create FakeAudioCapturer!");
		}
	}

	/**
	 * Zeroing nativeobj after nativedestroy makes a second dispose do nothing, instead of freeing
	 * the same native object twice.
	 */
	protected void dispose() {
		if(0 != nativeobj) {
			nativedestroy(nativeobj);
			nativeobj = 0;
		}
	}

	private native static long nativecreate();
	private native static void nativedestroy(long nativeobj);
	private native int nativestart(String uri, String username, String password);
	private native int nativestop();
	private native int nativesetRender(long nativerender);
	private native int nativesetAudioCapture(long nativecapture);
	private native int nativesetVideoCapture(long nativecapture);
	private native int nativeenableVideoCallbackEncoded(boolean callbackEncodedData);
	private native int nativeenableVideoCallbackYUV(boolean callbackYUVData);
	private native int nativeenableAudioCallbackEncoded(boolean callbackEncodedData);
	private native int nativeenableAudioCallbackPCM(boolean callbackPcmData);

	/**
	 * Native handle owned by this object; 0 means there is no native object to destroy.
	 */
	private long  nativeobj = 0;
}
