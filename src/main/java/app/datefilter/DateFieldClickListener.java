/*
 * Opens the FROM date picker for one filter row. The shared calendar is first moved to the stored
 * FROM date when there is one, so the dialog opens on it. The picker's upper limit is the stored
 * TO date, or now when TO is empty. The dialog's date and Clear callbacks receive this object and
 * read its adapter, calendar, formats and row.
 */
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
import java.util.Date;

public class DateFieldClickListener implements View.OnClickListener {

	/**
	 * Shared with StartDateSetListener and ClearDateClickListener, which read these fields
	 * directly.
	 */
	final	FilterAdapter		adapter;
	/**
	 * Keeps the last date set on it, so with no FROM stored the picker opens on whatever the
	 * calendar last held.
	 */
	final	Calendar	calendar;
	final	DateFormat	displayFormat;
	final	FilterRowHolder	filterRow;
	final	DateFormat	valueFormat;
	
	public DateFieldClickListener(FilterAdapter adapter, Calendar calendar, DateFormat displayFormat,
			FilterRowHolder filterRow, DateFormat valueFormat) {
		this.adapter = adapter;
		this.calendar = calendar;
		this.displayFormat = displayFormat;
		this.filterRow = filterRow;
		this.valueFormat = valueFormat;
	}
	
	@Override
	public void onClick(View v) {
		// The listener holds this object, so it writes the result into the same row and calendar.
		StartDateSetListener listener = new StartDateSetListener(this);
		try {
			// Set date value for date picker widget
			if (BaseRecordListActivity.getFromValue(adapter.activity) != null && !BaseRecordListActivity.getFromValue(adapter.activity).equals(""))
					calendar.setTime(displayFormat.parse(BaseRecordListActivity.getFromValue(adapter.activity)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Calendar.MONTH is zero-based, as the dialog expects.
        DatePickerDialog startDateDialog = new DatePickerDialog(adapter.activity.context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
		// The neutral button is wired to clear FROM and keep TO.
		startDateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, adapter.activity.getString(R.string.clear), new ClearDateClickListener(this));
		// Set max date
        try {
        	// If TO cannot be parsed with displayFormat, the exception is printed and no max date
        	// is set; the dialog is still shown.
        	if (BaseRecordListActivity.getToValue(adapter.activity) != null && !BaseRecordListActivity.getToValue(adapter.activity).equals(""))
        		startDateDialog.getDatePicker().setMaxDate(displayFormat.parse(BaseRecordListActivity.getToValue(adapter.activity)).getTime());
			else {
				// Date TO filter is unset, so use current date as max date in picker widget
				startDateDialog.getDatePicker().setMaxDate(new Date().getTime());
				// Clear the TO date display.
	    		FilterRowHolder.getToDateText(filterRow).setText("");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Cancelling leaves every stored value and text as it was.
        startDateDialog.setCancelable(true);
        // Show date picker dialog for FROM date filter
	    startDateDialog.show();
	}
	
}
