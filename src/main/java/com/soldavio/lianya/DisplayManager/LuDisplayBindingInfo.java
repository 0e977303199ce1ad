package com.soldavio.lianya.DisplayManager;

import java.util.Locale;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * @ClassName: LuDisplayBindingInfo
 * @Description: Canera and Channel Binding Info
 */
public class LuDisplayBindingInfo implements Comparable<LuDisplayBindingInfo> {

    public CameraParamsBean camModel;
    public int channel;
    public int playIndex;                   //play index used for sorting, -1 until assigned

    /**
     * @Description :LuDisplayBindingInfo constructor
     */
    public LuDisplayBindingInfo (CameraParamsBean camModel, int channel) {
        this.camModel = camModel;
        this.channel = channel;
        this.playIndex = -1;
    }

    /**
     * @Description : display camera and channel info
     * @return String  cammara and channel info
     */
    public String channelStr() {
        // Channel is zero-based but shown one-based with two digits, so channel 0 of "Door" gives
        // "Door(CH01)".
        return String.format(Locale.ENGLISH,"%s(CH%02d)", camModel.name, channel+1);
    }

    /**
     * @Description : Preview Image Path
     * @return path preview Image path
     */
    public String previewPath() {
        return camModel.previewPath();
    }

    /**
     * @Description : compare  playIndex to sort
     * @return int  greather than 0 and equal 0 or less than 0
     */
    @Override
    public int compareTo(LuDisplayBindingInfo o) {
        // Orders by ascending playIndex, so entries still at -1 sort ahead of every assigned one.
        return playIndex - o.playIndex;
    }
}
