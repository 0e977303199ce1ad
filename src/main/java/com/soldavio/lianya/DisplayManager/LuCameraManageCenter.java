/*
 * Singleton that arranges camera channels into pages for a split display. deviceArr holds every
 * channel in display order, and curDevices holds the slice shown on page curPage, with pageSize
 * entries per page. The paging methods move curPage and refill curDevices from deviceArr, reusing
 * the same list object they return. updatePageSize must set a nonzero pageSize before the index
 * conversions, paging or hasNextPage are used, because these multiply, divide or take the
 * remainder by it.
 */
package com.soldavio.lianya.DisplayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuLog;

public class LuCameraManageCenter {
    private static final String TAG = "LuCameraManageCenter";
    private static final LuCameraManageCenter g_cameraManager = new LuCameraManageCenter();

    public static LuCameraManageCenter getInstance() {
        return g_cameraManager;
    }

    /**
     * -1 means no page has been chosen yet; resetChannel returns to this value.
     */
    int curPage = -1;
    public int pageSize;
    public List<LuDisplayBindingInfo> deviceArr = new ArrayList<LuDisplayBindingInfo>();
    public List<LuDisplayBindingInfo> curDevices = new ArrayList<LuDisplayBindingInfo>();

    public void updateLocalCache() {

    }

    /**
     * Replaces every channel of the camera's did in both lists, then inserts one entry per channel
     * at the front of deviceArr in channel order. A camera with channelNum 0 is only removed.
     * curDevices is not refilled here.
     */
    public void addCamera(CameraParamsBean camera) {
        List<LuDisplayBindingInfo> toRemove = new ArrayList<LuDisplayBindingInfo>();
        for (LuDisplayBindingInfo channel : deviceArr){
            if (camera.did.equals(channel.camModel.did)) {
                toRemove.add(channel);
            }
        }
        this.deviceArr.removeAll(toRemove);
        this.curDevices.removeAll(toRemove);

        List<LuDisplayBindingInfo> toAdd = new ArrayList<LuDisplayBindingInfo>();
        for (int i = 0; i < camera.channelNum; i++) {
            LuDisplayBindingInfo channel = new LuDisplayBindingInfo(camera ,i);
            // playIndex is set to the channel number here, not to the overall position;
            // updatePageSize and updatePageByChannel renumber it later.
            channel.playIndex = i;
            toAdd.add(channel);
        }
        this.deviceArr.addAll(0 ,toAdd);
        this.updateLocalCache();
    }

    public void resetChannel() {
        this.deviceArr.clear();
        this.curDevices.clear();
        this.curPage = -1;
    }

    public void sortChannels() {
        // Relies on the natural ordering that LuDisplayBindingInfo defines for Collections.sort.
        Collections.sort(this.deviceArr);
        Collections.sort(this.curDevices);

        for (LuDisplayBindingInfo info : this.deviceArr) {
            System.out.printf("-----%s_%d at %d",info.camModel.did, info.channel, info.playIndex);
        }
    }

    public void addChannel(LuDisplayBindingInfo channel) {
        this.deviceArr.add(channel);
        this.curDevices.add(channel);
        updateLocalCache();
    }

    public void delChannel(LuDisplayBindingInfo channel) {
        this.deviceArr.remove(channel);
        this.curDevices.remove(channel);
        updateLocalCache();
    }

    public int converWidgetIndex2PlayIndex(int widgetIndex) {
        // For example, with curPage 2, pageSize 4 and widget 1, the result is 2*4+1 = 9.
        return curPage * pageSize + widgetIndex;
    }

    public int convertPlayIndex2WidgetIndex(int playIndex) {
        // The inverse within a page: for example, 9 % 4 = 1.
        return playIndex % pageSize;
    }

    public List<LuDisplayBindingInfo> prevPageDevices() {
        // curPage changes even when the new page is empty, and then doChange2CurrentPage returns
        // null with curPage already moved, so callers check hasPrevPage or hasNextPage first.
        curPage--;
        LuLog.d(TAG ,"11current device page is " + curPage);

        return doChange2CurrentPage();
    }

    public List<LuDisplayBindingInfo> nextPageDevices() {
        curPage++;
        LuLog.d(TAG ,"22current device page is " + curPage);

        return doChange2CurrentPage();
    }

    public List<LuDisplayBindingInfo> doChange2CurrentPage() {
        // Example: with 10 channels, pageSize 4 and page 2, start is 8 and subCount is 2, giving
        // entries 8 and 9. Page 3 starts at 12, which is past the end, so the result is null and
        // curDevices is left as it was. curPage is expected to be zero or more here.
        int startIndex = curPage * pageSize;
        if (startIndex < deviceArr.size()) {
            int subCount = deviceArr.size() - startIndex;
            if (subCount > pageSize) {
                subCount = pageSize;
            }

            if (subCount > 0) {
                curDevices.clear();
                int endIndex = startIndex + subCount;
                // subList is copied into curDevices, so later edits to deviceArr do not show
                // through this page.
                curDevices.addAll(deviceArr.subList(startIndex ,endIndex));

                return curDevices;
            }
        }

        return null;
    }

    public List<LuDisplayBindingInfo> updatePageSize(int psize) {
        pageSize = psize;
        // pg is the 1-based position of the first shown channel, or 0 when nothing is shown.
        int pg = curDevices.size() > 0 ? deviceArr.indexOf(curDevices.get(0)) + 1 : 0;
        // This is ceiling(pg/psize) - 1, the page holding that position. For example, with pg 6
        // and psize 4, 1 + 1 - 1 gives page 1, which covers indices 4 to 7, so the first shown
        // channel stays visible after the size change.
        curPage = curDevices.size() > 0 ? pg / psize + ((pg % psize == 0 ? 0 : 1)) - 1 : 0;

        LuLog.d(TAG ,"33current device page is " + curPage);

        doChange2CurrentPage();

        // playIndex is renumbered to each channel's full position in deviceArr, which
        // converWidgetIndex2PlayIndex assumes.
        for (int i = 0; i < deviceArr.size() ;i++) {
            LuDisplayBindingInfo channel = deviceArr.get(i);
            channel.playIndex = i;
        }

        return curDevices;
    }

    public List<LuDisplayBindingInfo> updatePageByChannel(LuDisplayBindingInfo channel) {
        // Whether a page is computed depends on curDevices being non-empty, not on the given
        // channel being shown. For example, a channel at index 9 with pageSize 4 gives pg 10 and
        // page 2.
        int pg = curDevices.size() > 0 ? deviceArr.indexOf(channel) + 1 : 0;
        curPage = curDevices.size() > 0 ? pg / pageSize + ((pg % pageSize == 0 ? 0 : 1)) - 1 : 0;

        LuLog.d(TAG ,"44current device page is " + curPage);

        doChange2CurrentPage();
        for (int i = 0; i < deviceArr.size() ;i++) {
            LuDisplayBindingInfo info = deviceArr.get(i);
            info.playIndex = i;
        }

        return curDevices;
    }

    public boolean hasNextPage() {
        // total is the page count rounded up; for example, 10 channels with pageSize 4 give 3
        // pages, so a next page exists while curPage < 2.
        int total = (deviceArr.size() / pageSize) + ((deviceArr.size() % pageSize == 0 ? 0 : 1));

        return (curPage < total -1);
    }
    public boolean hasPrevPage() { return ( curPage > 0 ); }

    public List<CameraParamsBean> allCameras() {
        List<CameraParamsBean> cameras = new ArrayList<CameraParamsBean>();
        for (LuDisplayBindingInfo channel : deviceArr) {
            // Cameras with several channels are listed once, in order of first appearance, and
            // duplicates are judged by equals.
            if (!(cameras.contains(channel.camModel))) {
                cameras.add(channel.camModel);
            }
        }
        return cameras;
    }

    public void setCurDeviceForSplit1(LuDisplayBindingInfo channel) {
        // Only acts in single-view mode, where a page index equals a channel index.
        if (pageSize != 1) {
            return;
        }

        for (int i = 0; i < deviceArr.size(); i ++) {
            // Matches by identity. If the channel is not found, curPage is unchanged, yet
            // curDevices still becomes just this channel.
            if (deviceArr.get(i) == channel) {
                curPage = i;
                break;
            }
        }
        curDevices.clear();
        curDevices.add(channel);
    }
}
