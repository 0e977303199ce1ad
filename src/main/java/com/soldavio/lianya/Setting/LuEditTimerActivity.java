/*
 * Edits one time slot, identified by day and timeIndex, using two 24-hour pickers with seconds
 * that are seeded from "HH:mm:ss" strings in the launching intent. saveBtnAction returns result
 * 110 with the reformatted start and end times. willEnterEditMode returns 119 with only day and
 * timeIndex. Both close the screen.
 */
package com.soldavio.lianya.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TimePicker;

public class LuEditTimerActivity extends LuBasicActivity implements TimePicker.OnTimeChangedListener {
    TimePicker timePicker_start;
    TimePicker timePicker_end;
    int day;
    int timeIndex;
    String startTime;
    String endTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_timer);
        applayCustomActionBar(getString(R.string.lianya_setting_time_set));
        ((LuActionBar) mActionBar).setNormalRightBtnText(getString(R.string.global_delete));
        LuUtil.translucentStatusBar(this, true);
        getDataFromOther();
        initView();
    }

    /**
     * If day or timeIndex is missing, it defaults to 0; startTime and endTime have no default and
     * must be present for initView.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        day = intent.getIntExtra("day", 0);
        timeIndex = intent.getIntExtra("timeIndex", 0);
    }

    private void initView() {
        timePicker_start = (TimePicker) findViewById(R.id.timePicker_start);
        // Fixed character positions: "08:30:15" gives hour 8 from 0-2, minute 30 from 3-5 and
        // second 15 from 6-8, so a shorter string throws.
        timePicker_start.setCurrentHour(Integer.parseInt(startTime.substring(0, 2)));
        timePicker_start.setCurrentMinute(Integer.parseInt(startTime.substring(3, 5)));
        timePicker_start.setCurrentSecond(Integer.parseInt(startTime.substring(6, 8)));
        timePicker_start.setIs24HourView(true);
        timePicker_start.setOnTimeChangedListener(this);

        timePicker_end = (TimePicker) findViewById(R.id.timePicker_end);
        timePicker_end.setCurrentHour(Integer.parseInt(endTime.substring(0, 2)));
        timePicker_end.setCurrentMinute(Integer.parseInt(endTime.substring(3, 5)));
        timePicker_end.setCurrentSecond(Integer.parseInt(endTime.substring(6, 8)));
        timePicker_end.setIs24HourView(true);
        timePicker_end.setOnTimeChangedListener(this);
    }

    public void saveBtnAction(View view) {
        // %02d zero-pads, so the result uses the same layout initView parses; for example, 7, 5, 0
        // gives "07:05:00".
        startTime = String.format("%02d:%02d:%02d", timePicker_start.getCurrentHour(), timePicker_start.getCurrentMinute(), timePicker_start.getCurrentSeconds());
        endTime = String.format("%02d:%02d:%02d", timePicker_end.getCurrentHour(), timePicker_end.getCurrentMinute(), timePicker_end.getCurrentSeconds());
        Intent data = new Intent();
        data.putExtra("startTime", startTime);
        data.putExtra("endTime", endTime);
        data.putExtra("day", day);
        data.putExtra("timeIndex", timeIndex);
        // Code 110 lets the caller tell a save from the 119 result.
        setResult(110, data);
        finish();
    }
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int second) {
    }

    @Override
    public void willEnterEditMode(boolean isEdit) {
        Intent data = new Intent();
        data.putExtra("day", day);
        data.putExtra("timeIndex", timeIndex);
        // No times are returned; the caller identifies the slot by day and timeIndex alone.
        setResult(119, data);
        finish();
    }
}
