/*
 * Declares the Java entry points of two native libraries as static native methods and loads those
 * libraries when the class is first initialized. The methods cover frame decoding, library setup
 * and device search, LAN device configuration, sessions, live audio and video, talk data, file
 * transfer, remote playback, a local player, a device service, local recording and image
 * conversion. Several groups share plain int values: IPCNetPlayerOpenFile returns an int and the
 * other IPCNetPlayer methods take an int iPlayerHandle, and IPCNetStartRecordLocalVideo returns an
 * int while the frame-put and finish calls take an int iMediaId. No Java state is kept here apart
 * from the format table.
 */
package calvaza.nativecaller;

import android.content.Context;

public class NativeCaller {

	private static final String LOG_TAG = "NativeCaller";
    /**
     * Format codes are public static but not final, so they are not compile-time constants and any
     * code can reassign them; readers always get the current value.
     */
    public static class IPCNET_IMG_FMT {
        /**
         * The initialized codes run from 1 here up to 12 for IMG_FMT_NV21, one step per field.
         */
        public static int IMG_FMT_RGBA8888 = 1;
        public static int IMG_FMT_RGB888 = 2;
        public static int IMG_FMT_BGR888 = 3;
        public static int IMG_FMT_RGB565 = 4;
        public static int IMG_FMT_YUV420P = 5;
        public static int IMG_FMT_YUV420SP = 6;
        public static int IMG_FMT_YUV422P = 7;
        public static int IMG_FMT_YUV422SP = 8;
        public static int IMG_FMT_YUVY422 = 9;
        public static int IMG_FMT_UYVY422 = 10;
        public static int IMG_FMT_NV12 = 11;
        public static int IMG_FMT_NV21 = 12;
        /**
         * This field has no initializer, so it holds Java's default of 0, which differs from every
         * other code in this table.
         */
        public static int IMG_FMT_ARGB8888;
	}

	/**
	 * Both decoders take a source buffer and a destination buffer, each with its own length
	 * argument, plus an int array iWH; Java arrays are passed by reference, so native code can
	 * write into bytDest and iWH.
	 */
	public static native int DecodeH264Frame(byte[] bytSrc, int iSrcLen, byte[] bytDest, int iDestLen, int[] iWH);
	public static native int DecodeH265Frame(byte[] bytSrc, int iSrcLen, byte[] bytDest, int iDestLen, int[] iWH);
	public static native int ReinitH26xDecoder();
	public static native int IPCNetGetAPIVersion();
	public static native void IPCNetInitialize(String szCfg);
    public static native void IPCNetInitializeArea(String szServer, String szLicense);
	public static native void IPCNetResetWorkingArea(String szServer);
	public static native int IPCNetStartSearchDevice();
	public static native int IPCNetStopSearchDevice();
	public static native int IPCNetDeInitial();
	public static native void IPCNetSetDebugLog(int iLevel , int iTarget);
	public static native int IPCNetRebootDeviceInLAN(String szMAC);
	public static native int IPCNetGetConfigDeviceInfo(String szMAC);
	public static native int IPCNetSetDeviceInfoInLAN(String szDevInfo);
	public static native int IPCNetSetDeviceDhcpInLAN();
	public static native int IPCNetSetDeviceWiFiInfo(String szSsid, String szPasswd);
	public static native int IPCNetWaitDeviceWiFiConnected();
	public static native int IPCNetStartIPCNetSession(String szDevId, String szUserName);
	public static native int IPCNetStopIPCNetSession(String szDevId);
	public static native int IPCNetGetIPCNetSessionStatus(String szDevId);
	public static native int IPCNetChangeDevPwd(String szDevId, String szPwd);
	public static native int IPCNetSendJsonCmd(String szDevId, int iChln, String jsnCmd);
	public static native int IPCNetSendBinaryData(String szDevId, int iChln, byte[] bytData, int iLen);
	public static native int IPCNetStartVideo(String szDevId, int iChln, int iFmt);
	public static native int IPCNetStopVideo(String szDevId, int iChln);
	public static native int IPCNetChangeVideoStream(String szDevId, int iChln, int iFmt);
	public static native int IPCNetStartAudio(String szDevId, int iChln);
	public static native int IPCNetStopAudio(String szDevId, int iChln);
	public static native int IPCNetStartTalk(String szDevId, int iChln);
	public static native int IPCNetPutTalkData(String szDevId, byte[] bytData, int iLen);
	public static native int IPCNetStopTalk(String szDevId);
	public static native int IPCNetSendFileToDevice(String szDevId, String szAccPath, String szDevPath);
	public static native int IPCNetStopSendFileToDevice(String szDevId, String szAccPath, String szDevPath);
	public static native int IPCNetGetFileFromDevice(String szDevId, String szAccPath, String szDevPath);
	public static native int IPCNetStopGetFileFromDevice(String szDevId, String szAccPath, String szDevPath);
	public static native int IPCNetStartPlayback(String szDevId, String szPlayParam);
    /**
     * The time range is passed as two ints, while IPCNetPlaybackSeek takes a long, so callers
     * holding long times must narrow them for this call.
     */
    public static native int IPCNetStartPlaybackAtTime(String szDevId, int iDeviceTimeFrom, int iDeviceTimeTo, int iStreamId);
	public static native int IPCNetPlaybackSeek(String szDevId, long lSeekTime);
	public static native int IPCNetPausePlayback(String szDevId, int iOpt);
	public static native int IPCNetPlaybackFastBackward(String szDevId, int iDuration);
	public static native int IPCNetPlaybackFastForward(String szDevId, int iDuration);
	public static native int IPCNetStopPlayback(String szDevId);
	public static native int IPCNetPlayerOpenFile(String szURL);
	public static native int IPCNetPlayerStop(int iPlayerHandle);
	public static native int IPCNetPlayerPlay(int iPlayerHandle);
	public static native int IPCNetPlayerPause(int iPlayerHandle);
	public static native int IPCNetPlayerSeek(int iPlayerHandle, int iSecond, int iOptions);
	public static native int IPCNetPlayerGetStatus(int iPlayerHandle);
	public static native int IPCNetStartDeviceService(String szDevId, String szPush);
	public static native void IPCNetStopDeviceService();
	/**
	 * Frame timestamps here are long, whereas IPCNetDeviceServicePutAvData takes its timestamp as
	 * an int.
	 */
	public static native int IPCNetPutLocalRecordVideoFrame(int iMediaId, int iVideoFmt, byte[] bytData, int iLen, long lTime);
	public static native int IPCNetPutLocalRecordAudioFrame(int iMediaId, int iAudioFmt, byte[] bytData, int iLen, long lTime);
	public static native int IPCNetStartRecordLocalVideo(String szOutPath, int iVideoFmt, int iVideoWidth, int iVideoHeight,
														 int iFPS, int iVideoBps, int iCacheSize);
	public static native int IPCNetFinishLocalRecord(int iMediaId);
	public static native int IPCNetDeviceServiceGetAvQueueNum(String szDevId, int iChln, int iQueueId);
	public static native int IPCNetDeviceServicePutAvData(String szDevId, int iChln, int iQueueId,
											 byte[] bytBuf, int iBufLen, int iFrameType, int iFrameSeq, int iFrameTimeStamp);
	public static native int IPCNetImageConvert(int iMethod, byte[] bytYuv, int iWidth, int iHeight, int iSrcFmt, byte[] bytOut, int iOutWidth, int iOutHeight, int iOutFmt);

	/**
	 * Hands an Android Context to the native side.
	 */
	public static native int P2PSetCallbackContext(Context context);
	public static native int YUV4202RGB565(byte[] yuvbuf,byte[] out_rgbbuf,int width,int height);
	public static native int SetSoftDecode(String devId,int gDecodeStatus);
	public static native int StartLocalMediaRecorder(String sDevIP,int isourceType,String sUrl,int nWidth,int nHeight);
	public static native int StartDeviceServiceLocalMediaRecorder(String sDevIP,int isourceType,String sUrl,int nWidth,int nHeight);
	public static native int StopLocalMediaRecorder(String sUrl,int isourceType);
	public static native int StopDeviceServiceLocalMediaRecorder(String sUrl,int isourceType);
    public static native int DecodeURL(String szUrl, byte[] bytOut, int iLen);
    public static native int EncodePasswd(String szPasswd, byte[] bytOut, int iLen);

	static {
		// The libraries load once, in this order, during class initialization, before any native
		// method here can be bound; if either cannot be found, loadLibrary throws
		// UnsatisfiedLinkError and the class fails to initialize, so none of these methods can be
		// called.
		System.loadLibrary("voiceRecog");
		System.loadLibrary("fzp2p");
	}
}
