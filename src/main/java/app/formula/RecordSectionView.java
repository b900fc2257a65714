/*
 * Builds the list editor for one form group. Its view tree is inflated once, and setValues hands
 * it the field states and the record counter. reloadFields rebuilds one row per field, with
 * children in the same order as items, and refreshFields or refreshField bind those rows to the
 * current values. The view never stores a value itself: typing, check boxes and date pickers
 * report through the listener, and the caller is expected to pass the new state back through
 * setValues or refreshField. Toolbar buttons only forward to the listener, and refreshFields
 * decides which of them show.
 */
package app.formula;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.datefilter.TabularFormActivity;
import app.dataset.DataSetManager;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.entity.AttributeDefinition;
import app.entity.Property;

import com.welvavex.urbanforestry.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shows all fields of the current record of one form group as a list, with a toolbar to switch
 * to the grid, add, delete and step through records. The counterpart of WizardSection, which
 * shows one field at a time; value changes and field taps go to the RecordActionListener.
 */
public class RecordSectionView extends ImageLoader {

    /**
     * onValueChanged and onFieldClicked must be implemented; the toolbar actions default to
     * no-ops. A null value clears the field.
     */
    public abstract static class RecordActionListener {
        /**
         * newValue is the trimmed typed text, "true" or "false" from a check box, or a date text
         * in storedFormat.
         */
        public abstract void onValueChanged(FieldState field, String newValue);

        /**
         * Used for the scan button, image rows and tap rows other than Date and DateTime.
         */
        public abstract void onFieldClicked(FieldState field);

        public void onToggleClicked() {
        }

        public void onAddClicked() {
        }

        public void onPreviousClicked() {
        }

        public void onNextClicked() {
        }

        public void onDeleteClicked() {
        }
    }

    /**
     * Tracks the text field that has focus: focus sets it, and every other tap clears it first.
     */
    public TabularFormActivity host;
    public Property group;
    /**
     * Item i is shown by child i of fieldHolder; refreshField depends on this order.
     */
    public ArrayList<FieldState> items = new ArrayList<FieldState>();
    /**
     * Each item's name must resolve to a control here, because the control's type and label are
     * used without a null check.
     */
    public FormController itemRepository;
    public DataSetManager fieldFormatter;
    /**
     * Supplies the stored value of a field (getValue) and resolves file and photo ids to what is
     * shown.
     */
    public app.backup.FormController valueResolver;
    public RecordActionListener listener;
    /**
     * currentRecord is 1-based, with 0 meaning no record; the toolbar shows and hides its buttons
     * from these two numbers.
     */
    public int currentRecord, recordCount;

    public View rootView;
    public LinearLayout fieldHolder;
    public TextView pageNumberView;
    public ImageButton addButton, deleteButton, previousButton, nextButton, toggleButton;
    /** Stored dates and times, as the form engine keeps them */
    public DateFormat storedFormat;

    public RecordSectionView(Context context, TabularFormActivity host, Property group, ArrayList<FieldState> items,
                             FormController itemRepository, DataSetManager fieldFormatter,
                             app.backup.FormController valueResolver, RecordActionListener listener) {
        super(context);
        this.host = host;
        this.group = group;
        this.itemRepository = itemRepository;
        this.fieldFormatter = fieldFormatter;
        this.valueResolver = valueResolver;
        this.listener = listener;
        // Parsing and formatting both use UTC, while the pickers show local time: with a stored
        // "14:30" on a UTC+2 device, the time dialog opens at 16:30, and picking 16:30 stores
        // 14:30 again.
        storedFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
        storedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Inflated with no parent, so the caller must attach getView() to its own layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.section_fragment_record, null);
        fieldHolder = (LinearLayout) rootView.findViewById(R.id.fieldHolder);
        pageNumberView = (TextView) rootView.findViewById(R.id.tv_pageNumber);
        toggleButton = (ImageButton) rootView.findViewById(R.id.btn_toggle);
        addButton = (ImageButton) rootView.findViewById(R.id.btn_add);
        deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
        previousButton = (ImageButton) rootView.findViewById(R.id.btn_previous);
        nextButton = (ImageButton) rootView.findViewById(R.id.btn_next);
        // The buttons only forward the tap; whether they can be seen is set in refreshFields.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSectionView.this.listener.onToggleClicked();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSectionView.this.listener.onAddClicked();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSectionView.this.listener.onDeleteClicked();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSectionView.this.listener.onPreviousClicked();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordSectionView.this.listener.onNextClicked();
            }
        });
        // Starts with no record: the counter reads "0/0", and delete, previous and next stay
        // hidden; add shows only for a repeating group.
        setValues(items, 0, 0);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Shows the fields of record currentRecord (1-based; 0 = none) of recordCount records.
     */
    public void setValues(ArrayList<FieldState> items, int currentRecord, int recordCount) {
        // A null list becomes empty, so the loops below need no null checks.
        this.items = items != null ? items : new ArrayList<FieldState>();
        this.currentRecord = currentRecord;
        this.recordCount = recordCount;
        reloadFields();
    }

    /** Builds the field rows again, for instance after the page was recreated. */
    public void reloadFields() {
        // Every row is built again, so listeners are tied to the new FieldState objects.
        fieldHolder.removeAllViews();
        for (FieldState item : items) {
            fieldHolder.addView(createItemView(item));
        }
        refreshFields();
    }

    /** Binds every field row and the toolbar to the current values. */
    public void refreshFields() {
        for (int i = 0; i < items.size(); i++) {
            refreshField(i);
        }
        // A group counts as repeating when its group value is "true" in any case. At 2 of 3,
        // delete, previous and next all show; at 1 of 1, only delete shows beside the counter and
        // add.
        boolean isGroup = group.getGroup() != null && group.getGroup().equalsIgnoreCase("true");
        pageNumberView.setText(currentRecord + "/" + recordCount);
        // INVISIBLE rather than GONE keeps the toolbar buttons in their places.
        int groupVisibility = isGroup ? View.VISIBLE : View.INVISIBLE;
        pageNumberView.setVisibility(groupVisibility);
        addButton.setVisibility(groupVisibility);
        deleteButton.setVisibility(isGroup && currentRecord > 0 ? View.VISIBLE : View.INVISIBLE);
        previousButton.setVisibility(isGroup && currentRecord > 1 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(isGroup && currentRecord < recordCount ? View.VISIBLE : View.INVISIBLE);
    }

    /** Binds the row of the field at index (the control's index in its group). */
    public void refreshField(int index) {
        // An index with no item or no row yet, for example before reloadFields has run, is ignored
        // without error.
        if (index < 0 || index >= items.size() || index >= fieldHolder.getChildCount()) {
            return;
        }
        FieldState item = items.get(index);
        View row = fieldHolder.getChildAt(index);
        AttributeDefinition control = itemRepository.findControlByKey(item.getName());
        // A disabled field is removed from the layout entirely and takes no space.
        row.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);

        TextView label = (TextView) row.findViewById(R.id.tv_label);
        if (item.isRequired()) {
            // The span colours only the first two characters, the "* " marker, in the theme
            // colour.
            Spannable text = new SpannableString("* " + control.getDataType());
            text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.theme_color)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setText(text);
        } else {
            label.setText(control.getDataType());
        }

        View editText = row.findViewById(R.id.et_value);
        View checkBox = row.findViewById(R.id.cb_value);
        View valueView = row.findViewById(R.id.tv_value);
        View photoView = row.findViewById(R.id.img_photo);
        // The row type is recognised by which value view it contains, matching the layouts chosen
        // in createItemView.
        if (editText != null) {
            EditText edit = (EditText) editText;
            // The display text is shown while the field has no focus; focus shows the stored value.
            if (!edit.hasFocus()) {
                // Skipping this while focused keeps a refresh from overwriting what the user is
                // typing.
                edit.setText(item.getDefaultValue());
            }
            edit.setEnabled(item.isEditable());
            ImageButton scanButton = (ImageButton) row.findViewById(R.id.btn_scan);
            // The scan button shows only when the control allows scanning and the field can be
            // edited.
            scanButton.setVisibility(control.isShowScan() && item.isEditable() ? View.VISIBLE : View.GONE);
        } else if (checkBox != null) {
            ((CheckBox) checkBox).setChecked(Boolean.parseBoolean(valueResolver.getValue(item)));
            // parseBoolean is true only for "true" in any case, so a null or other stored value
            // shows unchecked.
            checkBox.setEnabled(item.isEditable());
        } else if (photoView != null) {
            // A read-only photo that has a value stays enabled, so a tap can still open it.
            String value = valueResolver.resolveIds(item.getDefaultValue());
            photoView.setEnabled(item.isEditable() || value != null);
            loadImage(getFormType(control), value, (ImageView) photoView);
        } else if (valueView != null) {
            String text = item.getDefaultValue();
            // A File field shows its resolved id text rather than its raw value.
            if (control.getType().equals("File")) {
                text = valueResolver.resolveIds(item.getDefaultValue());
            }
            ((TextView) valueView).setText(text);
            ((TextView) valueView).setHint(item.isEditable() ? context.getString(R.string.tap_to_choose) : null);
            // A read-only File field stays enabled, so its tap still reaches onFieldClicked.
            valueView.setEnabled(item.isEditable() || control.getType().equals("File") || control.getType().equals("Sketch"));
        }
    }

    /**
     * A row for the field's type: text and number fields are typed in, a yes/no field is a check
     * box, photos, signatures and QR codes show a thumbnail, and the other fields open their editor
     * (or a date/time picker) when tapped.
     */
    public final View createItemView(final FieldState item) {
        // Looked up once and captured by the listeners below.
        final AttributeDefinition control = itemRepository.findControlByKey(item.getName());
        LayoutInflater inflater = LayoutInflater.from(context);
        String type = control.getType();
        View row;
        if (type.equals("Text") || type.equals("LargeText") || type.equals("Integer") || type.equals("Decimal")
                || type.equals("Calculation") || type.equals("DomainComment")) {
            row = inflater.inflate(R.layout.record_item_input_full_width, null);
            final EditText editText = (EditText) row.findViewById(R.id.et_value);
            // The keyboard type comes from fieldFormatter for the control's type.
            editText.setInputType(fieldFormatter.getInputType(type));
            editText.setHint("Enter " + control.getDataType());
            editText.setTag(item.getName());
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus swaps the display text for the stored value, and null shows as
                    // empty. Losing focus commits the entry, even when it is unchanged.
                    if (hasFocus) {
                        host.setFocusedField(v);
                        String value = valueResolver.getValue(item);
                        editText.setText(value != null ? value : "");
                    } else {
                        // For example, " 3.  " in a Decimal field is trimmed to "3." and reported
                        // as "3"; only blanks report null.
                        String value = editText.getText().toString().trim();
                        // A trailing decimal point is dropped, and an empty entry clears the field.
                        if (control.getType().equals("Decimal") && value.endsWith(".")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        listener.onValueChanged(item, value.equals("") ? null : value);
                    }
                }
            });
            row.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The focused text field is cleared before the callback, as it is before every
                    // tap action in this class.
                    host.clearFocusedField();
                    listener.onFieldClicked(item);
                }
            });
        } else if (type.equals("Boolean")) {
            row = inflater.inflate(R.layout.record_item_checkbox_full_width, null);
            row.findViewById(R.id.cb_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.clearFocusedField();
                    // The check box has already toggled when onClick runs, so this reports the new
                    // state.
                    listener.onValueChanged(item, Boolean.toString(((CheckBox) v).isChecked()));
                }
            });
        } else if (type.equals("Signature") || type.equals("Sketch") || type.equals("QRCode")) {
            row = inflater.inflate(R.layout.record_item_image_full_width, null);
            row.findViewById(R.id.img_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.clearFocusedField();
                    listener.onFieldClicked(item);
                }
            });
        } else {
            // Every type not listed above gets a tap row.
            row = inflater.inflate(R.layout.record_item_view_full_width, null);
            row.findViewById(R.id.tv_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.clearFocusedField();
                    // Date and DateTime are picked here, and only DateTime asks for a time
                    // afterwards; other types go to the listener.
                    if (control.getType().equals("Date") || control.getType().equals("DateTime")) {
                        pickDate(item, control.getType().equals("DateTime"));
                    } else {
                        listener.onFieldClicked(item);
                    }
                }
            });
        }
        // The row carries the field name as its tag, as the text box does.
        row.setTag(item.getName());
        return row;
    }

    /**
     * Asks for a date (and then a time), starting from the stored value or now, and stores it in
     * the form's date format. The neutral button clears the field.
     */
    public final void pickDate(final FieldState item, final boolean withTime) {
        // Starts from now in the device zone; an unparseable stored value is logged and leaves
        // now.
        final Calendar cal = Calendar.getInstance();
        String value = valueResolver.getValue(item);
        if (value != null) {
            try {
                cal.setTime(storedFormat.parse(value));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // DatePicker months are 0-based like Calendar.MONTH, so they pass through unchanged.
        DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date changes; a Date field keeps the time of day from the stored value,
                // or from now, in its stored text.
                cal.set(year, month, day);
                if (!withTime) {
                    listener.onValueChanged(item, storedFormat.format(cal.getTime()));
                    return;
                }
                // The time dialog opens at the time held in cal and follows the device's 24-hour
                // setting.
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Seconds and milliseconds keep whatever cal already held.
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        listener.onValueChanged(item, storedFormat.format(cal.getTime()));
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(context)).show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Clearing reports null; dismissing the dialog reports nothing, so the value stays.
        datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onValueChanged(item, null);
            }
        });
        datePicker.show();
    }
}
