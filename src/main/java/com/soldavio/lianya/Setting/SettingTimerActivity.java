/*
 * Lets the user edit an eight-entry alarm timer schedule held in the static mTimerCfg array: entry
 * 0 is the every-day entry, entries 1 to 6 are Monday to Saturday and entry 7 is Sunday, each with
 * an enable flag and a list of start/end periods. onCreate first replaces every entry with a deep
 * copy, then inflates the layout, wires click listeners, builds one TimerDurationListAdapter per
 * entry from its Period list, and finally sets the toggle buttons and section visibility. Toggle
 * and add buttons all go through onClick, which edits the copied entries and resizes the affected
 * list. willEnterEditMode closes the screen with result 100, leaving the edits in the static
 * array.
 */
package com.soldavio.lianya.Setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.adapter.TimerDurationListAdapter;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetTimerCfg_st;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.OnItemDeleteClickListener;

/**
 * Implementing View.OnClickListener lets a single handler, onClick, serve the sixteen toggle and
 * add buttons that setListener registers.
 */
public class SettingTimerActivity extends LuBasicActivity implements View.OnClickListener {
	/**
	 * The caller must fill this with eight non-null entries before the activity starts, because
	 * setView, setListAdapter and onClick index 0 to 7 directly. Index 7 is Sunday, even though
	 * the Sunday views are declared second below.
	 */
	public static IPCNetTimerCfg_st mTimerCfg[];
	/**
	 * One list view per entry, each showing the periods of the matching mTimerCfg element through
	 * the adapter of the same day name.
	 */
	private ListView every_day_lv, sunday_lv, monday_lv, tuesday_lv,
			wednesday_lv, thursday_lv, friday_lv, saturday_lv;
	private TimerDurationListAdapter every_day_adapter, sunday_adapter,
			monday_adapter, tuesday_adapter, wednesday_adapter,
			thursday_adapter, friday_adapter, saturday_adapter;
	private String TAG = "SettingTimerActivity";

	/**
	 * The order matters. getDataFromOther runs before any view exists. findView must come before
	 * setListAdapter, which binds adapters to the found list views. setView runs last and may
	 * force entry 0 on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		setContentView(R.layout.setting_time_duration_activity);
		applayCustomActionBar(getString(R.string.lianya_setting_alarm_time));
		((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.lianya_setting_save);
		LuUtil.translucentStatusBar(this, true);
		findView();
		setListener();
		setListAdapter();
		setView();
	}

	private void setView() {
		// Each call both updates that day's views and returns its Enable flag. Because |= does not
		// short-circuit, every day's views are refreshed even after an enabled day has been found.
		boolean every_day_enable = setDurationView(
				findViewById(R.id.every_day_lay),
				findViewById(R.id.every_day_btn), mTimerCfg[0]);
		boolean some_enable = false;
		some_enable |= setDurationView(findViewById(R.id.monday_lay),
				findViewById(R.id.monday_btn), mTimerCfg[1]);
		some_enable |= every_day_enable;
		some_enable |= setDurationView(findViewById(R.id.tuesday_lay),
				findViewById(R.id.tuesday_btn), mTimerCfg[2]);
		some_enable |= setDurationView(findViewById(R.id.wednesday_lay),
				findViewById(R.id.wednesday_btn), mTimerCfg[3]);
		some_enable |= setDurationView(findViewById(R.id.thursday_lay),
				findViewById(R.id.thursday_btn), mTimerCfg[4]);
		some_enable |= setDurationView(findViewById(R.id.friday_lay),
				findViewById(R.id.friday_btn), mTimerCfg[5]);
		some_enable |= setDurationView(findViewById(R.id.saturday_lay),
				findViewById(R.id.saturday_btn), mTimerCfg[6]);
		some_enable |= setDurationView(findViewById(R.id.sunday_lay),
				findViewById(R.id.sunday_btn), mTimerCfg[7]);
		// Falls back to "every day" unless only single days are enabled
		if (!mTimerCfg[0].Enable && some_enable) {
			findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			mTimerCfg[0].Enable = true;
			setDurationView(findViewById(R.id.every_day_lay),
					findViewById(R.id.every_day_btn), mTimerCfg[0]);
		}
	}

	/**
	 * Each adapter is built from its day's Period list. Every list gets a delete listener and an
	 * initial height.
	 */
	private void setListAdapter() {
		every_day_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[0].Period);
		monday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[1].Period);
		tuesday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[2].Period);
		wednesday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[3].Period);
		thursday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[4].Period);
		friday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[5].Period);
		saturday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[6].Period);
		sunday_adapter = new TimerDurationListAdapter(this,
				mTimerCfg[7].Period);
		every_day_lv.setAdapter(every_day_adapter);
		every_day_adapter
				.setOnItemDeleteClick(new OnItemDeleteClickListener() {

					@Override
					public void onClick(int position) {
						// The row is removed, the list resized and the view refreshed only when
						// the adapter reports that the delete succeeded.
						if (every_day_adapter.delTimeDurationItem(position)) {
							setListViewHeight(every_day_lv);
							every_day_adapter.notifyDataSetChanged();
						}
					}
				});
		// Sizing must follow setAdapter, since setListViewHeight reads the adapter back from the
		// list view and returns early when none is set.
		setListViewHeight(every_day_lv);

		sunday_lv.setAdapter(sunday_adapter);
		sunday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (sunday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(sunday_lv);
					sunday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(sunday_lv);

		monday_lv.setAdapter(monday_adapter);
		monday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (monday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(monday_lv);
					monday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(monday_lv);

		tuesday_lv.setAdapter(tuesday_adapter);
		tuesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (tuesday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(tuesday_lv);
					tuesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(tuesday_lv);

		wednesday_lv.setAdapter(wednesday_adapter);
		wednesday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (wednesday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(wednesday_lv);
					wednesday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(wednesday_lv);

		thursday_lv.setAdapter(thursday_adapter);
		thursday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (thursday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(thursday_lv);
					thursday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(thursday_lv);

		friday_lv.setAdapter(friday_adapter);
		friday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (friday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(friday_lv);
					friday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(friday_lv);

		saturday_lv.setAdapter(saturday_adapter);
		saturday_adapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {

			@Override
			public void onClick(int position) {
				if (saturday_adapter.delTimeDurationItem(position)) {
					setListViewHeight(saturday_lv);
					saturday_adapter.notifyDataSetChanged();
				}
			}
		});
		setListViewHeight(saturday_lv);
	}

	/**
	 * Replaces each array element with a new object holding copies of Enable, Day, PeriodMaxCnt
	 * and every period's Start and End. Edits made on this screen therefore never touch the
	 * objects placed in the array beforehand. The enhanced for loop reads element i before it is
	 * overwritten, and i tracks that position.
	 */
	private void getDataFromOther() {
		int i = 0;
		for (IPCNetTimerCfg_st timer : mTimerCfg) {
			mTimerCfg[i] = new JSONStructProtocal().new IPCNetTimerCfg_st();
			mTimerCfg[i].Enable = timer.Enable;
			mTimerCfg[i].Day = timer.Day;
			mTimerCfg[i].PeriodMaxCnt = timer.PeriodMaxCnt;
			for (IPCNetPeriod_st period : timer.Period) {
				IPCNetPeriod_st temp_period = new IPCNetPeriod_st();
				temp_period.Start = period.Start;
				temp_period.End = period.End;
				mTimerCfg[i].Period.add(temp_period);
			}
			i++;
		}
		// Logs the copied schedule for debugging only. It has no effect on state.
		for (IPCNetTimerCfg_st timer : mTimerCfg) {
			LuLog.d(TAG, "---Enable:" + timer.Enable + " Day:" + timer.Day
					+ " PeriodMaxCnt:" + timer.PeriodMaxCnt);
			for (IPCNetPeriod_st period : timer.Period) {
				LuLog.d(TAG, "start:" + period.Start + " end:" + period.End);
			}
		}
	}

	/**
	 * Registers the toggle and add buttons for every-day and each weekday. All of them are routed
	 * to onClick.
	 */
	private void setListener() {
		findViewById(R.id.every_day_btn).setOnClickListener(this);
		findViewById(R.id.every_day_add_btn).setOnClickListener(this);
		findViewById(R.id.sunday_btn).setOnClickListener(this);
		findViewById(R.id.sunday_add_btn).setOnClickListener(this);
		findViewById(R.id.monday_btn).setOnClickListener(this);
		findViewById(R.id.monday_add_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_btn).setOnClickListener(this);
		findViewById(R.id.tuesday_add_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_btn).setOnClickListener(this);
		findViewById(R.id.wednesday_add_btn).setOnClickListener(this);
		findViewById(R.id.thursday_btn).setOnClickListener(this);
		findViewById(R.id.thursday_add_btn).setOnClickListener(this);
		findViewById(R.id.friday_btn).setOnClickListener(this);
		findViewById(R.id.friday_add_btn).setOnClickListener(this);
		findViewById(R.id.saturday_btn).setOnClickListener(this);
		findViewById(R.id.saturday_add_btn).setOnClickListener(this);
	}

	private void findView() {
		every_day_lv = (ListView) findViewById(R.id.every_day_lv);
		sunday_lv = (ListView) findViewById(R.id.sunday_lv);
		monday_lv = (ListView) findViewById(R.id.monday_lv);
		tuesday_lv = (ListView) findViewById(R.id.tuesday_lv);
		wednesday_lv = (ListView) findViewById(R.id.wednesday_lv);
		thursday_lv = (ListView) findViewById(R.id.thursday_lv);
		friday_lv = (ListView) findViewById(R.id.friday_lv);
		saturday_lv = (ListView) findViewById(R.id.saturday_lv);
	}

	/**
	 * Shows the day's period section and the enabled button image when Enable is true. Otherwise
	 * it hides the section and shows the disabled image. It returns Enable so setView can combine
	 * the results.
	 */
	private boolean setDurationView(View parent, View btn,
			IPCNetTimerCfg_st timer) {
		LuLog.d(TAG, "setDurationView Day:" + timer.Day + " Enable:"
				+ timer.Enable);
		if (timer.Enable) {
			btn.setBackgroundResource(R.mipmap.btn_enable);
			parent.setVisibility(View.VISIBLE);
		} else {
			btn.setBackgroundResource(R.mipmap.btn_disable);
			parent.setVisibility(View.GONE);
		}
		return timer.Enable;
	}

	/**
	 * Appends one period chosen by the adapter and returns whether anything was added. Callers in
	 * onClick ignore the result.
	 */
	private boolean addDurationItem(TimerDurationListAdapter adapter,
			ListView lv) {

		// A null here means the adapter offered no free period. The user sees a toast and the list
		// stays unchanged.
		IPCNetPeriod_st bean = adapter.getMostLikelyDurationSetting();
		if (null == bean) {
			Toast.makeText(this, "No Valid Time Space Left",
					Toast.LENGTH_LONG).show();
			return false;
		}
		LuLog.d(TAG, "add TimeDurationBean start:" + bean.Start + " end:"
				+ bean.End);
		adapter.AddTimerDuration(bean);
		// The height is recomputed before notifying so the enlarged list view has room for the new
		// row.
		setListViewHeight(lv);
		adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Each day toggle flips that entry's Enable flag. When the day becomes enabled with an empty
	 * Period list, one suggested period is added. If the adapter has none to offer, the day stays
	 * enabled with no rows. The every-day toggle also shows the per-day section only while entry 0
	 * is disabled. Single-day toggles never change entry 0, and add buttons only append a period.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.every_day_btn:
			mTimerCfg[0].Enable = !mTimerCfg[0].Enable;
			if (mTimerCfg[0].Enable && mTimerCfg[0].Period.size() == 0) {
				addDurationItem(every_day_adapter, every_day_lv);
			}
			setDurationView(findViewById(R.id.every_day_lay),
					findViewById(R.id.every_day_btn), mTimerCfg[0]);
			if (mTimerCfg[0].Enable) {
				findViewById(R.id.custom_day_lay).setVisibility(View.GONE);
			} else {
				findViewById(R.id.custom_day_lay).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.every_day_add_btn:
			addDurationItem(every_day_adapter, every_day_lv);
			break;

		case R.id.sunday_btn:
			// Sunday is index 7, not index 0.
			mTimerCfg[7].Enable = !mTimerCfg[7].Enable;
			if (mTimerCfg[7].Enable && mTimerCfg[7].Period.size() == 0) {
				addDurationItem(sunday_adapter, sunday_lv);
			}
			setDurationView(findViewById(R.id.sunday_lay),
					findViewById(R.id.sunday_btn), mTimerCfg[7]);
			break;
		case R.id.sunday_add_btn:
			addDurationItem(sunday_adapter, sunday_lv);
			break;

		case R.id.monday_btn:
			mTimerCfg[1].Enable = !mTimerCfg[1].Enable;
			if (mTimerCfg[1].Enable && mTimerCfg[1].Period.size() == 0) {
				addDurationItem(monday_adapter, monday_lv);
			}
			setDurationView(findViewById(R.id.monday_lay),
					findViewById(R.id.monday_btn), mTimerCfg[1]);
			break;
		case R.id.monday_add_btn:
			addDurationItem(monday_adapter, monday_lv);
			break;

		case R.id.tuesday_btn:
			mTimerCfg[2].Enable = !mTimerCfg[2].Enable;
			if (mTimerCfg[2].Enable && mTimerCfg[2].Period.size() == 0) {
				addDurationItem(tuesday_adapter, tuesday_lv);
			}
			setDurationView(findViewById(R.id.tuesday_lay),
					findViewById(R.id.tuesday_btn), mTimerCfg[2]);
			break;
		case R.id.tuesday_add_btn:
			addDurationItem(tuesday_adapter, tuesday_lv);
			break;

		case R.id.wednesday_btn:
			mTimerCfg[3].Enable = !mTimerCfg[3].Enable;
			if (mTimerCfg[3].Enable && mTimerCfg[3].Period.size() == 0) {
				addDurationItem(wednesday_adapter, wednesday_lv);
			}
			setDurationView(findViewById(R.id.wednesday_lay),
					findViewById(R.id.wednesday_btn), mTimerCfg[3]);
			break;
		case R.id.wednesday_add_btn:
			addDurationItem(wednesday_adapter, wednesday_lv);
			break;

		case R.id.thursday_btn:
			mTimerCfg[4].Enable = !mTimerCfg[4].Enable;
			if (mTimerCfg[4].Enable && mTimerCfg[4].Period.size() == 0) {
				addDurationItem(thursday_adapter, thursday_lv);
			}
			setDurationView(findViewById(R.id.thursday_lay),
					findViewById(R.id.thursday_btn), mTimerCfg[4]);
			break;
		case R.id.thursday_add_btn:
			addDurationItem(thursday_adapter, thursday_lv);
			break;

		case R.id.friday_btn:
			mTimerCfg[5].Enable = !mTimerCfg[5].Enable;
			if (mTimerCfg[5].Enable && mTimerCfg[5].Period.size() == 0) {
				addDurationItem(friday_adapter, friday_lv);
			}
			setDurationView(findViewById(R.id.friday_lay),
					findViewById(R.id.friday_btn), mTimerCfg[5]);
			break;
		case R.id.friday_add_btn:
			addDurationItem(friday_adapter, friday_lv);
			break;

		case R.id.saturday_btn:
			mTimerCfg[6].Enable = !mTimerCfg[6].Enable;
			if (mTimerCfg[6].Enable && mTimerCfg[6].Period.size() == 0) {
				addDurationItem(saturday_adapter, saturday_lv);
			}
			setDurationView(findViewById(R.id.saturday_lay),
					findViewById(R.id.saturday_btn), mTimerCfg[6]);
			break;
		case R.id.saturday_add_btn:
			addDurationItem(saturday_adapter, saturday_lv);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the list view's height to the sum of its rows' heights plus the dividers between them,
	 * so every row shows at once. For example, three 60 px rows with a 2 px divider give 180 + 2 ×
	 * 2 = 184 px. The list's adapter must be a TimerDurationListAdapter, or the cast fails.
	 */
	public void setListViewHeight(ListView listView) {
		TimerDurationListAdapter listAdapter = (TimerDurationListAdapter) listView
				.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// Each row is built fresh without a recycled view. measure(0, 0) passes MeasureSpec
			// UNSPECIFIED in both directions, so each row reports its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * isCancel is not consulted. Result code 100 is set and the screen closes either way, and the
	 * edited copies stay in the public static mTimerCfg for the starting code to read.
	 */
	@Override
	public void willEnterEditMode(boolean isCancel) {
		setResult(100);
		finish();
	}
}
