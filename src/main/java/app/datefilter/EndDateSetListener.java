/*
 * Applies a day picked in the TO picker to one filter row. It stretches the day to its last
 * millisecond, saves it as the activity's TO value, then derives a lower bound from FROM, either a
 * preset word resolved against today or a stored date, and refuses a TO that is not after that
 * bound. An accepted day is written to the adapter's selected values as "from,to" and shown in the
 * row's TO text. With no FROM stored, the day is written as ",to" without any check.
 */
package app.datefilter;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import com.welvavex.urbanforestry.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Created for each TO dialog; it borrows the opener's calendar, formats, adapter and row instead
 * of holding its own.
 */
public class EndDateSetListener implements DatePickerDialog.OnDateSetListener {

	private final DatePickerClickListener listener;
	
	public EndDateSetListener(DatePickerClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Nothing happens unless the picker view is on screen when the callback fires.
		if (view.isShown()) {
			// TO covers the whole picked day, e.g. day 5 of month index 2 becomes 5 March
			// 23:59:59, and the next line adds 999 ms.
			listener.calendar.set(year, month, day, 23, 59, 59);
			listener.calendar.set(Calendar.MILLISECOND, 999);
	    	// Get currently set end date.
			Date selectedDate = listener.calendar.getTime();
			// Saved before validation, so a refused TO still changes the activity's TO value while
			// the map and the TO text keep their earlier contents.
			BaseRecordListActivity.setToValue(listener.adapter.activity, listener.displayFormat.format(selectedDate));
			try {
				// Get existing date selected as "FROM" filter.
				boolean presetValue = true;
				// cal starts at today 00:00:00.000, and each preset branch moves it to give
				// fromBound.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				String fromBound;
				// Check if start date "FROM" filter is not set or is preset value
				if (BaseRecordListActivity.getFromValue(listener.adapter.activity) != null && !BaseRecordListActivity.getFromValue(listener.adapter.activity).equals("")) {
					// Preset words match ignoring case; each branch disables the FROM text and
					// shows the word itself rather than a date.
					if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("Today")) {
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("Yesterday")) {
						// add on DAY_OF_WEEK moves by whole days, so -1 is yesterday, +1 is
						// tomorrow and ±7 is the same weekday a week away.
						cal.add(Calendar.DAY_OF_WEEK, -1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("Tomorrow")) {
						cal.add(Calendar.DAY_OF_WEEK, 1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("FirstOfWeek")) {
						// set resolves to the Sunday, or Saturday for EndOfWeek, of the week cal
						// is currently in.
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("EndOfWeek")) {
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("LastWeek")) {
						cal.add(Calendar.DAY_OF_WEEK, -7);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("NextWeek")) {
						cal.add(Calendar.DAY_OF_WEEK, 7);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("FirstOfMonth")) {
						cal.set(Calendar.DAY_OF_MONTH, 1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("EndOfMonth")) {
						// getActualMaximum gives the month's length, e.g. 30 in April, so cal
						// lands on the last day at 00:00.
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("LastMonth")) {
						// Month steps clamp to the target month's length, e.g. from 31 March one
						// month back gives the last day of February.
						cal.add(Calendar.MONTH, -1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("NextMonth")) {
						cal.add(Calendar.MONTH, 1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("FirstOfYear")) {
						cal.set(Calendar.DAY_OF_YEAR, 1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("EndOfYear")) {
						// The year's length, 365 or 366, picks its last day.
						cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("LastYear")) {
						cal.add(Calendar.YEAR, -1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getFromValue(listener.adapter.activity).equalsIgnoreCase("NextYear")) {
						cal.add(Calendar.YEAR, 1);
						fromBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getFromDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getFromValue(listener.adapter.activity));
					} else {
						// Get existing date selected as "FROM" filter.
						fromBound = listener.displayFormat.format(listener.displayFormat.parse(BaseRecordListActivity.getFromValue(listener.adapter.activity)));
			    		FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(
			    				listener.displayFormat.parse(BaseRecordListActivity.getFromValue(listener.adapter.activity))));
						presetValue = false;
					}
					// fromBound is parsed back, so only what displayFormat keeps takes part. E.g.
					// FROM Today gives today 00:00: TO today ends at 23:59:59.999 and passes, TO
					// yesterday ends before it and is refused, and an equal instant is refused
					// too.
					if (selectedDate.getTime() <= listener.displayFormat.parse(fromBound).getTime()) {
						// On refusal the map and the TO text are left untouched.
						Toast.makeText(listener.adapter.activity.context, listener.adapter.activity.getString(R.string.filter_invalid_range), Toast.LENGTH_LONG).show();
					} else {
						if (presetValue) {
					    	// The preset word is kept and TO is converted to valueFormat, e.g.
					    	// "LastMonth," followed by the date; TO is read back from the value
					    	// just saved.
					    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(),
					    			BaseRecordListActivity.getFromValue(listener.adapter.activity)
					    			+ "," + listener.valueFormat.format(listener.displayFormat.parse(BaseRecordListActivity.getToValue(listener.adapter.activity))));
						} else {
							// Both ends are stored in valueFormat, FROM after parsing its display
							// string.
							String dateToStr = "";
							if (!selectedDate.equals(""))
								dateToStr = listener.valueFormat.format(selectedDate);
							String dateFromStr = "";
							if (!BaseRecordListActivity.getFromValue(listener.adapter.activity).equals(""))
								dateFromStr = listener.valueFormat.format(listener.displayFormat.parse(BaseRecordListActivity.getFromValue(listener.adapter.activity)));
					    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(), dateFromStr + "," + dateToStr);
						}
				    	// The TO text changes only once the range is accepted.
				    	FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(selectedDate));
					}
				} else {
					// Since start date (FROM date filter) is not selected, no validation is required.
					// Set selection value with value in saved format
			    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(), "," + listener.valueFormat.format(selectedDate));
			    	// Display TO date filter with formatted value
			    	FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(selectedDate));
				}
			} catch (ParseException e) {
				// A parse failure stops here: the saved TO value stays, but the map and TO text
				// are not updated.
				e.printStackTrace();
			}
		}
	}
	
}
