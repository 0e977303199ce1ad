/*
 * Holds a fixed pool of LuDisplayView tiles, lays them out as one of six grid layouts and routes
 * playback commands and stream data to them. initialize must run first, because it builds the pool
 * of maxDisplayNum tiles that every other method indexes into. Binding-info lists are placed onto
 * tiles by bindingToNext, which also fills a map from each device did to its tile. The
 * identify-based methods (play, stop, pause, resume, setVideoData) all resolve their tile through
 * that map. Tile callbacks go back to the outer LuDisplayManagerCallback, and the class also owns
 * an audio player with its buffer and a talk recorder.
 */
package com.soldavio.lianya.DisplayManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.LuLog;

/**
 * 显示控制器
 * 起到两个作用，其一是作为各个“播放窗口”（LuDisplayView）的容器，负责管理连接（LuDisplayView）的视图层级关系、视图布局；
 *
 * 其二就是各个连接（LuDisplayView）“播放窗口”的控制中枢，开启视频、销毁视频数据等
 */
public class LuDisplayManager extends ViewGroup implements LuDisplayView.LuDisplayViewCallback {

    private final static String TAG = "LuDisplayManager";

    /**
     * Implemented by the owner of this manager. Every call in this class is guarded by a null
     * check on mInterface, so no callback is required.
     */
    public interface LuDisplayManagerCallback{
        /// 显示模式将要切换到layoutType去
        void willChange2LayoutType(int layoutType);
        /// 是否可选中某窗口
        boolean enableSelectDisplayView(LuDisplayView displayView);
        /**
         * Called by clearBindingInfo and clearCurrentBindingInfo after they turn exclusive off, so
         * it receives false there.
         */
        void didEnterExlusive(boolean exclusive, LuDisplayView luDisplayView);
        void focusOnDisplayView(LuDisplayView focusOnDisplayView);
        /// 单击
        void singleTapOnDisplayView(LuDisplayView luDisplayView);
        /**
         * Relayed unchanged from a tile through addChannelForDisplayView below.
         */
        void addChannelForDisplayView(LuDisplayView luDisplayView, int channelIndex);
        void willShowNextDisplayGroup(boolean isNext);
        /// 预览图保存的路径
        String getPreviewPath();
        /// 缩放值变化
        void digitZoomValueChanged(float zoomvalue);
    }

    /**
     * Each constant's value equals the tile count that displayNumForLayout returns for it: 1, 4,
     * 6, 8, 9 and 16. 1x5 is one two-thirds tile plus five third-size tiles (6 in all), and 1x7 is
     * one three-quarter tile plus seven quarter tiles (8 in all). Because the values grow with the
     * tile count, updateDisplayViewsLayout can compare them with > to tell whether a layout is
     * shrinking.
     */
    public static final int LuDisplayLayoutType_1x1 = 1;
    public static final int LuDisplayLayoutType_2x2 = 1 << 2;
    public static final int LuDisplayLayoutType_1x5 = 1 << 2 | 1 << 1;
    public static final int LuDisplayLayoutType_1x7 = 1 << 3;
    public static final int LuDisplayLayoutType_3x3 = 1 << 3 | 1 << 0;
    public static final int LuDisplayLayoutType_4x4 = 1 << 4;

    private static final int VIDEO_VIEW_COUNT = 1;
    /**
     * Written as the startcode of every audio buffer head built in setAudioData.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;


    private Context m_context;

    private LuDisplayManagerCallback mInterface = null;

    /**
     * Created once in createDisplayViews with exactly maxDisplayNum tiles. A tile's list index is
     * its column in the scale tables and also its child order in this ViewGroup. The list is null
     * until initialize runs.
     */
    private List<LuDisplayView> displayViewArr; ///< "播放窗口"
    /**
     * May be null. Most methods check it before use; clearCurrentBindingInfo does not.
     */
    public LuDisplayView curDisplayView;        ///< 当前“播放窗口”

    /**
     * Both are fixed by initialize. Every loop bounded by maxDisplayNum relies on displayViewArr
     * holding exactly that many tiles.
     */
    int maxDisplayNum;
    int maxlayoutType;

    /**
     * lastLayoutType is what doubleTapOnDisplayView returns to when leaving 1x1.
     * updateDisplayViewsLayout also reads it to choose the order in which it moves tiles.
     */
    public int layoutType ;             ///< 当前显示模式，通过其可得到行列数
    public int lastLayoutType = 1; ///< 上一级显示模式

    /**
     * Set by setExclusive, which pushes the same flag down to every tile.
     */
    private boolean exclusive = false;  ///< 是否为独占模式

    /**
     * Keyed by camModel.did alone. If several bound infos share one did, the last put replaces the
     * earlier tile.
     */
    Map<String,LuDisplayView> displayBindingInfo = new HashMap<>();  ///< 映射
    /**
     * The ordered list of infos that bindingToNext places onto tiles. bindDevice appends to it,
     * and the clear methods remove from it.
     */
    List<LuDisplayBindingInfo> bindingInfoArr = new ArrayList<>();   ///< 数组

    /**
     * Handed to each tile once, at creation in createDisplayViews. Changing it afterwards does not
     * affect tiles that already exist.
     */
    boolean mHWDecode = true;   ///< 是否硬解码

    /// 音频播放
    private CustomBuffer AudioBuffer = null;
    /**
     * Created lazily by openListen and reused after that. setAudioData only fills the buffer while
     * this player reports that it is playing.
     */
    private AudioPlayer audioPlayer = null;
    /// 录音，对讲用
    private CustomAudioRecorder customAudioRecorder = null;

    /**
     * Each constructor only records the context and paints the background. No tiles exist until
     * initialize is called.
     */
    public LuDisplayManager(Context context) {
        super(context);
        initLayout(context);
    }

    public LuDisplayManager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public LuDisplayManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    public LuDisplayManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context);
    }

    public boolean isHWDecode() {
        return mHWDecode;
    }

    /**
     * Example: layoutType 2x2 with maxlayoutType 4x4 gives maxDisplayNum 16, so 16 tiles are
     * created and the first 4 are visible. The decode mode and layoutType are set before
     * createDisplayViews runs, because that method reads both.
     */
    public void initialize(Activity context, int layoutType, int maxlayoutType){
        mHWDecode = true;                               ///< 是否硬解码
        if (Build.VERSION.SDK_INT < 16){                ///<  如果 安卓SDK 低于16 不使用硬解码换成软解码
            mHWDecode = false;
        }
        this.layoutType = layoutType;                   ///< 布局格式
        this.maxlayoutType = maxlayoutType;             ///< 最大布局格式
        this.maxDisplayNum = 
                displayNumForLayout(maxlayoutType);     ///< 布局格式对应的组件
        createDisplayViews(context);                    ///< 初始化 组件
    }

    /**
     * Releases only the talk recorder and nulls it, so the next startTalk(true) builds a new one.
     * The audio player and its buffer are left as they are.
     */
    public void deInitialize(){
        if (customAudioRecorder != null){
            customAudioRecorder.releaseRecord();
            customAudioRecorder = null;
        }
    }

    public void setInterface(LuDisplayManagerCallback aInterface){
        mInterface = aInterface;
    }

    /// 改变显示模式

    /**
     *
     * @param type 需要切换成的显示模式
     * @return 布尔值，切换了显示模式返回true，未切换(比如 1-->1 )返回false
     */
    public boolean changeLayout(int type){
        /// 无变化
        if (layoutType == type) {
            // Re-applying the current type makes lastLayoutType equal to it. If that type is 1x1,
            // doubleTapOnDisplayView then returns without doing anything.
            lastLayoutType = layoutType;
            return false;
        }
        /// 最新布局格式
        lastLayoutType = layoutType;
        // lastLayoutType must hold the old type before updateDisplayViewsLayout runs, because that
        // method compares the two types to order its moves.
        layoutType = type;
        /// 最新布局下 需要显示的组件数量
        int displayNum = displayNumForLayout(type);

        /// 判断是不是独占模式 1分屏为独占
        setExclusive(displayNum == 1);
        /// 布局
        updateDisplayViewsLayout();

        // Every tile's own exclusive flag is reset and the tile is made visible. In single-tile
        // mode the current tile then gets exclusive and selected back; the calls repeat on each
        // pass but end in the same state.
        for (int i = 0; i < maxDisplayNum; i++) {
            LuLog.e(TAG,".............will layout " + i);
            LuDisplayView view = displayViewArr.get(i);
            view.setExclusive(false);
              if (displayNum == 1 || exclusive){
                  if (curDisplayView != null){
                      curDisplayView.setExclusive(true);
                      curDisplayView.setSelected(true);
                  }
              }
              view.setVisibility(VISIBLE);
        }

        // In 1x1 only the current tile stays visible, or tile 0 when there is none. This matches
        // the tile that updateDisplayViewsLayout sized to fill the manager.
        if (type == LuDisplayLayoutType_1x1){
            for (int i = 0; i < maxDisplayNum; i++) {
                if (curDisplayView != null){
                    displayViewArr.get(i).setVisibility(displayViewArr.get(i) == curDisplayView ? VISIBLE:INVISIBLE);
                }else {
                    displayViewArr.get(i).setVisibility(i == 0 ? VISIBLE:INVISIBLE);
                }
            }
        }
        else {
            // Example: switching to 3x3 with a pool of 16 hides tiles 9 to 15. Their slots in the
            // scale tables also lie outside the bounds.
            for (int i = displayNum; i < maxDisplayNum; i++) {
                  displayViewArr.get(i).setVisibility(INVISIBLE);
            }
        }

        LuLog.e(TAG,".............did layout, lastLayoutType = " + lastLayoutType);
        /// 打印到控制台 辅助排错
        for (LuDisplayView view : displayViewArr){
            // Diagnostic dump only. An unbound tile prints as "null".
            String str = view.bindingInfo == null ? "null" : view.bindingInfo.channelStr();
            LuLog.d(TAG,str + " view visible "+ view.getVisibility() +
                    " left = " + view.getLeft() +
                    " top = " + view.getTop() +
                    " width = "+ view.getWidth() +
                    " height = "+ view.getHeight());
        }
        return true;
    }

    /// 获取某个“播放窗口”
    public LuDisplayView displayViewAtIndex(int index){
        // Returns null instead of throwing when the index is outside the pool.
        if (index >= 0 && index < displayViewArr.size()){
            return displayViewArr.get(index);
        }
        return null;
    }

    /// 选中某个“播放窗口”
    public void selectDisplayViewAtIndex(int index){
        // An out-of-range index changes nothing and sends no focus callback. A valid one leaves
        // exactly one tile selected.
        if (index >= 0 && index < displayViewArr.size()){
            curDisplayView = displayViewArr.get(index);
            for (int i = 0; i < displayViewArr.size(); i++) {
                displayViewArr.get(i).setSelected(displayViewArr.get(i) == curDisplayView);
            }
            if (mInterface != null){
                mInterface.focusOnDisplayView(curDisplayView);
            }
        }
    }

    /// ptz
    public void setEnablePTZ(boolean enable){
        for (LuDisplayView view : displayViewArr){
            view.setEnablePTZ(enable);
        }
    }

    /// 录制状态
    public void setRecordState(boolean isRecording){
        if (curDisplayView != null){
            curDisplayView.setRecordState(isRecording);
        }
    }

    /// 得到所有的绑定信息(即映射关系)
    public List<LuDisplayBindingInfo> allBindingInfo(){
        // Results follow tile order, and unbound tiles are skipped, so a list index need not match
        // a tile index. allBindingDict keeps the tile index as the key.
        List<LuDisplayBindingInfo> infos  = new ArrayList<>();
        for (int i = 0; i < displayViewArr.size(); i++) {
            LuDisplayBindingInfo info = displayViewArr.get(i).bindingInfo;
            if (info != null){
                infos.add(info);
            }
        }
        return infos;
    }

    /// 所有的绑定信息键值映射
    public Map<Integer,LuDisplayBindingInfo> allBindingDict(){
        Map<Integer,LuDisplayBindingInfo> infoDict = new HashMap<>();
        for (int i = 0; i < displayViewArr.size(); i++) {
            LuDisplayBindingInfo info = displayViewArr.get(i).bindingInfo;
            if (info != null){
                infoDict.put(i,info);
            }
        }
        return infoDict;
    }

    /// 某个绑定信息


    public LuDisplayBindingInfo bindInfoForIdentify(String identify){
        // Resolves through the did map, so an identify that bindingToNext or bindDevice never put
        // there yields null.
        LuDisplayView view  = displayBindingInfo.get(identify);
        if (view == null) return null;
        return view.bindingInfo;
    }

    public boolean isPlayingForIdentify(String identify){
        LuDisplayView view  = displayBindingInfo.get(identify);
        if (view == null) return false;
        // playState 2 counts as playing.
        return view.playState == 2;
    }

    public boolean isStopedForIdentify(String identify){
        LuDisplayView view  = displayBindingInfo.get(identify);
        if (view == null) return false;
        // playState 0 counts as stopped. An unknown identify returns false from both checks, so
        // "not playing" does not imply "stopped".
        return view.playState == 0;
    }

    /// 是否为exclusive独占模式
    public void setExclusive(boolean exclusive) {
         // The early return means the tiles are only updated when the flag actually changes.
         if (exclusive == this.exclusive) return;
         this.exclusive = exclusive;
         for (LuDisplayView displayView : displayViewArr){
             displayView.setExclusive(exclusive);
         }
    }

    public boolean isExclusive(){
        return this.exclusive;
    }

    /**
     * Only bound tiles are captured, each written to its info's previewPath with 50 passed as the
     * quality argument. A tile that returns no bitmap is skipped.
     */
    public void snapAllPreviwes(){
        for (LuDisplayView view : displayViewArr){
            if (view.bindingInfo == null) continue;
            /// view截图存为预览图
            Bitmap img = view.getPreviewBitmap();
            if (null != img){
                LuFileManager.saveBitmap(img,view.bindingInfo.previewPath(),50);
            }
        }
    }

    private void initLayout(Context context){
        m_context = context;
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.liveview_display_manager_color));
    }

    /**
     * Tiles are added as children in list order and get this manager as their callback, so tap and
     * zoom events reach the overrides below.
     */
    private void createDisplayViews(Activity context){
        displayViewArr = new ArrayList<>(maxDisplayNum);
        int displayNum = displayNumForLayout(layoutType);
        int index00000 = indexForLayout(layoutType);

        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < maxDisplayNum; i++){
            LuDisplayView displayView = new LuDisplayView(m_context);
            displayView.setActivity(context);
            displayView.setDecodeMode(mHWDecode);
            displayViewArr.add(displayView);
            addView(displayView);
            displayView.setExclusive(false);
            /// 超出当前布局数量的窗口隐藏
            displayView.setVisibility(i < displayNum ? VISIBLE:INVISIBLE);
            displayView.setInterface(this);
        }

        // A starting 1x1 layout enters exclusive mode, the same way changeLayout does for a
        // one-tile layout.
        if (layoutType == LuDisplayLayoutType_1x1){
            /// 1分屏为独占模式
            setExclusive(true);
        }

        if (curDisplayView != null){
            curDisplayView.setSelected(true);
        }
    }

    private void getRowColumValue(int[] rows,int[] columns){
        switch (layoutType){
            case LuDisplayLayoutType_2x2:rows[0] = 1 << 1;columns[0] = 1 << 1;break;
            case LuDisplayLayoutType_1x5:
            case LuDisplayLayoutType_3x3:rows[0] = 3;columns[0] = 3;break;
            case LuDisplayLayoutType_1x7:
            case LuDisplayLayoutType_4x4:rows[0] = 1 << 2;columns[0] = 1 << 2;break;
            default:rows[0] = 1; columns[0] = 1;
        }
    }

    private int displayViewWidth(){
        int view_width = getWidth();
        switch (layoutType){
            case LuDisplayLayoutType_2x2: view_width = getWidth()/(1 << 1);break;
            case LuDisplayLayoutType_3x3: view_width = getWidth()/(1 << 1 | 1 << 0);break;
            case LuDisplayLayoutType_4x4: view_width = getWidth()/(1 << 2);break;
        }
        return view_width;
    }

    private int displayViewHeight(){
        int view_height = getHeight();
        switch (layoutType){
            case LuDisplayLayoutType_2x2: view_height = getHeight()/(1 << 1);break;
            case LuDisplayLayoutType_3x3: view_height = getHeight()/(1 << 1 | 1 << 0);break;
            case LuDisplayLayoutType_4x4: view_height = getHeight()/(1 << 2);break;
        }
        return view_height;
    }

    /**
     * Places bindingInfoArr onto tiles and rebuilds did-to-tile entries, then settles which tile
     * is current and selected. It does not clear displayBindingInfo itself; the callers clear it
     * first.
     */
    private void bindingToNext(){

        int curDisplayNum = displayNumForLayout(layoutType);

        // In single-tile or exclusive mode only the first info is bound, to the current tile or
        // tile 0. The other tiles keep whatever binding they had.
        if (bindingInfoArr.size() > 0 && (curDisplayNum == 1 || exclusive)){ ///< 只需要绑定第一个

            if (curDisplayView == null){
                curDisplayView = displayViewArr.get(0);
            }

            LuDisplayBindingInfo firstInfo = bindingInfoArr.get(0);
            if (curDisplayView.bindingInfo != firstInfo){
                curDisplayView.setBindingInfo(firstInfo);
            }

            // In this branch curDisplayView.bindingInfo is always firstInfo, because it was just
            // set or already equal.
            String str = curDisplayView.bindingInfo.camModel.did;
            displayBindingInfo.put(str , curDisplayView);

        }else { ///< 绑定info 时一一对应的
            // cur is a cursor into bindingInfoArr that advances only when a tile takes the info at
            // the cursor. The list therefore has to be ordered by widget index. Example: infos
            // mapping to widgets 0 and 2 bind tile 0, leave tile 1 empty with connect state 4, and
            // bind tile 2. An info whose widget index is lower than the tile being checked is
            // never placed, and it stalls every info after it.
            int cur = 0;
            for (int i = 0; i < displayViewArr.size(); i++){

                LuDisplayBindingInfo info = null;
                if (cur < bindingInfoArr.size()){
                    info = bindingInfoArr.get(cur);
                }

                /// 绑定信息只放到其播放序号对应的窗口上
                if (info != null && LuCameraManageCenter.getInstance().convertPlayIndex2WidgetIndex(info.playIndex) != i){
                    info = null;
                }

                /// 将映射关系 存到屏幕view中
                displayViewArr.get(i).setBindingInfo(info);

                if (info != null){
                    displayViewArr.get(i).updatePreviewByPath(info.previewPath());
                    String did_channelIndex = info.camModel.did;
                    /// 映射方便按did查找对应的view
                    displayBindingInfo.put(did_channelIndex,displayViewArr.get(i));
                    cur++;
                }else {
                    displayViewArr.get(i).setConnectSate(4);
                }
             }
        }

        // Keeps the current selection if any tile is both selected and bound. Otherwise tile 0
        // becomes current, but only when it has a binding. displayNumForLayout(maxlayoutType)
        // equals maxDisplayNum, so all tiles are scanned.
        boolean selected = false;

        for (int i = 0; i < displayNumForLayout(maxlayoutType); i++) {
            if(displayViewArr.get(i).isSelected() && displayViewArr.get(i).bindingInfo != null){
                selected = true;
                break;
            }
        }

        if (!selected &&  displayViewArr.get(0).bindingInfo != null) {
            curDisplayView = displayViewArr.get(0);
        }

        // Leaves at most one tile selected: the current one.
        for (int i = 0; i < displayViewArr.size(); i++) {
            displayViewArr.get(i).setSelected(displayViewArr.get(i) == curDisplayView);
        }
    }

    public void bindingDevices(List<LuDisplayBindingInfo> bindingInfoArr){
        bindingDevices(bindingInfoArr, null);
    }

    /**
     * The parameter shadows the field, so this.bindingInfoArr is the stored list. A tile keeps its
     * binding only if its info is in the new list and, outside single-tile mode, its index is
     * within the current layout's count. Every other tile is unbound before the rebind.
     */
    public void bindingDevices(List<LuDisplayBindingInfo> bindingInfoArr, LuDisplayBindingInfo bindingInfo){
        int curDisplayNum = displayNumForLayout(layoutType);
        /// 先将不再需要的view映射关系取消掉
        for (int i = 0; i < maxDisplayNum; i++){
            LuDisplayView view = displayViewArr.get(i);
            if(curDisplayNum == 1 && bindingInfoArr.contains(view.bindingInfo)){
                continue;
            }
            if(i < curDisplayNum && bindingInfoArr.contains(view.bindingInfo)){
                continue;
            }
            view.setBindingInfo(null);
        }
        /// 映射关系清空
        displayBindingInfo.clear();
        /// 重新绑定关系
        this.bindingInfoArr.clear();
        this.bindingInfoArr.addAll(bindingInfoArr);
        /// 刷新绑定
        bindingToNext();

        // A preferred info, when given, overrides bindingToNext's choice and its tile becomes
        // current. Otherwise a current tile that lost its binding passes selection to the first
        // bound tile in pool order.
        if (bindingInfo != null){
            for (int i = 0; i < displayViewArr.size(); i++) {
                if (displayViewArr.get(i).bindingInfo == bindingInfo) {
                    curDisplayView = displayViewArr.get(i);
                    displayViewArr.get(i).setSelected(true);
                }else {
                    displayViewArr.get(i).setSelected(false);
                }
            }
        }else if (curDisplayView != null && curDisplayView.bindingInfo == null){
            /// 如果该窗口失去绑定关系了 把选中状态取消 给别的view
            curDisplayView.setSelected(false);
            for (int i = 0; i < displayViewArr.size(); i++) {
                if (displayViewArr.get(i).bindingInfo != null) {
                    curDisplayView = displayViewArr.get(i);
                    curDisplayView.setSelected(true);
                    break;
                }
            }
        }

        // Sent on every call, even when curDisplayView is null.
        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }


    /**
     * Binds straight to the given tile without the playIndex check that bindingToNext applies. The
     * info is appended to bindingInfoArr, so a later bindingToNext pass would see it too.
     */
    public void bindDevice(LuDisplayBindingInfo bindingInfo, LuDisplayView view){

        bindingInfoArr.add(bindingInfo);

        view.setBindingInfo(bindingInfo);
        view.updatePreviewByPath(bindingInfo.previewPath());
        String did_channelIndex = bindingInfo.camModel.did;
        displayBindingInfo.put(did_channelIndex,view);

        // 设为当前窗口
        curDisplayView = view;

        for (int i = 0; i < displayViewArr.size(); i++) {
            displayViewArr.get(i).setSelected(displayViewArr.get(i) == curDisplayView);
        }

        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }

    /**
     * Builds one info per channel for each camera. Example: cameras with 4 and 1 channels give 5
     * infos, with channel indices 0 to 3 and 0.
     */
    public void bindingCameras(final List<CameraParamsBean> cameraParamsBeans){

        int curDisplayNum = displayNumForLayout(layoutType);

        // While a single or exclusive tile is bound, only that tile's binding is kept, the camera
        // list is ignored and no focus callback is sent.
        if ((curDisplayNum == 1 || exclusive) && curDisplayView != null && curDisplayView.bindingInfo != null){
            /// 独占模式下只保留当前窗口的绑定
            for (LuDisplayView view : displayViewArr){
                if (curDisplayView != view){
                    view.setBindingInfo(null);
                }
            }
            return;
        }
        /// 清空映射关系
        clearAllBindingInfo();
        /// 重置
        bindingInfoArr.clear();
        /// 重置
        for (int i = 0; i < cameraParamsBeans.size(); i++){
            CameraParamsBean cameraParamsBean = cameraParamsBeans.get(i);
            for (int j = 0; j < cameraParamsBean.channelNum; j++){
                LuDisplayBindingInfo bindingInfo = new LuDisplayBindingInfo(cameraParamsBean, j);
                bindingInfoArr.add(bindingInfo);
            }
        }
        /// 底层刷新：将映射关系存储到View
        bindingToNext();
        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }

    /**
     * An unknown identify is ignored. Otherwise the tile is resumed, started and marked with
     * connect state 2.
     */
    public void playWithIdentify(String identify){
        LuDisplayView displayView = displayBindingInfo.get(identify);
        if (displayView == null) return;
        /// 恢复视频
        displayView.resumeVideo();
        /// 播放
        displayView.playVideo();
        /// 设置当前状态
        displayView.setConnectSate(2);
    }

    /**
     * Returns the tile it stopped, so the caller can act on it, or null when no tile is mapped to
     * the identify. The binding and the map entry are kept.
     */
    public LuDisplayView stopWithIdentify(String identify,int state){
        LuDisplayView displayView = displayBindingInfo.get(identify);
        if (displayView == null){
            return null;
        }
        /// 停止视频
        displayView.stopVideo();
        /// 更新"播放状态"
        displayView.setConnectSate(state);
        /// 清除视频数据
        displayView.clearVideo();
        return displayView;
    }

    public void updatePlayStateForCamera(final CameraParamsBean cameraParamsBean, final int channalIndex){
        if (channalIndex < 0){
            for (int j = 0; j < 16; j++){
                String str = cameraParamsBean.did;
                LuDisplayView view = displayBindingInfo.get(str);
                if (view ==  null || view.playState == 2) continue;
                view.doUpdateBindingInfo();
            }
        } else{
            // Looks up by the camera did only; channalIndex just chooses the branch. A tile in
            // playState 2 is left untouched, and any other tile re-reads its binding through
            // doUpdateBindingInfo.
            String str = cameraParamsBean.did;
            LuDisplayView view = displayBindingInfo.get(str);
            if (view ==  null) return;
            if (view.playState == 2) return;
            view.doUpdateBindingInfo();
        }
    }

    /**
     * Stops decoding but keeps the binding, the map entry and the connect state, so
     * resumeWithIdentify can find the same tile again.
     */
    public void pauseWithIdentify(String identify){
        LuDisplayView displayView = displayBindingInfo.get(identify);
        if (displayView == null) return;

        LuLog.d(TAG,identify + " 将要 暂停 摄像机的视频");
        displayView.stopVideo();
    }

    public void resumeWithIdentify(String identify){
        LuDisplayView displayView = displayBindingInfo.get(identify);
        if (displayView == null) return;

        LuLog.d(TAG,identify + " 将要 恢复 摄像机的视频");

        displayView.resumeVideo();

        displayView.playVideo();
    }

    /**
     * Unbinds every tile and empties the did map but leaves bindingInfoArr as it is.
     * bindingCameras clears that list separately.
     */
    public void clearAllBindingInfo(){
        for (LuDisplayView view : displayViewArr){
            view.setBindingInfo(null);
        }
        displayBindingInfo.clear();
    }

    /**
     * Each removed info's tile is stopped, unbound, cleared and deselected, and the info is
     * dropped from both the map and the list. Nothing else changes unless the current tile was one
     * of them.
     */
    public void clearBindingInfo(List<LuDisplayBindingInfo> removedInfos){

        int index0000 = indexForLayout(layoutType);
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        boolean containCurView = false;
        for (LuDisplayBindingInfo info : removedInfos){
            String str = info.camModel.did;
            LuDisplayView view = displayBindingInfo.get(str);
            if (curDisplayView == view){
                containCurView = true;
            }
            view.stopVideo();
            view.setBindingInfo(null);
            view.clearVideo();
            view.setSelected(false);
            displayBindingInfo.remove(str);
            bindingInfoArr.remove(info);
        }

        if (!containCurView) return;

        /// 目前是几分屏模式curDisplayNum
        int curDisplayNum = displayNumForLayout(layoutType);
        /// exclusive 设为false
        setExclusive(false);
        if (mInterface != null){
            mInterface.didEnterExlusive(exclusive,curDisplayView);
        }

        // The old current tile is put back into its own grid slot. Example in 2x2 at 800x600: tile
        // 3 gets left 0.5*800=400, top 0.5*600=300, right 800-1=799, bottom 600-1=599.
        if (curDisplayNum == 1){
            curDisplayView.layout(0,0,viewWidth,viewHeight);
        }else {
            int displayIndex = displayViewArr.indexOf(curDisplayView);
            curDisplayView.layout((int) (leftScaleArr[index0000][displayIndex]*viewWidth),
                                 (int) (topScaleArr[index0000][displayIndex]*viewHeight),
                                 (int) (rightScaleArr[index0000][displayIndex]*viewWidth) - 1,
                                 (int) (bottomScaleArr[index0000][displayIndex]*viewHeight) - 1);
        }


        // Only tiles within the current layout's count are eligible as the new current tile. If
        // none is bound, curDisplayView stays null and the callback receives null.
        curDisplayView = null;

        /// 如果该窗口失去绑定关系了 把选中状态取消 给别的view
        for (int i = 0; i < curDisplayNum; i++) {
            if (displayViewArr.get(i).bindingInfo != null) {
                curDisplayView = displayViewArr.get(i);
                curDisplayView.setSelected(true);
                break;
            }
        }

        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }


    /**
     * Requires a current tile that has a binding. It gets connect state 4, the same state
     * bindingToNext gives tiles left empty.
     */
    public void clearCurrentBindingInfo(){
        String str = curDisplayView.bindingInfo.camModel.did;

        displayBindingInfo.remove(str);
        bindingInfoArr.remove(curDisplayView.bindingInfo);

        curDisplayView.stopVideo();
        curDisplayView.setBindingInfo(null);
        curDisplayView.setConnectSate(4);
        curDisplayView.clearVideo();
        curDisplayView.setSelected(false);
        setExclusive(false);
        if (mInterface != null){
            mInterface.didEnterExlusive(exclusive,curDisplayView);
        }
        /// 目前是几分屏模式curDisplayNum
        int curDisplayNum = displayNumForLayout(layoutType);
        int index0000 = indexForLayout(layoutType);

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (curDisplayNum == 1){
            curDisplayView.layout(0,0,viewWidth,viewHeight);
        }else {
            int displayIndex = displayViewArr.indexOf(curDisplayView);
            curDisplayView.layout((int) (leftScaleArr[index0000][displayIndex]*viewWidth),
                                 (int) (topScaleArr[index0000][displayIndex]*viewHeight),
                                 (int) (rightScaleArr[index0000][displayIndex]*viewWidth) - 1,
                                 (int) (bottomScaleArr[index0000][displayIndex]*viewHeight) - 1);
        }

        curDisplayView = null;

        /// 如果该窗口失去绑定关系了 把选中状态取消 给别的view
        for (int i = 0; i < curDisplayNum; i++) {
            if (displayViewArr.get(i).bindingInfo != null) {
                curDisplayView = displayViewArr.get(i);
                curDisplayView.setSelected(true);
                break;
            }
        }
        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }

    /**
     * An identify with no mapped tile is ignored.
     */
    public void updateConnectState(int connectState,String identify){
        LuDisplayView displayView = displayBindingInfo.get(identify);
        if (displayView == null) return;
        displayView.setConnectSate(connectState);
    }

    private void updateCurrentSelection(LuDisplayView view){
        // In exclusive mode the newly chosen view becomes current but is not marked selected.
        if (curDisplayView != null){
            curDisplayView.setSelected(false);
        }
        if (!exclusive){
            view.setSelected(true);
        }

        // Only the two tap handlers call this method, and each caller has already asked
        // enableSelectDisplayView.
        curDisplayView = view;
        if (mInterface != null){
            mInterface.focusOnDisplayView(curDisplayView);
        }
    }

    /**
     * Applied to every tile in the pool, hidden ones included.
     */
    public void setSupportPause(boolean supportPause){
        for (int i = 0; i < maxDisplayNum; i++){
            LuDisplayView displayView = displayViewArr.get(i);
            displayView.setSupportPause(supportPause);
        }
    }

    public float zoomin(){
        // Each zoom query returns 1, a neutral scale, when no tile is current.
        if (curDisplayView == null) return 1;
        return curDisplayView.zoomin();
    }

    public float zoomout(){
        if (curDisplayView == null) return 1;
        return curDisplayView.zoomout();
    }

    public float zoomscale(){
        if (curDisplayView == null) return 1;
        return curDisplayView.zoomscale();
    }



    /**
     * Row is indexForLayout(layoutType) and column is the tile index. Each value is a fraction of
     * the manager's width or height. Slots beyond a layout's count use 1 for left and top and 2
     * for right and bottom, which places them wholly past the right and bottom edges. In the 1x5
     * row, tile 0 is a two-thirds square, tiles 1 and 2 fill the right column and tiles 3 to 5 the
     * bottom row.
     */
    public  final static  float [][] leftScaleArr = new float[][]{
                                        {0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x1 */
                                        {0,0.5f,0,0.5f,1,1,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_2x2 */
                                        {0,0.6666f,0.6666f,0,0.33333f,0.6666f,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x5 */
                                        {0,0.75f,0.75f,0.75f,0,0.25f,0.5f,0.75f,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x7 */
                                        {0,0.3333f,0.6666f,0,0.3333f,0.6666f,0,0.3333f,0.6666f,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_3x3 */
                                        {0,0.25f,0.5f,0.75f,0,0.25f,0.5f,0.75f,0,0.25f,0.5f,0.75f,0,0.25f,0.5f,0.75f}, /* LuDisplayLayoutType_4x4 */
                                    };

     /**
      * Top edges, indexed like leftScaleArr. Example: in 3x3, tile 4 starts at 0.3333 of the
      * height.
      */
     public  final static  float [][] topScaleArr = new float[][]{
                                    {0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x1 */
                                    {0,0,0.5f,0.5f,1,1,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_2x2 */
                                    {0,0,0.3333f,0.6666f,0.6666f,0.6666f,1,1,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x5 */
                                    {0,0,0.25f,0.5f,0.75f,0.75f,0.75f,0.75f,1,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_1x7 */
                                    {0,0,0,0.3333f,0.3333f,0.3333f,0.6666f,0.6666f,0.6666f,1,1,1,1,1,1,1}, /* LuDisplayLayoutType_3x3 */
                                    {0,0,0,0,0.25f,0.25f,0.25f,0.25f,0.5f,0.5f,0.5f,0.5f,0.75f,0.75f,0.75f,0.75f}, /* LuDisplayLayoutType_4x4 */
                                };

     /**
      * Right edges, indexed like leftScaleArr. updateDisplayViewsLayout subtracts one pixel after
      * scaling.
      */
     public  final static  float [][] rightScaleArr = new float[][]{
                                        {1,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x1 */
                                        {0.5f,1,0.5f,1,2,2,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_2x2 */
                                        {0.6666f,1,1,0.3333f,0.6666f,1,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x5 */
                                        {0.75f,1,1,1,0.25f,0.5f,0.75f,1,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x7 */
                                        {0.3333f,0.6666f,1,0.3333f,0.6666f,1,0.3333f,0.6666f,1,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_3x3 */
                                        {0.25f,0.5f,0.75f,1,0.25f,0.5f,0.75f,1,0.25f,0.5f,0.75f,1,0.25f,0.5f,0.75f,1}, /* LuDisplayLayoutType_4x4 */
                                    };

    /**
     * Bottom edges, indexed like leftScaleArr. Paired with topScaleArr, they give each row's
     * height.
     */
    public  final static  float [][] bottomScaleArr = new float[][]{
                                        {1,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x1 */
                                        {0.5f,0.5f,1,1,2,2,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_2x2 */
                                        {0.6666f,0.3333f,0.6666f,1,1,1,2,2,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x5 */
                                        {0.75f,0.25f,0.5f,0.75f,1,1,1,1,2,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_1x7 */
                                        {0.3333f,0.3333f,0.3333f,0.6666f,0.6666f,0.6666f,1,1,1,2,2,2,2,2,2,2}, /* LuDisplayLayoutType_3x3 */
                                        {0.25f,0.25f,0.25f,0.25f,0.5f,0.5f,0.5f,0.5f,0.75f,0.75f,0.75f,0.75f,1,1,1,1}, /* LuDisplayLayoutType_4x4 */
                                    };


     /**
      * Toggles between 1x1 and the previous layout only by announcing the target through
      * willChange2LayoutType; the layout itself is not changed here. Example: a double tap in 2x2
      * requests 1x1 and records 2x2, and a double tap in 1x1 then requests 2x2. Unlike a single
      * tap, it does not skip unbound tiles.
      */
     @Override
     public void doubleTapOnDisplayView(LuDisplayView view) {
        if (layoutType == LuDisplayLayoutType_1x1 && lastLayoutType == LuDisplayLayoutType_1x1){
            return;
        }
        if (mInterface != null){
            boolean enableSelect = mInterface.enableSelectDisplayView(view);
            if (!enableSelect) return;
        }
        /// 更新单连接
        updateCurrentSelection(view);
        if (mInterface != null){
            mInterface.singleTapOnDisplayView(view);
        }
        /// 当前是1分屏就返回到上一个布局，否则切换到1分屏
        int curLayoutType = layoutType;
        int equalLayoutType = layoutType == LuDisplayLayoutType_1x1 ? lastLayoutType : LuDisplayLayoutType_1x1;
        /// 通知外层 会改变的布局
        if (mInterface != null){
            mInterface.willChange2LayoutType(equalLayoutType);
        }
        lastLayoutType = curLayoutType;
        LuLog.d(TAG,"----------222---------lastLayoutType = " + lastLayoutType);
    }

    @Override
    public void singleTapOnDisplayView(LuDisplayView view) {
        LuLog.d(TAG,"singleTapOnDisplayView" + view);
         // Taps on unbound tiles are ignored entirely. The outer singleTapOnDisplayView still
         // fires when selection is refused.
         if (view.bindingInfo == null) return;

         boolean enableSelect = true;
         if (mInterface != null){
             enableSelect = mInterface.enableSelectDisplayView(view);
         }
         if (enableSelect) {
             updateCurrentSelection(view);
         }
         if (mInterface != null){
             mInterface.singleTapOnDisplayView(view);
         }
    }

    @Override
    public void addChannelForDisplayView(LuDisplayView view, int channelIndex) {
        if (mInterface != null){
            mInterface.addChannelForDisplayView(view,channelIndex);
        }
    }

    @Override
    public void digitZoomValueChanged(float zoomValue) {
        if (mInterface != null){
            mInterface.digitZoomValueChanged(zoomValue);
        }
    }

    @Override
    public void willShowNextDisplayGroup(boolean isNext) {
        if (mInterface != null) {
            mInterface.willShowNextDisplayGroup(isNext);
        }
    }

    /**
     * Returns null when no outer callback is set.
     */
    @Override
    public String getPreviewPath() {
        if (mInterface != null){
            return mInterface.getPreviewPath();
        }
        return null;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        // onLayout can run before initialize has created the tiles, so the layout pass is skipped
        // until they exist.
        if (displayViewArr != null && displayViewArr.size() > 0) {
            updateDisplayViewsLayout();
        }
    }

    private void updateDisplayViewsLayout(){

        int index = indexForLayout(layoutType);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int curDisplayNum = displayNumForLayout(layoutType);

        // The full-size tile is the current one, or tile 0 when there is none. Every other tile
        // gets its right and bottom edges before its left and top ones, leaving it no visible
        // area.
        if (curDisplayNum == 1){
            for (int i = 0; i < maxDisplayNum; i++){
                if ((curDisplayView != null && displayViewArr.get(i) == curDisplayView) || (curDisplayView == null && i == 0)){
                    displayViewArr.get(i).layout(0,0,viewWidth,viewHeight);
                }else {
                    displayViewArr.get(i).layout(viewWidth,viewHeight,0,0);
                }
            }
        }else {
            /// 大的layoutType布局的图形id 排列下标都是按顺序来的
            if (lastLayoutType > layoutType){
                // This compares the constant values. They grow with tile count, so "larger" means
                // the layout is shrinking. lastLayoutType holds the previous layout here,
                // because changeLayout sets it before this method runs. The views being
                // pushed out are moved first, then the visible ones.
                for (int i = curDisplayNum; i < maxDisplayNum; i++){
                    LuDisplayView view = displayViewArr.get(i);
                    // Subtracting 1 from right and bottom leaves a one-pixel strip between
                    // neighbouring tiles where the manager's background shows.
                    view.layout((int) (leftScaleArr[index][i]*viewWidth),
                                (int) (topScaleArr[index][i]*viewHeight),
                                (int) (rightScaleArr[index][i]*viewWidth) - 1,
                                (int) (bottomScaleArr[index][i] * viewHeight) - 1);
                }
                for (int i = 0; i < curDisplayNum; i++){
                    LuDisplayView view = displayViewArr.get(i);
                    view.layout((int) (leftScaleArr[index][i]*viewWidth),
                                (int) (topScaleArr[index][i]*viewHeight),
                                (int) (rightScaleArr[index][i]*viewWidth) - 1,
                                (int) (bottomScaleArr[index][i] * viewHeight) - 1);
                }
            }else {
                // With a growing or equal layout, all tiles are placed in index order. Tiles past
                // the count land at left W and top H, off the visible area.
                for (int i = 0; i < maxDisplayNum; i++){
                    LuDisplayView view = displayViewArr.get(i);
                    view.layout((int) (leftScaleArr[index][i]*viewWidth),
                                (int) (topScaleArr[index][i]*viewHeight),
                                (int) (rightScaleArr[index][i]*viewWidth) - 1,
                                (int) (bottomScaleArr[index][i] * viewHeight) - 1);
                }
            }
        }
    }

    public void setAudioData(final byte[] data, final int length, final int frameFormat){
        // Frames that arrive while the player is absent or stopped are dropped rather than queued.
        if (audioPlayer != null && audioPlayer.isAudioPlaying()){
            CustomBufferHead bufferHead = new CustomBufferHead();
            CustomBufferData bufferData = new CustomBufferData();
            bufferHead.length = length;
            bufferHead.startcode = AUDIO_BUFFER_START_CODE;

            bufferData.head = bufferHead;
            bufferData.type = frameFormat;
            bufferData.data = data;
            /// 写入音频数据
            AudioBuffer.addData(bufferData);
        }
    }

    public void setVideoData(final String str, final byte[] data, final int type, final int length, final int nWidth, final int nHeight,final int frameType, final long timestamp){
        final LuDisplayView view = displayBindingInfo.get(str);
        if (view == null) return;
        view.setVideoData(data,type,length,nWidth,nHeight,frameType,timestamp);
    }

    /**
     * The buffer and player are created once and reused. The buffer is emptied before playback
     * starts, so no leftover audio is played. A non-positive sampleRate falls back to 8000.
     */
    public void openListen(boolean listen, int sampleRate){
        if (listen){
            if (audioPlayer == null){
                AudioBuffer = new CustomBuffer();
                audioPlayer = new AudioPlayer(AudioBuffer);
            }
            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStart(sampleRate <= 0 ? 8000 : sampleRate);
        }else {
            audioPlayer.AudioPlayStop();
            AudioBuffer.ClearAll();
        }
    }

    /**
     * The recorder is built once, with the first listener. Later calls reuse it, so a listener
     * passed after that is not attached.
     */
    public void startTalk(boolean talk, CustomAudioRecorder.AudioRecordResult listener){
        if (talk){
            if (customAudioRecorder == null){
                customAudioRecorder = new CustomAudioRecorder(listener);
            }
            if (customAudioRecorder != null){
                customAudioRecorder.StartRecord();
            }
        }else {
            if (customAudioRecorder != null){
                customAudioRecorder.StopRecord();
            }
        }
    }

    /**
     * Any value other than the five multi-tile constants, 1x1 included, counts as one tile.
     */
    private int displayNumForLayout(int layoutType){
        int displayNum = 1;
        switch (layoutType){
            case LuDisplayLayoutType_2x2:displayNum = 4;break;
            case LuDisplayLayoutType_1x5:displayNum = 6;break;
            case LuDisplayLayoutType_1x7:displayNum = 8;break;
            case LuDisplayLayoutType_3x3:displayNum = 9;break;
            case LuDisplayLayoutType_4x4:displayNum = 16;break;
        }
        return displayNum;
    }

    /**
     * Gives the row in the scale tables. Unknown types map to row 0, the 1x1 row.
     */
    private int indexForLayout(final int layoutType){

        int retindex = 0;
        switch (layoutType){
            case LuDisplayLayoutType_2x2:retindex = 1;break;
            case LuDisplayLayoutType_1x5:retindex = 2;break;
            case LuDisplayLayoutType_1x7:retindex = 3;break;
            case LuDisplayLayoutType_3x3:retindex = 4;break;
            case LuDisplayLayoutType_4x4:retindex = 5;break;
        }
        return retindex;
    }

}
