package app.datefilter;

import android.app.DatePickerDialog;
import android.view.View;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import com.welvavex.urbanforestry.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Opens a date picker for the from-date. The picker is seeded from the stored from-date and
 * bounded below by the stored to-date.
 */
public class BaseRecordListActivity$FilterAdapter$DatePickerClickListener implements View.OnClickListener {
	
	public final FilterAdapter adapter;
	public final Calendar calendar;
	public final DateFormat parseFormat;
	public final FilterRowHolder holder;
	public final DateFormat displayFormat;
	
	
	public BaseRecordListActivity$FilterAdapter$DatePickerClickListener(
			FilterAdapter adapter,
			Calendar calendar,
			DateFormat parseFormat,
			FilterRowHolder holder,
			DateFormat displayFormat) {
		this.adapter = adapter;
		this.calendar = calendar;
		this.parseFormat = parseFormat;
		this.holder = holder;
		this.displayFormat = displayFormat;
	}
	
	
	@Override
	public void onClick(View v) {
		BaseRecordListActivity$FilterAdapter$DatePickerClickListener$EndDateSetListener sdListener = new BaseRecordListActivity$FilterAdapter$DatePickerClickListener$EndDateSetListener(this);
		
		try {
			// A null or empty from-date leaves the passed calendar unchanged, so the dialog opens
			// on whatever date that calendar already holds.
			if (BaseRecordListActivity.getFromDateValue(adapter.activity) != null && !BaseRecordListActivity.getFromDateValue(adapter.activity).equals("")) {
				calendar.setTime(parseFormat.parse(BaseRecordListActivity.getFromDateValue(adapter.activity)));
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		DatePickerDialog pDialog = new DatePickerDialog(adapter.activity.context,
				sdListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		// The neutral button does not pick a date. It runs ClearDateClickListener against this
		// listener's adapter and holder.
		pDialog.setButton(
				DatePickerDialog.BUTTON_NEUTRAL, adapter.activity.getString(R.string.clear),
				new BaseRecordListActivity$FilterAdapter$DatePickerClickListener$ClearDateClickListener(this));
		
		
		try {
			if (BaseRecordListActivity.getToDateValue(adapter.activity) != null && !BaseRecordListActivity.getToDateValue(adapter.activity).equals("")) {
				
				// A to-date that parses becomes the earliest selectable day. If it fails to parse,
				// no minimum is set and the dialog still opens.
				pDialog.getDatePicker().setMinDate(
						parseFormat.parse(
								BaseRecordListActivity.getToDateValue(adapter.activity)).getTime());
			} else {
				// 0 ms is the epoch, which effectively removes the lower bound. The from-date text
				// is also blanked when there is no to-date.
				pDialog.getDatePicker().setMinDate(0);
				FilterRowHolder.getFromDateText(holder).setText("");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		pDialog.setCancelable(true);
		pDialog.show();
		
	}
	
}
