package object.p2pipcam.utils;

import calvaza.nativecaller.NativeCaller;

/**
 * 设备消息的接收者。界面用匿名子类实现 onMessageRecieve，并用 BridgeService.setServiceStub
 * 注册、removeServiceStub 注销；注册期间 BridgeService.JavaCallBackProcessCommand 把每条设备
 * 消息（命令回复和设备主动上报）都经 setRecievedMessage 转给它，由子类按消息类型自己挑选。
 *
 * 命令的回复类型是请求类型加一，例如 1068（取报警配置）的回复是 1069。
 */
public abstract class ServiceStub {

	/**
	 * 收到一条设备消息。在 SDK 的回调线程上调用，界面要自己转到主线程处理。
	 *
	 * @param did     设备ID
	 * @param msgType 消息类型
	 * @param json    消息内容（JSON 字符串）
	 */
	public abstract void onMessageRecieve(String did, int msgType, String json);

	/**
	 * BridgeService 转发设备消息的入口，直接交给 onMessageRecieve。
	 */
	public void setRecievedMessage(String did, int msgType, String json) {
		onMessageRecieve(did, msgType, json);
	}

	/**
	 * 向设备发一条 JSON 命令，返回 SDK 的发送结果（小于 0 为失败）。
	 * 回复以 msgType + 1 经 BridgeService 回到已注册的 stub。
	 */
	public int sendMessage(String did, int msgType, String json) {
		return NativeCaller.IPCNetSendJsonCmd(did, msgType, json);
	}
}
