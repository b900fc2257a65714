/*
 * Applies a day picked in the FROM picker to one filter row, mirroring the TO handler with the
 * bounds reversed. The picked day is set to its first millisecond and saved as the activity's FROM
 * value. An upper bound is then derived from TO, either a preset word resolved against today's
 * last millisecond or a stored date, and a FROM that is not before it is refused. An accepted day
 * is written to the adapter's selected values as "from,to" and shown in the FROM text, while an
 * empty TO gives "from," with no check.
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
 * Created for each FROM dialog and reads the opener's calendar, formats, adapter and row.
 */
public class StartDateSetListener implements DatePickerDialog.OnDateSetListener {

	private final DateFieldClickListener listener;
	
	public StartDateSetListener(DateFieldClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Nothing is changed unless the picker view is on screen.
		if (view.isShown()) {
			// FROM starts the picked day, e.g. day 5 of month index 2 gives 5 March 00:00:00, and
			// the next line sets the millisecond to zero.
			listener.calendar.set(year, month, day, 0, 0, 0);
			listener.calendar.set(Calendar.MILLISECOND, 0);
	    	// Get currently set start date.
	    	Date selectedDate = listener.calendar.getTime();
			// Set original FROM date value
			BaseRecordListActivity.setFromValue(listener.adapter.activity, listener.displayFormat.format(selectedDate));
			// The FROM value was saved before this check, so a refused day still replaces it while
			// the map and the FROM text stay as they were.
			try {
				// Get existing date selected as "TO" filter.
				boolean presetValue = true;
				// cal starts at today 23:59:59.999, and each preset branch moves it to give
				// toBound.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);
				String toBound;
				// Check if end date (TO date filter) is not set or is preset value
				if (BaseRecordListActivity.getToValue(listener.adapter.activity) != null && !BaseRecordListActivity.getToValue(listener.adapter.activity).equals("")) {
					// Words match ignoring case; each branch disables the TO text and shows the
					// word instead of a date.
					if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("Today")) {
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("Yesterday")) {
						// Adding to DAY_OF_WEEK shifts whole days: -1 is yesterday, +1 tomorrow,
						// ±7 the same weekday a week away.
						cal.add(Calendar.DAY_OF_WEEK, -1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("Tomorrow")) {
						cal.add(Calendar.DAY_OF_WEEK, 1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("FirstOfWeek")) {
						// Resolves to the Sunday, or Saturday for EndOfWeek, of the week cal is
						// in.
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("EndOfWeek")) {
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("LastWeek")) {
						cal.add(Calendar.DAY_OF_WEEK, -7);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("NextWeek")) {
						cal.add(Calendar.DAY_OF_WEEK, 7);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("FirstOfMonth")) {
						cal.set(Calendar.DAY_OF_MONTH, 1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("EndOfMonth")) {
						// The month's length, e.g. 28 or 29 for February, gives its last day.
						cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("LastMonth")) {
						// Month and year steps clamp the day of month where the target month is
						// shorter.
						cal.add(Calendar.MONTH, -1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("NextMonth")) {
						cal.add(Calendar.MONTH, 1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("FirstOfYear")) {
						cal.set(Calendar.DAY_OF_YEAR, 1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("EndOfYear")) {
						// 365 or 366 selects the year's last day.
						cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("LastYear")) {
						cal.add(Calendar.YEAR, -1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else if (BaseRecordListActivity.getToValue(listener.adapter.activity).equalsIgnoreCase("NextYear")) {
						cal.add(Calendar.YEAR, 1);
						toBound = listener.displayFormat.format(cal.getTime());
						FilterRowHolder.getToDateText(listener.filterRow).setEnabled(false);
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getToValue(listener.adapter.activity));
					} else {
						// Get existing date selected as "TO" filter.
						toBound = listener.displayFormat.format(listener.displayFormat.parse(BaseRecordListActivity.getToValue(listener.adapter.activity)));
			    		FilterRowHolder.getToDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(
			    				listener.displayFormat.parse(BaseRecordListActivity.getToValue(listener.adapter.activity))));
						presetValue = false;
					}
					// toBound is parsed back through displayFormat, so only the precision that
					// format keeps is compared. E.g. TO NextWeek with a format that keeps the time
					// puts the bound a week ahead at 23:59:59.999, so any earlier FROM passes. A
					// FROM equal to or after the bound is refused.
					if (selectedDate.getTime() >= listener.displayFormat.parse(toBound).getTime()) {
						// On refusal the FROM text and the map keep their earlier contents.
						Toast.makeText(listener.adapter.activity.context, listener.adapter.activity.getString(R.string.filter_invalid_range), Toast.LENGTH_LONG).show();
					} else {
						if (presetValue) {
					    	// The TO word stays as it is, e.g. a valueFormat date followed by
					    	// ",Today".
					    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(),
					    			listener.valueFormat.format(selectedDate) + ","
					    			+ BaseRecordListActivity.getToValue(listener.adapter.activity));
						} else {
							// Both ends go to valueFormat; TO comes from toBound, which already
							// holds the parsed TO date.
							String dateStr = "";
							if (!selectedDate.equals(""))
								dateStr = listener.valueFormat.format(selectedDate);
							String dateToStr = "";
							if (!toBound.equals(""))
								dateToStr = listener.valueFormat.format(listener.displayFormat.parse(toBound));
					    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(), dateStr + "," + dateToStr);
						}
				    	// The FROM text is updated only once the range is accepted.
				    	FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(
								selectedDate));
					}
				} else {
					// Since end date (TO date filter) is not selected, no validation is required.
					// Set selection value with value in saved format
			    	FilterAdapter.getSelectedValues(listener.adapter).put(FilterRowHolder.getDateLayout(listener.filterRow).getTag().toString(), listener.valueFormat.format(selectedDate) + ",");
			    	// Display FROM date filter with formatted value
			    	FilterRowHolder.getFromDateText(listener.filterRow).setText(BaseRecordListActivity.getDateFormat(listener.adapter.activity).format(
			    			selectedDate));
				}
			} catch (ParseException e) {
				// A parse failure ends the method here with FROM saved but the map and the FROM
				// text unchanged.
				e.printStackTrace();
			}
		}
	}
	
}
