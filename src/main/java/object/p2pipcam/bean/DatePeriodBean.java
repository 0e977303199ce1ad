/*
 * Collects the recording time periods of one calendar day in three kinds: common, sound alarm and
 * move alarm. Each Add method takes start and end as HHmmss integers. It skips the pair when an
 * existing period of that kind already covers it entirely, and otherwise decodes both values into
 * hour, minute and second and appends them. The lists are neither sorted nor merged, so partly
 * overlapping periods are kept side by side.
 */
package object.p2pipcam.bean;

import java.util.ArrayList;

import object.p2pipcam.utils.LuLog;

public class DatePeriodBean {

	private static final String TAG = "DatePeriodBean";
	
	public class TimePoint {
		public int hour;
		public int minute;
		public int second;
	}
	
	public class TimePeriod {
		/**
		 * Both points start at zero, and the Add methods replace them with freshly decoded points.
		 */
		public TimePoint start = new TimePoint();
		public TimePoint end = new TimePoint();
	}
	public int year;
	public int month;
	public int day;
	
	public ArrayList<TimePeriod> mCommonTimePeriodList = new ArrayList<TimePeriod>(); 
	public ArrayList<TimePeriod> mSoundAlarmTimePeriodList = new ArrayList<TimePeriod>(); 
	public ArrayList<TimePeriod> mMoveAlarmTimePeriodList = new ArrayList<TimePeriod>(); 
	
	public DatePeriodBean(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		LuLog.e(TAG, "init date:" + GetDateNum());
	}
	
	/**
	 * Packs the date as year*10000 + month*100 + day, so the values compare in calendar order.
	 */
	public int GetDateNum() {
		return this.year * 10000 + this.month * 100 + this.day;
	}
	
	public void AddCommonRecordTimePeriod(int start, int end) {
		int _start, _end;
		for (TimePeriod period : mCommonTimePeriodList) {
			// Stored points are re-encoded to HHmmss so they compare directly with the arguments.
			_start = period.start.hour * 10000 + period.start.minute * 100 + period.start.second;
			_end = period.end.hour * 10000 + period.end.minute * 100 + period.end.second;
			
			if (_start <= start && _end >= end) {
				//already in list, do nothing
				return;
			}
		}
		
		TimePeriod sched = new TimePeriod();
		TimePoint s, e;
		s = new TimePoint();
		// Decoding example: 93005 gives hour 9, minute 3005/100 = 30 and second 5.
		s.hour = start / 10000;
		s.minute = (start % 10000) / 100;
		s.second = start % 100;
		sched.start = s;
		
		e = new TimePoint();
		e.hour = end / 10000;
		e.minute = (end % 10000) / 100;
		e.second = end % 100;
		sched.end = e;
		
		mCommonTimePeriodList.add(sched);
	}
	
	public void AddSoundAlarmRecordTimePeriod(int start, int end) {
		int _start, _end;
		for (TimePeriod period : mSoundAlarmTimePeriodList) {
			// Uses the same containment check and decoding as the common list, applied to
			// sound-alarm periods.
			_start = period.start.hour * 10000 + period.start.minute * 100 + period.start.second;
			_end = period.end.hour * 10000 + period.end.minute * 100 + period.end.second;
			
			if (_start <= start && _end >= end) {
				//already in list, do nothing
				return;
			}
		}
		
		TimePeriod sched = new TimePeriod();
		TimePoint s, e;
		s = new TimePoint();
		s.hour = start / 10000;
		s.minute = (start % 10000) / 100;
		s.second = start % 100;
		sched.start = s;
		
		e = new TimePoint();
		e.hour = end / 10000;
		e.minute = (end % 10000) / 100;
		e.second = end % 100;
		sched.end = e;
		
		mSoundAlarmTimePeriodList.add(sched);
	}
	
	public void AddMoveAlarmRecordTimePeriod(int start, int end) {
		int _start, _end;
		for (TimePeriod period : mMoveAlarmTimePeriodList) {
			// Uses the same containment check and decoding as the common list, applied to
			// move-alarm periods.
			_start = period.start.hour * 10000 + period.start.minute * 100 + period.start.second;
			_end = period.end.hour * 10000 + period.end.minute * 100 + period.end.second;
			
			if (_start <= start && _end >= end) {
				//already in list, do nothing
				return;
			}
		}
		
		TimePeriod sched = new TimePeriod();
		TimePoint s, e;
		s = new TimePoint();
		s.hour = start / 10000;
		s.minute = (start % 10000) / 100;
		s.second = start % 100;
		sched.start = s;
		
		e = new TimePoint();
		e.hour = end / 10000;
		e.minute = (end % 10000) / 100;
		e.second = end % 100;
		sched.end = e;
		
		mMoveAlarmTimePeriodList.add(sched);
	}
}
