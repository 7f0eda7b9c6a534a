/*
 * Wraps a native video renderer handle and routes the frames it produces to an on-screen GL view,
 * a caller-supplied subscriber, or both. Each public constructor first gets the handle by passing
 * the shared vcb_all forwarder to nativeCreateVideoRendererWrapper. The native side then pushes
 * sizes and frames into that forwarder. The forwarder fires a one-shot first-frame callback, then
 * hands each frame to the view callback and then to the subscriber. dispose releases the view
 * renderer and the native handle and zeroes nativeobj. I420Frame carries either three YUV planes
 * or a texture reference, and holds the plane-copy and size helpers.
 */
package cn.priladex.avd;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

public class VideoRenderer {

    private static final String	TAG			= "VideoRenderer";

    /**
     * Native handle from the create calls; dispose sets it to 0, and enableCapture, captureImage
     * and nativeRender keep passing or returning whatever value it holds.
     */
    private long			  nativeobj;

    private VideoRenderer(long nativeobj) {
        this.nativeobj = nativeobj;
        // This constructor leaves vcb_view null, so the forwarder delivers frames only to a
        // subscriber set later through setCallbacks.
        vcb_view = null;
    }

    /**
     * Creates a GUI VideoRenderer.
     */
    private static VideoRenderer createGui(int x, int y) {
        long nativeobj = nativeCreateGuiVideoRenderer(x, y);
        // A zero handle means native creation failed, so callers get null instead of a wrapper
        // around an invalid pointer.
        if (0 == nativeobj) {
            return null;
        }

        return new VideoRenderer(nativeobj);
    }

    /**
     * Releases the underlying native C++ VideoRenderer.
     */
    public void dispose() {
        Tlog.d(TAG, "VideoRenderer, dispose:" + this);
        // The GL view renderer is disposed and cleared before the native handle is released, so
        // later view-related calls become no-ops through their null checks.
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.dispose();
            glsurfaceViewRenderer = null;
        }
        if (vcb_view == null) {
            freeWrappedVideoRenderer(nativeobj);
        } else {
            freeWrappedVideoRenderer(nativeobj);
        }
        // Zeroing the handle stops later calls from receiving the released native pointer value.
        this.nativeobj = 0;
    }

    private static native long nativeCreateGuiVideoRenderer(int x, int y);

    private static native long nativeCreateVideoRendererWrapper(Callbacks callbacks);

    private static native void freeGuiVideoRenderer(long p);

    private static native void freeWrappedVideoRenderer(long p);

    private static native void nativeCopyPlane(ByteBuffer src, int width, int height, int srcStride, ByteBuffer dst,
            int dstStride);

    private static native boolean nativeCopyPlane2Array(ByteBuffer[] src, int width, int height, int[] srcStride,
            byte[] outData, int offset);
    
    protected static native void nativeClearCopyPlane2Buff();

    private VideoRendererView	 glsurfaceViewRenderer	= null;

    /**
     * @function:构造函数：用于 TeduSDK 本地视频，如添加view进行视频显示
     * @param:gl_view:用于显示视频的glSurfaceView
     */
    public VideoRenderer(GLSurfaceView glView) {
        Tlog.d(TAG, "VideoRenderer, glView:" + glView + ",self=" + this);
        // The view renderer is created before the native wrapper, so vcb_view is already set when
        // the native side starts calling the forwarder.
        glsurfaceViewRenderer = new VideoRendererView(glView, false);
        glsurfaceViewRenderer.setScalingType(ScalingType.Scale_Aspect_Full);
        // Field initializers such as vcb_view = null run before this constructor body, so this
        // assignment is not overwritten afterwards.
        vcb_view = glsurfaceViewRenderer.getRendererCallback();
        if (null == vcb_view) {
            Tlog.e(TAG, "VideoRenderer, vcb_view is null. renderView=" + glsurfaceViewRenderer);
        }
        // vcb_all is a field initializer, so it already exists when it is handed to native code
        // here.
        nativeobj = nativeCreateVideoRendererWrapper(vcb_all);
    }

    /**
     * @function:获取视频画面容器 glsurfaceview
     * @reutrn:返回 glsurfaceview
     */
    public GLSurfaceView getView() {
        return (null == glsurfaceViewRenderer) ? null : glsurfaceViewRenderer.getSurface();
    }

    /**
     * Video scaling modes.
     */
    public enum ScalingType {
        Scale_Aspect_Fit, /* 保持高宽比例缩放显示 */
        Scale_Aspect_Full, /* 显示View高宽，可能会裁剪视频，视频有黑边 */
        Scale_Fill /* 显示View高宽，视频不会有黑边 */
    }

    /**
     * @function:设置视频缩放模式
     * @param:nMod:视频缩放模式
     * @return:无
     */
    public void setScalingType(ScalingType nMod) {
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.setScalingType(nMod);
        }
    }

    /**
     * @function:获取视频缩放模式
     * @return:返回视频缩放模式
     */
    public ScalingType getScalingType() {
        // Without a view renderer, as in the Callbacks constructor, this reports Scale_Aspect_Fit,
        // though setScalingType has nothing to apply to.
        return (null == glsurfaceViewRenderer) ? ScalingType.Scale_Aspect_Fit : glsurfaceViewRenderer.getScalingType();
    }

    /**
     * @function:设置视频是否自适应旋转
     * @param:enable:无
     * @return:无
     */
    public void setAutoRotation(boolean enable) {
        if (null == glsurfaceViewRenderer) {
            return;
        }
        glsurfaceViewRenderer.setAutoRotation(enable);
    }

    /**
     * @function:停止视频的显示
     * @return:无
     */
    public void stop() {
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.onStop();
        }
    }

    /**
     * @function:恢复视频显示
     * @return:无
     */
    public void resume() {
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.onRsume();
        }
    }

    /**
     * @function:对显示视频的界面刷新为黑色
     * @return:无
     */
    public void fillBlack() {
        if (null != glsurfaceViewRenderer) {
            glsurfaceViewRenderer.refresh();
        }
    }

    /**
     * @function:使能视频截图功能
     * @param:enable:使能视频截图功能
     * @return:接口调用是否成功。(见:TEDUERROR)
     */
    public int enableCapture(boolean enable) {
        // Passes the current handle straight through; the returned int comes from native code
        // unchanged.
        return nativeenableCapture(nativeobj, enable);
    }

    protected static native int nativeenableCapture(long p, boolean enable);

    /**
     * @function:视频截图
     * @param path : 图片路径,包括文件名和后缀
     * @param type : 图片类型,0-jpg,1-bmp, 2-png
     * @return:接口调用是否成功。(见:TEDUERROR)
     */
    public int captureImage(String path, int type) {
        return nativecaptureImage(nativeobj, path, type);
    }

    protected static native int nativecaptureImage(long p, String path, int type);

    /**
     * @function:视频水平镜像眼设置
     * @param:is_mirror:视频是否水平镜像
     * @return:无
     */
    public void setMirror(boolean is_mirror) {
        if (null == glsurfaceViewRenderer) {
            return;
        }
        glsurfaceViewRenderer.setMirror(is_mirror);
    }

    /**
     * @function:获取视频水平镜像设置
     * @return:返回视频是否是水平镜像
     */
    public boolean getMirror() {
        return (null == glsurfaceViewRenderer) ? false : glsurfaceViewRenderer.getMirror();
    }

    private String videoId = null;

    public void setVideoId(String id) {
        videoId = id;
    }

    public String getVideoId(){
        return videoId;
    }

    /**
     * @function:构造函数：用于 TeduSDK vcb_subscirbe 视频，设置 Callbacks
     * @param:Callbacks:用于设置回调函数，
     */
    public VideoRenderer(Callbacks callbacks) {
        Tlog.d(TAG, "VideoRenderer, cb:" + callbacks + ",self=" + this);
        // No view renderer is created on this path, so the scaling, mirror, rotation and
        // stop/resume methods do nothing for this instance.
        this.vcb_subscirbe = callbacks;
        if (null == vcb_subscirbe) {
            Tlog.e(TAG, "VideoRenderer, vcb_subscirbe is null.");
        }
        nativeobj = nativeCreateVideoRendererWrapper(vcb_all);
    }

    private Callbacks vcb_subscirbe = null;

    public Callbacks getCallbacks() {
        return vcb_subscirbe;
    }

    public void setCallbacks(Callbacks callbacks) {
        vcb_subscirbe = callbacks;
    }

    /**
     * Gives subclasses and same-package code the raw native handle, which is 0 after dispose.
     */
    protected long nativeRender() {
        return nativeobj;
    }




    /**
     * One forwarder per instance, shared by both constructors, so switching subscribers via
     * setCallbacks needs no new native object.
     */
    private final NativeCallBack	  vcb_all				= new NativeCallBack();


	// Forwards native render events to the view callback and the subscriber callback.
	class NativeCallBack implements Callbacks {
		@Override
		public void setSize(int width, int height) {
			// Sizes go to the view first and then the subscriber; either one may be null and is
			// then skipped.
			Tlog.d(TAG, "Render setSize, width:" + width + ",height=" + height);
			if (null != vcb_view) {
				vcb_view.setSize(width, height);
			}
			if (null != vcb_subscirbe) {
				vcb_subscirbe.setSize(width, height);
			}
		}

		@Override
		public void renderFrame(I420Frame frame) {
			// The first-frame hook runs before the frame reaches any consumer, and
			// onFirstFrameArrived clears it, so later frames skip this branch.
			if (null != mFirstFrameCallback) {
				onFirstFrameArrived();
			}

			if (null != vcb_view) {
				vcb_view.renderFrame(frame);
			}
			if (null != vcb_subscirbe) {
				vcb_subscirbe.renderFrame(frame);
			}
		}
	};

    public static class I420Frame {
        public final int	   width;
        public final int	   height;
        public final ByteBuffer[]	   yuvPlanes;
        public final boolean   yuvFrame;
        public Object		   textureObject;
        public int			   textureId;
        // Rotation angle in degrees.
        public int			   rotationDegree;
        public final int[]	   yuvStrides;
        public final long      pts;

        /**
         * Construct a frame of the given dimensions with the specified planar data.
         */
        public I420Frame(long pts, int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.pts = pts;
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            // When no planes are given, direct buffers are allocated from the strides: with
            // strides 640, 320, 320 and height 480 the sizes are 307200, 76800 and 76800 bytes.
            if (yuvPlanes == null) {
                yuvPlanes = new ByteBuffer[3];
                yuvPlanes[0] = ByteBuffer.allocateDirect(yuvStrides[0] * height);
                yuvPlanes[1] = ByteBuffer.allocateDirect(yuvStrides[1] * height / 2);
                yuvPlanes[2] = ByteBuffer.allocateDirect(yuvStrides[2] * height / 2);
            }
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
            this.rotationDegree = rotationDegree;
            // The check runs after the fields are assigned, so a rotation such as 45 throws only
            // once construction is otherwise done.
            if (rotationDegree % 90 != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
            }
        }
        
        public boolean copyToArray(byte[] outData, int offset){
        	// A shorter array is rejected before the native copy; otherwise the result is whatever
        	// nativeCopyPlane2Array returns.
        	if( outData.length < dataLength()){
        		throw new RuntimeException("copyToArray, outData invalid. outData:" + outData.length + ", self: " + this.toString());
        	}
        	return nativeCopyPlane2Array(this.yuvPlanes, this.width, this.height, this.yuvStrides, outData, offset);	
        }

        // Construct a texture frame of the given dimensions with data in SurfaceTexture
        public I420Frame(long pts, int width, int height, int rotationDegree, Object textureObject, int textureId) {
            this.pts = pts;
            this.width = width;
            this.height = height;
            // Texture frames have no planes or strides, and yuvFrame false steers copyFrom to the
            // texture branch.
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.textureObject = textureObject;
            this.textureId = textureId;
            this.yuvFrame = false;
            this.rotationDegree = rotationDegree;
            if (rotationDegree % 90 != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotationDegree);
            }
        }

        public int rotatedWidth() {
            // For 90 or 270 the sides swap, so a 640x480 frame at 90 degrees reports a rotated
            // width of 480; -90 % 180 is -90, which also swaps.
            return (rotationDegree % 180 == 0) ? width : height;
        }

        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        /**
         * Copy the planes out of |source| into |this| and return |this|. Throws on mismatched frame dimensions or frame type.
         */
        public I420Frame copyFrom(I420Frame source) {
            if (source.yuvFrame && yuvFrame) {
                // Both frames must share width and height; strides may differ, because each plane
                // copy takes its own source and destination stride.
                if (width != source.width || height != source.height) {
                    throw new RuntimeException("Mismatched dimensions!  Source: " + source.toString() + ", destination: " + this.toString());
                }
                if (yuvPlanes[0].isDirect()) {
                    // The chroma planes are copied at half size, so a 640x480 frame copies 320x240
                    // for U and V; a non-direct destination skips every pixel copy, but the
                    // rotation is still taken from the source.
                    nativeCopyPlane(source.yuvPlanes[0], width, height, source.yuvStrides[0], yuvPlanes[0],
                            yuvStrides[0]);
                    nativeCopyPlane(source.yuvPlanes[1], width / 2, height / 2, source.yuvStrides[1], yuvPlanes[1],
                            yuvStrides[1]);
                    nativeCopyPlane(source.yuvPlanes[2], width / 2, height / 2, source.yuvStrides[2], yuvPlanes[2],
                            yuvStrides[2]);
                }
                rotationDegree = source.rotationDegree;
                return this;
            } else if (!source.yuvFrame && !yuvFrame) {
                // Texture frames share the source's texture object and id rather than copying
                // pixels.
                textureObject = source.textureObject;
                textureId = source.textureId;
                rotationDegree = source.rotationDegree;
                return this;
            } else {
                throw new RuntimeException("Mismatched frame types!  Source: " + source.toString() + ", destination: "
                        + this.toString());
            }
        }
        
        public I420Frame copyFrom(byte data[], int rotation) {
        	 // The input must hold at least a tightly packed I420 image: 640x480 needs 640*480*3/2
        	 // = 460800 bytes.
        	 if (data.length < width * height * 3 / 2) {
                 throw new RuntimeException("Wrong arrays size: " + data.length);
             }
             if (!yuvFrame) {
                 throw new RuntimeException("Can not feed yuv data to texture frame");
             }
             ByteBuffer[] planes = new ByteBuffer[3];
             int planeSize = width * height;
             // Plane offsets assume no padding: for 640x480, Y is bytes 0 to 307199, U starts at
             // 307200 and V at 384000, each 76800 bytes.
             planes[0] = ByteBuffer.wrap(data, 0, planeSize);
             planes[1] = ByteBuffer.wrap(data, planeSize, planeSize / 4);
             planes[2] = ByteBuffer.wrap(data, planeSize + planeSize / 4, planeSize / 4);
             for (int i = 0; i < 3; i++) {
                 // Resetting position before put writes from the start of each plane; put throws
                 // BufferOverflowException if the source is larger than the room left.
                 yuvPlanes[i].position(0);
                 yuvPlanes[i].put(planes[i]);
                 // Rewinding and restoring the limit to capacity leaves the whole plane readable
                 // for later consumers.
                 yuvPlanes[i].position(0);
                 yuvPlanes[i].limit(yuvPlanes[i].capacity());
             }
             // Unlike the constructors, this path does not check that the rotation is a multiple
             // of 90.
             rotationDegree = rotation;
             return this;
        }

        /**
         * Returns the frame size in bytes.
         */
        public int dataLength() {
            // Sums the three planes from their strides: strides 640, 320, 320 at height 480 give
            // 307200 + 76800 + 76800 = 460800 bytes.
            return yuvStrides[0] * height + yuvStrides[1] * height / 2 + yuvStrides[2] * height / 2;
        }

        @Override
        public String toString() {
            // Prints dimensions and the three strides, as used in the mismatch and size error
            // messages.
            return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
        }
    }

	/**
	 * Implemented by the internal forwarder, the view renderer's callback, and any subscriber set
	 * through the Callbacks constructor or setCallbacks.
	 */
	public interface Callbacks {
		/**
		 * 设置视频宽、高
		 * 
		 * @param width
		 *            : 宽
		 * @param height
		 *            : 高
		 */
		public void setSize(int width, int height);

		/**
		 * 接收渲染视频帧I420Frame
		 * 
		 */
		public void renderFrame(I420Frame frame);
	}
	
	public interface FirstFrameCallback {
        /**
         * 调用该回调表示该VideoRenderer收到首帧视频，可以进行UI更新
		 * 
		 * @param videoRenderer 封装了一路远端渲染的VideoRenderer
         */
        void onFirstFrameArrived(VideoRenderer videoRenderer);
    }
	
	/**
	 * Set by setFirstFrameCallback and cleared after it fires once; setting it again arms it for
	 * the next frame.
	 */
	private FirstFrameCallback mFirstFrameCallback;
	
	public void setFirstFrameCallback(FirstFrameCallback callback) {
	    mFirstFrameCallback = callback;
	}
	
	private void onFirstFrameArrived() {
	    Tlog.v(TAG, "onFirstFrameArrived, videoId:" + videoId);
	    // The callback receives the outer renderer, so a receiver can read its video id; the field
	    // is cleared afterwards, making each registration fire at most once.
	    mFirstFrameCallback.onFirstFrameArrived(VideoRenderer.this);
	    mFirstFrameCallback = null;
	}

	/**
	 * Callback taken from the GL view renderer in the GLSurfaceView constructor; it stays null in
	 * the other constructors.
	 */
	private Callbacks vcb_view = null;
}
