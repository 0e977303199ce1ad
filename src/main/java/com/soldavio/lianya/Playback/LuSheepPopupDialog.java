/*
 * Shows a bottom sheet listing strings, one per row, with a check mark on the row equal to
 * curValue and a divider under every row but the last. Tapping a row reports its index to the
 * listener and dismisses the sheet.
 */
package com.soldavio.lianya.Playback;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.soldavio.lianya.R;

import java.util.List;

import object.p2pipcam.utils.LuUtil;

public class LuSheepPopupDialog implements BasicRecyclerViewAdapter.OnRecyclerViewCallBack{
    private Context context;
    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView rv_list;
    private List<String> mDataList;
    private BasicRecyclerViewAdapter recyclerAdapter;
    LuSheepPopupDialogInterface mInterface = null;
    String curValue;

    /**
     * curValue may be null, in which case no row gets the check mark.
     */
    public LuSheepPopupDialog(Context context, List<String> dataList, String curValue,LuSheepPopupDialogInterface listener) {
        this.context = context;
        this.mDataList = dataList;
        this.curValue = curValue;
        this.mInterface = listener;
        bottomSheetDialog =LuUtil.onCreateBottomDialog(context, R.layout.t_dialog_single_select, true);
        rv_list = (RecyclerView) bottomSheetDialog.findViewById(R.id.rv_list);
        initRecyclerAdapter(rv_list);
    }

    public void initRecyclerAdapter(RecyclerView rv_list) {
        // The adapter is given only the row count; each row's text is filled in by updateHolder.
        recyclerAdapter = new BasicRecyclerViewAdapter(mDataList.size(), R.layout.t_item_single_select);
        rv_list.setAdapter(recyclerAdapter);
        rv_list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerAdapter.setInterface(this);
    }

    @Override
    public void initHolder(BasicRecyclerViewAdapter.ViewHolder holder, int requestCode) {

    }

    @Override
    public void RecyclerOnClickListener(int requestCode, View v) {
        // The listener is optional; the sheet is dismissed whether or not one is set.
        if(mInterface != null)
            mInterface.didSelectValue(requestCode);
        bottomSheetDialog.dismiss();
    }

    @Override
    public void updateHolder(int requestCode, BasicRecyclerViewAdapter.ViewHolder holder) {
        holder.setText(R.id.tv_single_select_name, mDataList.get(requestCode));
        if (mDataList.get(requestCode).equals(curValue)) {
            holder.setViewVisibility(R.id.img_single_select, View.VISIBLE);
        } else {
            holder.setViewVisibility(R.id.img_single_select, View.GONE);
        }
        // The divider is hidden only under the last row, e.g. with three entries, under index 2.
        holder.setViewVisibility(R.id.view_single_select_line,  requestCode ==  mDataList.size() -1 ? View.GONE : View.VISIBLE);
    }

    public interface LuSheepPopupDialogInterface
    {
        void didSelectValue(int index);
    }
}
