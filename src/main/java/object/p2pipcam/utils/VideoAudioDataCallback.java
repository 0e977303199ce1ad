package object.p2pipcam.utils;

/**
 * 实时流和回放流的音视频数据回调，由 BridgeService 在 SDK 的回调线程上调用。
 */
public interface VideoAudioDataCallback {

	/**
	 * 视频数据。BridgeService.VideoData 传入毫秒时间戳；回放时 CallBack_PlaybackVideoData
	 * 在 frameRate 位置传帧类型、在 timestamp 位置传秒数。
	 */
	void setVideoData(String did, byte[] data, int type, int len, int width, int height, int frameRate, long timestamp);

	/**
	 * 音频数据。实时流传 (数据, 长度, 20)，回放音频传 (数据, 长度, 秒数)。
	 */
	void setAudioData(byte[] data, int len, int time);

	/**
	 * 未解码的 H264/H265 帧（硬解码时使用）。
	 */
	void callBackH264Data(String did, byte[] data, int type, int len, int width, int height, long timestamp);
}
