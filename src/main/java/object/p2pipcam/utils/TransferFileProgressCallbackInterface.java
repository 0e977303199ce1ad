/*
 * Declares the callback that receives progress of a file transfer with a device; progress runs
 * from 0 to 100, where 100 means the transfer is complete.
 */
package object.p2pipcam.utils;

/**
 * 与设备之间传文件的进度回调，由 BridgeService.TransferFileProgressCallback 转发。
 * progress 为 0-100，100 表示传完。
 */
public interface TransferFileProgressCallbackInterface {
	void TransferFileProgressCallback(String did, int download_or_upload, int transferId, String filename, int progress, int transferedSize);
}
