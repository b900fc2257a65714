package app.datefilter;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import com.welvavex.urbanforestry.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Opens the TO picker for one filter row. FROM, when it is a date, is the earliest day it offers;
 * its Clear button drops TO and keeps FROM.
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
		endDateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, adapter.activity.getString(R.string.clear), new ClearDateClickListener(this));
		// Set min date: a FROM date bounds the TO picker below; without one there is no bound.
        try {
        	String from = BaseRecordListActivity.getFromValue(adapter.activity);
        	if (from != null && !from.equals("") && Character.isDigit(from.charAt(0)))
        		endDateDialog.getDatePicker().setMinDate(displayFormat.parse(from).getTime());
			else {
				endDateDialog.getDatePicker().setMinDate(0);
				if (from == null || from.equals(""))
					FilterRowHolder.getFromDateText(filterRow).setText("");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        endDateDialog.setCancelable(true);
        // Show date picker dialog for TO date filter
	    endDateDialog.show();
	}
	
}
