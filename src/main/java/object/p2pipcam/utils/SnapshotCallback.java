package object.p2pipcam.utils;

/**
 * 抓拍结果回调。BridgeService.CallBack_Snapshot 在后台线程里调用它，
 * type 为 35（H264 I帧）、36（H265 I帧）或其它（已编码的图片，如 JPEG）。
 */
public interface SnapshotCallback {
	void OnSnapshot(String did, int type, byte[] data, int len);
}
