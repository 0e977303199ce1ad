/*
 * Shows a settings list with two rows, a split line and a push-notification switcher, and keeps
 * the switcher in step with the push state held by BridgeService.mSelf. onCreate builds the
 * ListView and adapter, fills the rows through reloadData, then reads the push state on a
 * background task and refreshes the list when that returns. The adapter calls back into
 * createHolder and updateHolder for each row. Tapping the switcher asks the service to flip the
 * state, and isOpenedPush is toggled only when that call reports 200. initView must run before
 * reloadData, because reloadData hands the list to mListAdapter.
 */
package com.soldavio.lianya.More;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.adapter.ListViewItems.LuSwitcherItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.utils.LuUtil;

public class LuAppGeneralSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback{
    /**
     * Cell ids serve as keys into mTitleMap and as the case labels in updateHolder and
     * itemClickedAction.
     */
    private final String g_push_state_cell = "g_push_state_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    /**
     * Only cells with a title have an entry, so looking up the split cell gives null.
     */
    private Map<String,String> mTitleMap = new HashMap<>(); //cell and title.
    /**
     * Cached push state, written by the background read and by a successful toggle, and read when
     * the switcher row is bound.
     */
    private boolean isOpenedPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_general_setting);
        applayCustomActionBar(getString(R.string.lianya_mine_set_));
        LuUtil.translucentStatusBar(this,true);
        initView();
        // This depends on mListAdapter having been created in initView, so these two calls must
        // stay in this order.
        reloadData();

        //获取状态
        new AsyncTask<Void,Void,Integer>(){
            @Override
            protected Integer doInBackground(Void... voids) {
                // The blocking check runs off the main thread, and its result is stored in the
                // field instead of being returned.
                isOpenedPush = BridgeService.mSelf.checkPushState();
                return null;
            }

            @Override
            protected void onPostExecute(Integer error) {
                super.onPostExecute(error);
                // Back on the main thread, rebinding makes updateHolder call openSwitcher with the
                // new value.
                mListAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void initView(){
        mListView = findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Titles are resolved once here, so binding a row only needs a map lookup.
        initTitleMap();
    }

    public void initTitleMap(){
        mTitleMap.put(g_push_state_cell,getString(R.string.lianya_mine_set__push));
    }

    public void reloadData() {
        synchronized (mDataList){
            mDataList.clear();
            // cell type 1: split line, 2: switcher
            mDataList.add(new LuSettingItem(1,g_general_split_cell,false));
            mDataList.add(new LuSettingItem(2,g_push_state_cell,true));
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View contentView) {
        // Only switcher rows (type 2) get a holder. Other rows get null, and updateHolder returns
        // early on null.
        if(mDataList.get(position).celltype == 2){
            LuSwitcherItemViewHolde holde = new LuSwitcherItemViewHolde(contentView);
            holde.setSwitcherOnClicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AsyncTask<Void,Void,Integer>(){
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            // Requests the opposite of the cached state. The cache itself stays
                            // unchanged until the result arrives.
                            return BridgeService.mSelf.setPushState(!isOpenedPush);
                        }
                        @Override
                        protected void onPostExecute(Integer error) {
                            super.onPostExecute(error);
                            // Only a 200 result flips the cached flag and redraws. Any other code
                            // leaves the switcher showing the previous state.
                            if(error == 200){
                                isOpenedPush = !isOpenedPush;
                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    }.execute();
                }
            });
            return holde;
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if(holder == null){
            return;
        }
        LuSettingItem item = mDataList.get(position);
        if(item == null){
            return;
        }
        LuSwitcherItemViewHolde itemHolder = (LuSwitcherItemViewHolde)holder;
        // The detail text is cleared first because holders are reused between rows. The switch
        // below sets it again for the push cell.
        itemHolder.detailTextView.setText("");
        itemHolder.showBottomLint(item.bHasBottomLine);
        itemHolder.titleTextView.setText(mTitleMap.get(item.cellid));

        switch (item.cellid){
            case g_push_state_cell:
                itemHolder.detailTextView.setText(getString(R.string.lianya_mine_set__push_tip1));
                itemHolder.openSwitcher(isOpenedPush);
                break;
        }
    }

    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        if(item == null){
            return;
        }
        switch (item.cellid){
            case g_push_state_cell:
                break;
            case g_general_split_cell:
                break;
        }
    }
}
