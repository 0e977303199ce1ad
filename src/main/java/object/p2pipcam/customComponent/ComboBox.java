/*
 * Button that shows a dropdown list of strings and remembers the chosen index. setData supplies
 * the array and shows its first item. A click opens a PopupWindow holding a ListView drawn from
 * that array, and choosing a row closes it, updates the button text and mCurPos and notifies the
 * registered listener. The popup is built on the first enabled click and reused afterwards, so
 * size settings apply only before it is first shown.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soldavio.lianya.R;

import object.p2pipcam.utils.LuLog;

public class ComboBox extends Button
{

    private static final String TAG = "ComboBox";

	/**
	 * Items for both the list rows and the button text; stays null until setData gets a non-empty
	 * array.
	 */
	private String[] m_data;
	/**
	 * Built lazily on the first click, then toggled between shown and dismissed.
	 */
	private PopupWindow m_popupwindow;
	private ListView m_listView;
	private ListViewAdapter m_adapter_listview;
	private View m_view;
	private Context m_context;

	private ListViewItemClickListener m_listener;

	public interface ListViewItemClickListener
	{
		/**
		 * 列表项被点击或调用setCurPos时回调
		 * @param position 选中项
		 */
		void onItemClick(int position);
	}

	public ComboBox(Context context)
	{
		super(context);
		m_context = context;
		setListeners();
		init();
	}



	public ComboBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_context = context;
		setListeners();
		init();
	}

	public ComboBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_context = context;
		setListeners();
		init();
	}

	private int mCurPos;
	public void setCurPos(int position) {
		// Out-of-range positions are ignored; a valid one also fires the listener, unlike
		// setCurPosQuietly.
		if(m_data.length > position && position >= 0) {
			setText(m_data[position]);
			mCurPos = position;

			if (m_listener != null) {
				m_listener.onItemClick(position);
			}
		}
	}
	/**
	 * 设置当前选中项，不触发onItemClick
	 * @param position 选中项
	 */
	public void setCurPosQuietly(int position) {
		if(m_data.length > position && position >= 0) {
			setText(m_data[position]);
			mCurPos = position;
		}
	}

	public int getCurPos() {
		return mCurPos;
	}

	private void init()
	{
		mCurPos = 0;
		m_adapter_listview = new ListViewAdapter(m_context);

		// Inflated once here; it becomes the popup content when the popup is created.
		m_view = LayoutInflater.from(m_context).inflate(R.layout.combobox_listview,
				null);

		m_listView = (ListView) m_view.findViewById(R.id.id_listview);
		m_listView.setAdapter(m_adapter_listview);
		m_listView.setClickable(true);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The popup closes on every selection, and the listener gets the same index stored
				// in mCurPos.
				m_popupwindow.dismiss();
				setText(m_data[position]);
				mCurPos = position;

				if (m_listener != null)
				{
					m_listener.onItemClick(position);
				}
			}
		});

		Drawable drawable = m_context.getResources().getDrawable(R.mipmap.icon_dropdown);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		setCompoundDrawables(null, null, drawable, null);
	}

	public void setData(String[] data)
	{
		// A null or empty array leaves the previous data and selection unchanged; otherwise the
		// first item becomes the selection without calling the listener.
		if (data == null || data.length <= 0)
		{
			return;
		}
		m_data = data;
		setText(m_data[0]);
		mCurPos = 0;
	}

	/**
	 * 数据修改后调用，刷新列表
	 */
	public void notifyDataSetChanged() {
		// The adapter reads m_data directly, so this redraws whatever array is set, including
		// edits made to it in place.
		m_adapter_listview.notifyDataSetChanged();
	}

	public void setListViewOnClickListener(
			ListViewItemClickListener listener)
	{
		m_listener = listener;
	}

	/**
	 * When false, clicks neither open nor close the popup, though the button itself stays
	 * clickable.
	 */
	private boolean mEnable = true;

	public void setEnable(boolean enable) {
		mEnable = enable;
	}

	private void setListeners() {
		// 触摸监听事件
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				LuLog.d(TAG, "Touch......");
				// Returning false lets the touch continue on to the click handling below.
				return false;
			}
		});

		// 显示combobox的弹出框
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LuLog.d(TAG, "Click......");

				if(!mEnable){
					return;
				}

				if (m_popupwindow == null)
				{
					// Height is fixed at creation: wrap content sizes to the list, otherwise 300
					// when there are more than two items and 190 for two or fewer.
					if (mWrapContent) {
						m_popupwindow = new PopupWindow(m_view, getWidth(),
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}else {
						int popHeight = m_data != null && m_data.length > 2? 300: 190;
						m_popupwindow = new PopupWindow(m_view, getWidth(),
								popHeight);
					}

					m_popupwindow.setBackgroundDrawable(new BitmapDrawable());
					m_popupwindow.setFocusable(true);
					m_popupwindow.setOutsideTouchable(true);

					m_popupwindow.showAsDropDown(ComboBox.this, 0, 0);
				} else
				{
					if (m_popupwindow.isShowing())
					{
						m_popupwindow.dismiss();
					} else
					{
						m_popupwindow.showAsDropDown(ComboBox.this);
					}
				}
			}
		});
	}

	/**
	 * Only affects the popup if called before the first click, because the size is set when the
	 * popup is created.
	 */
	public void setHieghtWrapContent(boolean wrapContent) {
		mWrapContent = wrapContent;
	}

	private boolean mWrapContent = false;

	class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater m_inflate;

		public ListViewAdapter(Context context)
		{
			m_inflate = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Row count follows m_data, so the list is empty until setData runs.
			return m_data == null ? 0 : m_data.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView txt = null;
			if (convertView == null)
			{
				convertView = m_inflate.inflate(R.layout.combobox_item, null);
				txt = (TextView) convertView.findViewById(R.id.id_txt);
				convertView.setTag(txt);
			} else
			{
				// Recycled rows keep their TextView in the tag, avoiding a lookup for each row
				// drawn.
				txt = (TextView) convertView.getTag();
			}
			txt.setText(m_data[position]);
			return convertView;
		}
	}

}
