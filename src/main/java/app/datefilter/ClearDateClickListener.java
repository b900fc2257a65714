/*
 * Handles the Clear button of both date pickers for one filter row, dropping one end of the range
 * and rewriting the adapter's selected value for that row so it keeps only the other end. The
 * constructor that ran decides the mode: a DatePickerClickListener means the TO picker, a
 * DateFieldClickListener means the FROM picker. The map entry, keyed by the date layout's tag, is
 * written first, and only then are the activity's stored value and the row's date text blanked.
 */
package app.datefilter;

import android.content.DialogInterface;

import app.datefilter.BaseRecordListActivity.FilterAdapter;
import app.datefilter.BaseRecordListActivity.FilterRowHolder;

import java.text.ParseException;

/**
 * Handles the pickers' Clear button. On the FROM picker it drops FROM but keeps TO, so the stored
 * value becomes ",to"; on the TO picker it drops TO and keeps FROM ("from,").
 */
public class ClearDateClickListener implements DialogInterface.OnClickListener {

	/**
	 * Exactly one of these two is non-null; onClick takes the TO branch whenever toListener is
	 * set.
	 */
	private final DateFieldClickListener fromListener;
	private final DatePickerClickListener toListener;
	
	/**
	 * Built by the FROM picker, so Clear drops FROM.
	 */
	public ClearDateClickListener(DateFieldClickListener fromListener) {
		this.fromListener = fromListener;
		this.toListener = null;
	}
	
	/**
	 * Built by the TO picker, so Clear drops TO.
	 */
	public ClearDateClickListener(DatePickerClickListener toListener) {
		this.fromListener = null;
		this.toListener = toListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			if (toListener != null) {
				// FROM holds either a date string in displayFormat or a preset word.
				String from = BaseRecordListActivity.getFromValue(toListener.adapter.activity);
				// A preset FROM word is kept as it is; a date is stored in valueFormat.
				if (from.equals("") || !Character.isDigit(from.charAt(0))) {
					// An empty or non-digit FROM goes in unchanged, e.g. "Today" becomes "Today,"
					// and an empty FROM becomes ",".
					FilterAdapter.getSelectedValues(toListener.adapter).put(FilterRowHolder.getDateLayout(toListener.filterRow).getTag().toString(), from + ",");
				} else {
					// A FROM date is parsed with displayFormat and rewritten in valueFormat before
					// the trailing comma.
					FilterAdapter.getSelectedValues(toListener.adapter).put(FilterRowHolder.getDateLayout(toListener.filterRow).getTag().toString(),
							toListener.valueFormat.format(toListener.displayFormat.parse(from)) + ",");
				}
				// The TO value and its text are blanked only after the map holds the new entry;
				// the return keeps the FROM branch from running.
				BaseRecordListActivity.setToValue(toListener.adapter.activity, "");
				FilterRowHolder.getToDateText(toListener.filterRow).setText("");
				return;
			}
			// Keep the TO value, stored as is when it is one of the preset values.
			if (!BaseRecordListActivity.getToValue(fromListener.adapter.activity).equals("")) {
				// Only these fourteen words are copied as they are; any other non-empty TO is
				// treated as a displayFormat date and converted.
				if (BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("Yesterday")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("Today")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("FirstOfWeek")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("EndOfWeek")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("LastWeek")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("NextWeek")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("FirstOfMonth")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("EndOfMonth")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("LastMonth")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("NextMonth")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("FirstOfYear")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("EndOfYear")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("LastYear")
						|| BaseRecordListActivity.getToValue(fromListener.adapter.activity).equalsIgnoreCase("NextYear")) {
			    	// The value becomes a leading comma plus the word, e.g. ",EndOfMonth".
			    	FilterAdapter.getSelectedValues(fromListener.adapter).put(FilterRowHolder.getDateLayout(fromListener.filterRow).getTag().toString(),
			    			"," + BaseRecordListActivity.getToValue(fromListener.adapter.activity));
				} else {
			    	FilterAdapter.getSelectedValues(fromListener.adapter).put(FilterRowHolder.getDateLayout(fromListener.filterRow).getTag().toString(),
			    			"," + fromListener.valueFormat.format(fromListener.displayFormat.parse(BaseRecordListActivity.getToValue(fromListener.adapter.activity))));
				}
			} else {
				// Clear the filter value.
		    	FilterAdapter.getSelectedValues(fromListener.adapter).put(FilterRowHolder.getDateLayout(fromListener.filterRow).getTag().toString(), ",");
			}
			// Reached only after the map entry was written without a parse failure.
			BaseRecordListActivity.setFromValue(fromListener.adapter.activity, "");
			// Clear the FROM date display.
			FilterRowHolder.getFromDateText(fromListener.filterRow).setText("");
		} catch (ParseException e) {
			// A parse failure skips the blanking steps, so the row keeps its old FROM or TO value,
			// its text and its map entry.
			e.printStackTrace();
		}
	}
	
}
