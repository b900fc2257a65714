package app.datefilter;

import android.content.DialogInterface;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import java.text.ParseException;

/**
 * Handles the neutral "clear" button of the from-date picker. It stores the current to-date under
 * the spinner's tag as "<to>," and then empties the to-date.
 */
public class BaseRecordListActivity$FilterAdapter$DatePickerClickListener$ClearDateClickListener implements DialogInterface.OnClickListener {
	
	public final BaseRecordListActivity$FilterAdapter$DatePickerClickListener listener;
	
	public BaseRecordListActivity$FilterAdapter$DatePickerClickListener$ClearDateClickListener(
			BaseRecordListActivity$FilterAdapter$DatePickerClickListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// An empty to-date is stored as a lone "," so the entry still has its separator.
			if (BaseRecordListActivity.getToDateValue(listener.adapter.activity).equals("")) {
				FilterAdapter.getItems(listener.adapter).put(FilterRowHolder.getFilterSpinner(listener.holder).getTag().toString(),",");
			} else if (BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("Today") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("Yesterday") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("Tomorrow") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("FirstOfWeek") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("EndOfWeek") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("LastWeek") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("NextWeek") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("FirstOfMonth") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("EndOfMonth") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("LastMonth") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("NextMonth") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("FirstOfYear") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("EndOfYear") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("LastYear") || 
					BaseRecordListActivity.getToDateValue(listener.adapter.activity).equalsIgnoreCase("NextYear")) {
				// Relative keywords are matched ignoring case but stored exactly as typed, for
				// example "today" becomes "today,". They are never run through the date formats.
				FilterAdapter.getItems(listener.adapter).put(FilterRowHolder.getFilterSpinner(listener.holder).getTag().toString(),BaseRecordListActivity.getToDateValue(listener.adapter.activity)+",");
			} else {
				// Any other value must parse with parseFormat. It is re-rendered with
				// displayFormat before the trailing comma is added.
				FilterAdapter.getItems(listener.adapter).put(FilterRowHolder.getFilterSpinner(listener.holder).getTag().toString(),listener.displayFormat.format(listener.parseFormat.parse(BaseRecordListActivity.getToDateValue(listener.adapter.activity)))+",");
			}
			// This is reached only when the put succeeded. On a ParseException the to-date value
			// and its text field are left as they were.
			BaseRecordListActivity.setToDateValue(listener.adapter.activity, "");
			FilterRowHolder.getToDateText(listener.holder).setText("");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
}
