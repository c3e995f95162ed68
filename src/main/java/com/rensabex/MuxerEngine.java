/*
 * Wraps a native media muxer through an integer handle. Calls are expected in the order init,
 * createMuxer, one addTrack per track, an optional setOrientationHint, start, repeated writeSteam,
 * stop and finally unInit. Each handle-based method returns eMMErrUnknown without calling native
 * code when no valid handle is held. Native methods return the eMMErr* codes listed below.
 */
package com.rensabex;

public class MuxerEngine
{
    static {
        // Not wrapped in a try, so a missing library makes class initialization fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("MediaMuxerLib");
    }
    
    public static int eMMErrSuccess = 0;						    // 执行成功	
    public static int eMMErrParam = -1;							// 操作参数非法
  	public static int eMMErrOpenFile = -2;						// 读取文件失败
  	public static int eMMErrFileLen = -3;							// 媒体文件长度错误
  	public static int eMMErrNoMemery = -4;						// 分配内存失败
  	public static int eMMErrNoFreeObj = -5;						// 找不到空闲对象
  	public static int eMMErrInvalidObj = -6;						// 无效的对象
  	public static int eMMErrUnknownFmt = -7;						// 未知的媒体格式
  	public static int eMMErrUnSupport = -8;						// 不支持的媒体格式
  	public static int eMMErrCreateContext = -9;							// 创建上下文失败
  	public static int eMMErrCreateStream = -10;							// 创建流失败
  	public static int eMMErrWriteFrame = -11;							// 写入帧失败
  	public static int eMMErrUnknown = -1000;						// 未知失败 
  	
  	public static int eMediaOutFormatUnknown = 0;
  	public static int eMediaOutFormatMP4 = 1;
  	
  	public static int eMediaTrackFormatUnknown = 0;
    public static int eMediaTrackFormatH264 = 1;
    public static int eMediaTrackFormatAAC = 2;
    
	/**
	 * Any negative value means no usable muxer.
	 */
	private int mMuxerHandle = -1;
	
	public int init()
	{
		return MediaMuxerInitLib();
	}

	public int createMuxer(String filePath, int outputFormat)
	{
		// An error code is stored as the handle too: a return of -2 is passed back to the caller,
		// and every later call returns eMMErrUnknown.
		mMuxerHandle = MediaMuxerCreate(filePath, outputFormat);
		return mMuxerHandle;
	}
	
	public int addTrack(stMediaTrackInfo infor)
	{
		int ret = eMMErrUnknown;
    	if (mMuxerHandle >= 0)
    	{
    		// All track fields are passed whatever the track type, so both the video and the audio
    		// fields are sent.
    		ret = MediaMuxerAddTrack(mMuxerHandle, infor.m_eTrackFM, infor.m_iWidth, infor.m_iHeight, 
    				 infor.m_iFPS, infor.m_iChannel, infor.m_iSampleFM, infor.m_iSampleRate);
    	}
		return ret;
	}
	
	public int setOrientationHint(int degrees)
	{
		int ret = eMMErrUnknown;
    	if (mMuxerHandle >= 0)
    	{
    		ret = MediaMuxerSetOrientationHint(mMuxerHandle, degrees);
    	}
		return ret;
	}
	
	public int start()
	{
		int ret = eMMErrUnknown;
    	if (mMuxerHandle >= 0)
    	{
    		ret = MediaMuxerStart(mMuxerHandle);
    	}
		return ret;
	}
	
	/**
	 * The native muxer is released and mMuxerHandle cleared after stop, so later calls return
	 * eMMErrUnknown until createMuxer is called again.
	 */
	public int stop()
	{
		int ret = eMMErrUnknown;
    	if (mMuxerHandle >= 0)
    	{
    		ret = MediaMuxerStop(mMuxerHandle);
    		// The release result is ignored, and the handle is cleared even when stop failed.
    		MediaMuxerRelease(mMuxerHandle);
    		mMuxerHandle = -1;
    	}
		return ret;
	}
	
	public int writeSteam(int track, byte[] byteBuf, int offset, int size, long presentationTimeUs, int flags)
	{
		int ret = eMMErrUnknown;
    	if (mMuxerHandle >= 0)
    	{
    		// Only the byteBuf range from offset of length size is passed, with the timestamp in
    		// microseconds and the flags unchanged.
    		ret = MediaMuxerWriteSampleData(mMuxerHandle, track, byteBuf, offset, size, presentationTimeUs, flags);
    	}
		return ret;
	}

	public int unInit()
	{
		return MediaMuxerCleanLib();
	}
	
	private native int MediaMuxerCreate(String filePath, int outputFormat);
	
	private native int MediaMuxerSetOrientationHint(int handle, int degrees);
	
	private native int MediaMuxerSetLocation(int handle, float latitude, float longitude);

	private native int MediaMuxerAddTrack(int handle, int trackFormat, int width, int height, int fps,
			int channels, int sampleFormat, int sampleRate);

	private native int MediaMuxerStart(int handle);

	private native int MediaMuxerWriteSampleData(int handle, int track, byte[] byteBuf, int offset, int size,
			long presentationTimeUs, int flags);

	private native int MediaMuxerStop(int handle);

	private native int MediaMuxerRelease(int handle);

	/**
	 * Static, so it can be called without an instance.
	 */
	public final static native int  MediaMuxerInitLib();

	public final static native int  MediaMuxerCleanLib();
	
	/**
	 * Plain holder read by addTrack; m_eTrackFM takes an eMediaTrackFormat* value.
	 */
	public static class stMediaTrackInfo
	{
		public int m_eTrackFM;
    	public int m_iWidth;
    	public int m_iHeight;
    	public int m_iFPS;
    	public int m_iChannel;
    	public int m_iSampleFM;
    	public int m_iSampleRate;
	}
}
