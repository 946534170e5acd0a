/*
 * Builds a popup with five wheels for year, month, day, hour and minute, seeded from a
 * yyyyMMddHHmmss string, and reports the chosen time as text. Each wheel uses a NumericAdapter, so
 * a value is its index plus the adapter's minimum. That means year index plus startYear, month and
 * day index plus one, and hour and minute as is. updateDays ties the day wheel to the year and
 * month wheels so its item count always matches the selected month.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.ui.view.wheelview.OnWheelChangedListener;
import com.syrarel.leitea.classtest.ui.view.wheelview.WheelAdapter;
import com.syrarel.leitea.classtest.ui.view.wheelview.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 测验开始/结束时间选择弹窗：年、月、日、时、分五个滚轮，
 * 点"确定"后以 "yyyy年MM月dd日 HH:mm" 回调 DateChangeListener(与设置页显示的格式相同)
 */
public class DatePickerPopWindow extends PopupWindow {

    // 年份滚轮从当前年起的年数
    private final static int YEAR_COUNT = 6;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private int startYear;
    private DateChangeListener dateChangeListener;

    public interface DateChangeListener {
        void onDateChanged(String dateString);
    }

    /**
     * @param date 初始时间，格式 yyyyMMddHHmmss
     */
    public DatePickerPopWindow(Context context, String date) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.test_date_picker_popwindow, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setAnimationStyle(R.style.PopupAnimation);

        Calendar calendar = Calendar.getInstance();
        try {
            // A string that cannot be parsed falls back to the current time.
            calendar.setTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(date));
        } catch (ParseException e) {
            calendar.setTime(new Date());
        }
        // The year wheel begins at the initial date's year, not today's. Its index 0 is that year
        // and is never set explicitly, so a start year Y offers Y to Y+5.
        startYear = calendar.get(Calendar.YEAR);

        yearWheel = (WheelView) view.findViewById(R.id.test_date_year);
        monthWheel = (WheelView) view.findViewById(R.id.test_date_month);
        dayWheel = (WheelView) view.findViewById(R.id.test_date_day);
        hourWheel = (WheelView) view.findViewById(R.id.test_date_hour);
        minuteWheel = (WheelView) view.findViewById(R.id.test_date_minute);

        yearWheel.setAdapter(new NumericAdapter(startYear, startYear + YEAR_COUNT - 1, "%d年"));
        monthWheel.setAdapter(new NumericAdapter(1, 12, "%02d月"));
        hourWheel.setAdapter(new NumericAdapter(0, 23, "%02d时"));
        minuteWheel.setAdapter(new NumericAdapter(0, 59, "%02d分"));
        // Calendar.MONTH is 0-based, which matches the month wheel's index for months 1 to 12.
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        // The day adapter must exist, sized for the chosen month, before its current item is set.
        // For example, a 31-day month gives 31 items, and day 15 becomes index 14.
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));

        // 年、月改变时更新当月天数
        OnWheelChangedListener daysUpdater = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays();
            }
        };
        // Listeners are added only after the initial positions are set, so the setup calls to
        // setCurrentItem do not fire them.
        yearWheel.addChangingListener(daysUpdater);
        monthWheel.addChangingListener(daysUpdater);

        view.findViewById(R.id.test_date_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.test_date_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateChangeListener != null) {
                    // Converts indices back to values. With start year Y, year index 1, month
                    // index 2, day index 14, hour 9 and minute 5 give year Y+1, month 03, day 15,
                    // 09:05.
                    dateChangeListener.onDateChanged(String.format(Locale.CHINA, "%d年%02d月%02d日 %02d:%02d",
                            startYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem() + 1,
                            dayWheel.getCurrentItem() + 1, hourWheel.getCurrentItem(), minuteWheel.getCurrentItem()));
                }
                dismiss();
            }
        });
    }

    public void setDateChangeListener(DateChangeListener dateChangeListener) {
        this.dateChangeListener = dateChangeListener;
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        // clear() removes the time-of-day fields and day 1 is set, so getActualMaximum depends
        // only on year and month; February of a leap year gives 29.
        calendar.clear();
        calendar.set(startYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A new adapter keeps the current day index unless it exceeds the new count. In that case
        // WheelView clamps it to the last day without notifying listeners, so day 31 becomes day
        // 30 when switching to a 30-day month.
        dayWheel.setAdapter(new NumericAdapter(1, days, "%02d日"));
    }

    /**
     * min..max 的整数滚轮项
     */
    private static class NumericAdapter implements WheelAdapter {
        private int min;
        private int max;
        private String format;

        NumericAdapter(int min, int max, String format) {
            this.min = min;
            this.max = max;
            this.format = format;
        }

        @Override
        public int getItemsCount() {
            // The range is inclusive, so 1..12 gives 12 items.
            return max - min + 1;
        }

        @Override
        public String getItem(int index) {
            return String.format(Locale.CHINA, format, min + index);
        }

        @Override
        public int getMaximumLength() {
            // The last item is taken as the widest. For the formats used here, every item has the
            // same length, from "01日" through "31日".
            return getItem(getItemsCount() - 1).length();
        }
    }
}
