/*
 * Builds a modal list picker: Builder.create inflates a titled list with a cancel button, fills a
 * LuSettingAdapter with one row per string in the text list, and sizes the window to the row
 * count. The adapter calls back into the Builder's createHolder and updateHolder to make and fill
 * each row, reading labels from the text list by position. A tapped row reports the dialog's tag
 * and row index through LuChoiseItemDialogCallback, so callers set the callback and tag on the
 * returned dialog before showing it.
 */
package object.p2pipcam.customComponent;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuCenterTextItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;

public class LuChoiseItemDialog extends Dialog {
    private LuChoiseItemDialogCallback mInterface = null;
    public LuChoiseItemDialog(Context context) {
        super(context);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the gravity field of the attributes object is changed here; for dialogs made by
        // Builder.create, the later setGravity(CENTER) on the same window overwrites it.
        lp.gravity = Gravity.RIGHT;
    }
    public LuChoiseItemDialog(Context context, int theme) {
        super(context, theme);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.RIGHT;
    }
    /**
     * Value chosen by the caller and passed back unchanged with every selection, so one callback
     * can tell several dialogs apart; it is 0 unless setTag is called.
     */
    private int tag = 0;
    public void setInterface(LuChoiseItemDialogCallback mInterface) {
        this.mInterface = mInterface;
    }
    public void setTag(int tag) {
        this.tag = tag;
    }
    public static class Builder implements LuSettingAdapter.LuSettingAdapterCallback {
        private Context m_context = null;
        private ListView mListView = null;
        private LuSettingAdapter mListAdapter = null;
        private List<LuSettingItem> mDataList = new ArrayList<>();
        private List<String> mTextList = new ArrayList<>();
        private String mTitle = "";

        public Builder(Context context) {
            this.m_context = context;
        }
        public Builder(Context context, String title, List<String> textList) {
            this.m_context = context;
            this.mTitle = title;
            this.mTextList = textList;
        }
        public LuChoiseItemDialog create() {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LuChoiseItemDialog dialog = new LuChoiseItemDialog(m_context, R.style.GeneralDialogStyle);
            View layout = inflater.inflate(R.layout.view_lu_choise_item_dialog_view, null);
            mListView = layout.findViewById(R.id.listview);
            mListAdapter = new LuSettingAdapter(m_context);
            mListAdapter.setInterface(this);
            mListView.setAdapter(mListAdapter);
            TextView title_textview = layout.findViewById(R.id.title_textview);
            // Only a null title hides the header; any other string is set as the header text.
            if(mTitle == null){
                title_textview.setVisibility(View.GONE);
            }else{
                title_textview.setText(mTitle);
            }

            layout.findViewById(R.id.cancel_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            Window m_window = dialog.getWindow();
            WindowManager.LayoutParams lp = m_window.getAttributes();
            // Worked height: with margin M and row height H, 3 items give 2M + 3.2H, while 10
            // items give 2M + 6.5H, because the row count is capped at 6 and a list longer than 6
            // adds half a row instead of a fifth.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Show at most 6 rows, plus a partial row hinting that the list scrolls
            lp.height = (int) (m_context.getResources().getDimension(R.dimen.general_margin_40) * 2 + m_context.getResources().getDimension(R.dimen.general_listview_item_height) * (Math.min(6,mTextList.size()) + (mTextList.size() > 6 ? 0.5 : 0.2)));
            m_window.setGravity(Gravity.CENTER);
            m_window.setAttributes(lp);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // With no callback set, a tap does nothing and the dialog stays open; with one
                    // set, the callback runs before the dialog is dismissed.
                    if(dialog.mInterface != null){
                        dialog.mInterface.didSelectItem(dialog.tag,i);
                        dialog.dismiss();
                    }
                }
            });
            // Cleared first so a second create on the same Builder does not append duplicate rows;
            // each row gets celltype 5, which createHolder maps to a centered-text holder, and its
            // index as its string.
            mDataList.clear();
            for(int i = 0;i < mTextList.size();i++){
                String text = mTextList.get(i);
                mDataList.add(new LuSettingItem(5,Integer.valueOf(i).toString(),false));
            }
            mListAdapter.setDataList(mDataList);
            return dialog;
        }

        @Override
        public Object createHolder(int position, View view) {
            // Only celltype 5 gets a holder; any other type yields null, which updateHolder then
            // skips.
            if(mDataList.get(position).celltype == 5){
                return new LuCenterTextItemViewHolde(view);
            }
            return  null;
        }

        @Override
        public void updateHolder(int position, Object holder) {
            if(holder == null){
                return;
            }
            LuSettingItem mLuSettingItem = mDataList.get(position);
            if(mLuSettingItem == null){
                return;
            }
            LuCenterTextItemViewHolde mLuCenterTextItemViewHolde = (LuCenterTextItemViewHolde)holder;
            // The label is read from mTextList at the same position, so mTextList and mDataList
            // must keep the same length and order; the last row never shows a bottom line.
            mLuCenterTextItemViewHolde.titleTextView.setText(mTextList.get(position));
            mLuCenterTextItemViewHolde.showBottomLint((mLuSettingItem.bHasBottomLine && position < mDataList.size() - 1));
        }

        public Builder setContentView(View view) {
            return this;
        }
    }
    /**
     * Receives the dialog's tag and the zero-based index of the tapped row, which is also the
     * index into the text list given to the Builder.
     */
    public interface  LuChoiseItemDialogCallback{
        void didSelectItem(int tag, int position);
    }
}
