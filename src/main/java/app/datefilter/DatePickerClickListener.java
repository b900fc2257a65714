package app.datefilter;

import android.app.DatePickerDialog;
import android.view.View;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Opens the TO picker for one filter row. Unlike the FROM picker, it sets no max date and has no
 * Clear button.
 */
public class DatePickerClickListener implements View.OnClickListener {

	final	FilterAdapter		adapter;
	final	Calendar	calendar;
	final	DateFormat	displayFormat;
	final	FilterRowHolder	filterRow;
	final	DateFormat	valueFormat;
	
	public DatePickerClickListener(FilterAdapter adapter, Calendar calendar, DateFormat displayFormat,
			FilterRowHolder filterRow, DateFormat valueFormat) {
		this.adapter = adapter;
		this.calendar = calendar;
		this.displayFormat = displayFormat;
		this.filterRow = filterRow;
		this.valueFormat = valueFormat;
	}
	
	@Override
	public void onClick(View v) {
		EndDateSetListener listener = new EndDateSetListener(this);
        try {
        	// Set date value for date picker widget
        	if (BaseRecordListActivity.getToValue(adapter.activity) != null && !BaseRecordListActivity.getToValue(adapter.activity).equals(""))
        		calendar.setTime(displayFormat.parse(BaseRecordListActivity.getToValue(adapter.activity)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        DatePickerDialog endDateDialog = new DatePickerDialog(adapter.activity.context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        endDateDialog.setCancelable(true);
        // Show date picker dialog for TO date filter
	    endDateDialog.show();
	}
	
}
