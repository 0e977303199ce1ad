/*
 * Declares the single callback method that a LAN device search implements to receive its results.
 */
package object.p2pipcam.bean;

/**
 * 局域网搜索结果回调。BridgeService.SearchResult 每收到一台设备调用一次，
 * 参数依次为设备类型、MAC、名称、设备ID、IP 地址、端口和搜索结果码。
 */
public interface SearchResultHandler {
	void setSearchResultData(int cameraType, String strMac, String strName, String strDeviceID,
			String strIpAddr, int port, int searchResult);
}
