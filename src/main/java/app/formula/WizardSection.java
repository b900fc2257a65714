/*
 * Builds a one-field-at-a-time form wizard. It has a toolbar with toggle, previous, next and add
 * buttons, and one holder area that shows the view for the current field. showItem records the
 * previous and current FieldState and rebuilds that area. createItemView picks a layout and a
 * typed view holder from the field's control type. updateLabel and bindItem then fill visibility,
 * value, hint, colours and label from the FieldState, the AttributeDefinition from itemRepository
 * and the raw value from valueResolver. User edits never write values here; they are reported
 * through WizardListener callbacks. slideDirection, set by the toolbar buttons, chooses the
 * animation for the next showItem and is then reset to 0.
 */
package app.formula;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.datefilter.TabularFormActivity;
import app.dataset.DataSetManager;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.Property;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.views.DomainValuePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Members not declared in this class, such as context, loadImage and getFormType, are inherited
 * and used throughout for inflation, theme lookups and image loading.
 */
public class WizardSection extends ImageLoader {

    /**
     * Inflated from section_fragment_wizard in the constructor; getRootView hands it to the
     * caller, which places it on screen.
     */
    public View rootView = null;
    /**
     * Shared scratch value for theme attribute lookups. Every resolveAttribute call overwrites it,
     * so its resourceId must be read right after the lookup that filled it.
     */
    public TypedValue themeValue = new TypedValue();
    /**
     * Holds at most one child. rebuildItemView removes all views before adding the new one, and
     * getCurrentView reads child 0.
     */
    public RelativeLayout itemHolder = null;
    public ImageButton toggleButton = null, previousButton = null, nextButton = null;
    public TextView pageNumberView = null;
    public ImageButton addButton = null;
    /**
     * pageNumber stays -1 until the first showItem; showItem then stores the position and total
     * count, which updateNavigation passes on to the toolbar.
     */
    public int pageNumber = -1, maxCount;
    public boolean addAllowed;
    /**
     * 0 means no pending animation, 1 previous (slide_right), 2 next (slide_left), 3 add
     * (slide_up_dialog). The toolbar sets it before calling the listener, showItem consumes it in
     * animateSlide, and showItem resets it to 0 at the end.
     */
    public int slideDirection = 0;
    /**
     * previousItem is whatever was current before the latest showItem. The input focus-loss
     * handler needs it because a text field can lose focus after the wizard has already switched
     * to the next item.
     */
    public FieldState currentItem = null, previousItem = null;
    public Property formDefinition = null;
    public WizardListener listener = null;
    public FormController itemRepository = null;
    public DataSetManager fieldFormatter = null;
    /**
     * getValue supplies the raw stored value, which decides clear buttons, picker visibility and
     * dialog start values; resolveIds converts file values before images are loaded.
     */
    public app.backup.FormController valueResolver = null;
    /**
     * Set while rebuildItemView swaps the item view, so any updateLabel call made in between
     * returns early; rebuildItemView then calls updateLabel once itself.
     */
    public boolean suppressUpdates;

    /**
     * Activity that owns the wizard: it tracks the focused field, supplies window metrics for
     * sizing, and runs work on the UI thread.
     */
    public TabularFormActivity host;

    /**
     * Base of every view holder. It keeps the inflated item view and its label. createItemView
     * stores the holder in the item view's tag under the R.string.VIEW_HOLDER key, and
     * updateLabel, bindItem and focusEditField read it from there.
     */
    public class ItemHolder {
        public View itemView = null;
        public TextView labelView = null;
        public ItemHolder(View itemView) {
            this.itemView = itemView;
            labelView = (TextView) itemView.findViewById(R.id.tv_label);
        }
    }

    /**
     * Tapping the action image first clears the host's focused field, then asks the listener to
     * open the current item.
     */
    public class ActionHolder extends ItemHolder {
        public ImageView imageView = null;

        public ActionHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.img_action);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
        }
    }

    /**
     * The value text is read-only here; a tap clears host focus and opens the current item through
     * the listener, and the listener produces the value.
     */
    public class BarcodeHolder extends ItemHolder {
        public TextView valueView = null;

        public BarcodeHolder(View itemView) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
        }
    }

    /**
     * Reports the new state as the string "true" or "false" from Boolean.toString; bindItem reads
     * it back with Boolean.parseBoolean, so any other stored text shows as unchecked.
     */
    public class CheckboxHolder extends ItemHolder {
        public CheckBox checkBox = null;

        public CheckboxHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_value);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    CheckBox checkBox = (CheckBox) v;
                    listener.onValueChanged(WizardSection.this.currentItem, Boolean.toString(checkBox.isChecked()));
                }
            });
        }
    }

    /**
     * The value text opens the item. The clear button reports a null value without clearing host
     * focus; bindItem decides whether that button is shown.
     */
    public class GpsHolder extends ItemHolder {
        public TextView valueView = null;
        public ImageButton clearButton = null;

        public GpsHolder(View itemView) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            clearButton = (ImageButton) itemView.findViewById(R.id.btn_clear);
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onValueChanged(WizardSection.this.currentItem, null);
                }
            });
        }
    }

    /**
     * Map values are chosen elsewhere: a tap clears host focus and opens the current item through
     * the listener.
     */
    public class MapHolder extends ItemHolder {
        public TextView valueView = null;

        public MapHolder(View itemView) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
        }
    }

    /**
     * Stores dates as text in the simple_datetime_format pattern. The same formatter parses the
     * current value to seed the picker and formats the picked date.
     */
    public class DateHolder extends ItemHolder {
        public TextView valueView = null;
        public DateFormat dateFormat;

        public DateHolder(View itemView) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            dateFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
            // Formatting and parsing both use UTC, so a stored string goes through parse and
            // format with the same zone whatever the device zone is.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WizardSection.this.host.clearFocusedField();

                    // The calendar starts at the current time. A stored value that parses moves it
                    // to that date; on ParseException the trace is printed and the picker opens on
                    // today.
                    Calendar cal = Calendar.getInstance();

                    String value = valueResolver.getValue(currentItem);
                    if (value != null) {
                        try {
                            cal.setTime(dateFormat.parse(value));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);

                    // The Calendar month is zero-based, which matches what DatePickerDialog
                    // expects.
                    DatePickerDialog datePicker = new DatePickerDialog(context, dateSetListener, year, month, day);
                    // The neutral button acts as Clear: it cancels the dialog and reports null,
                    // and onDateSet is not called for it.
                    datePicker.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.clear), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_NEUTRAL) {
                                dialog.cancel();
                                WizardSection.this.host.clearFocusedField();
                                listener.onValueChanged(currentItem, null);
                            }
                        }
                    });

                    datePicker.setCancelable(true);
                    datePicker.show();
                }
            });
        }

        /**
         * Lets the field initializer below reach the enclosing wizard for its host and current
         * item.
         */
        final WizardSection getWizard() {
            return WizardSection.this;
        }

        /**
         * Only year, month and day are set on a fresh calendar, so the hour and minute are kept
         * from the current clock time before formatting. The formatted string is reported for the
         * current item.
         */
        public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                getWizard().host.clearFocusedField();
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day);
                String value = dateFormat.format(cal.getTime());
                listener.onValueChanged(getWizard().currentItem, value);
            }
        };
    }

    /**
     * Opens a custom dialog with date and time labels, and each label opens its own picker.
     * Choices build up in one Calendar and in the year to minute fields. Done formats the Calendar
     * as the stored value, Clear reports null, and Cancel discards the choices.
     */
    public class DateTimeHolder extends ItemHolder {
        public TextView valueView = null;
        public DateFormat dateFormat, timeFormat, dateTimeFormat;

        public DateTimeHolder(View itemView) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            // These two formats follow the device's locale settings and are only for the labels
            // inside the dialog; dateTimeFormat below produces the stored value, in UTC.
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            dateTimeFormat = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();

                    // Final so the nested listeners can capture it. Each tap creates a new
                    // Calendar, so choices never carry over between dialog sessions.
                    final Calendar cal = Calendar.getInstance();
                    String value = valueResolver.getValue(currentItem);
                    if (value != null) {
                        try {
                            cal.setTime(dateTimeFormat.parse(value));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The parts are copied into fields so that the date and time sub-pickers can
                    // each rebuild the full Calendar using the other's latest choice.
                    year = cal.get(Calendar.YEAR);
                    month = cal.get(Calendar.MONTH);
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    hour = cal.get(Calendar.HOUR_OF_DAY);
                    minute = cal.get(Calendar.MINUTE);

                    final View view = View.inflate(context, R.layout.datetime_picker_dialog, null);

                    final TextView dateText = (TextView) view.findViewById(R.id.tv_date);
                    final TextView timeText = (TextView) view.findViewById(R.id.tv_time);

                    dateText.setText(dateFormat.format(cal.getTime()));
                    dateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                    // Updates the shared fields first, then sets all five parts.
                                    // For example, after a time pick of 14:30, a later date pick
                                    // keeps hour 14 and minute 30.
                                    DateTimeHolder.this.year = year;
                                    DateTimeHolder.this.month = month;
                                    DateTimeHolder.this.day = day;
                                    cal.set(year, month, day, hour, minute);
                                    dateText.setText(dateFormat.format(cal.getTime()));
                                }
                            }, year, month, day);
                            datePicker.setCancelable(true);
                            datePicker.show();
                        }
                    });

                    timeText.setText(timeFormat.format(cal.getTime()));
                    timeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TimePickerDialog timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                    // Mirrors the date listener: the chosen time is combined with
                                    // the date parts picked earlier in this session.
                                    DateTimeHolder.this.hour = hour;
                                    DateTimeHolder.this.minute = minute;
                                    cal.set(year, month, day, hour, minute);
                                    timeText.setText(timeFormat.format(cal.getTime()));
                                }
                            }, hour, minute, false);
                            timePicker.setCancelable(true);
                            timePicker.show();
                        }
                    });

                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setView(view);
                    dialog.setTitle(R.string.select_datetime);
                    // Cancel only closes the dialog; no value is reported.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.clear), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WizardSection.this.host.clearFocusedField();
                            listener.onValueChanged(currentItem, null);
                        }
                    });
                    // Done reports the Calendar as built by the sub-pickers, or unchanged from the
                    // stored or current time if neither was used.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WizardSection.this.host.clearFocusedField();
                            String value = dateTimeFormat.format(cal.getTime());
                            listener.onValueChanged(currentItem, value);
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.show();
                }
            });
        }

        /**
         * Working copy of the dialog's parts; it is overwritten from the Calendar on every tap of
         * the value view.
         */
        public int year, month, day, hour, minute;
    }

    /**
     * Shows either an inline list of domain values or the chosen value with a clear button;
     * bindItem picks which one. Tapping a list entry reports that entry's name as the value and
     * then asks the listener to move to the next item without validation.
     */
    public class DomainHolder extends ItemHolder {
        public TextView valueView = null;
        public ImageButton clearButton = null;
        public DomainValuePicker domainPicker = null;
        public RelativeLayout valueHolder = null;

        public DomainHolder(View itemView, final AttributeDefinition item) {
            super(itemView);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            clearButton = (ImageButton) itemView.findViewById(R.id.btn_clear);
            domainPicker = (DomainValuePicker) itemView.findViewById(R.id.domain_picker);
            valueHolder = (RelativeLayout) itemView.findViewById(R.id.value_holder);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onValueChanged(currentItem, null);
                }
            });

            // The picker receives its definition here, but its values arrive later, when bindItem
            // calls setDomainValues with the listener's getDomainValues result.
            domainPicker.setLayoutItem(item);
            domainPicker.setOnDomainValueClickListener(new DomainValuePicker.OnDomainValueClickListener() {
                @Override
                public void onDomainValueClick(Attribute domainValue, boolean isChecked) {
                    listener.onValueChanged(currentItem, domainValue.getName());
                    listener.onNavigateNext(false);
                }
            });
        }

        public void setDomainValues(ArrayList<Attribute> values) {
            domainPicker.setDomainValues(values);
        }
    }

    /**
     * Adds no behaviour. The type matters elsewhere: createItemView inflates wizard_item_domain
     * for it, and bindItem renders its value as two styled lines.
     */
    public class LookupHolder extends DomainHolder {

        public LookupHolder(View rootView, final AttributeDefinition item) {
            super(rootView, item);
        }
    }


    /**
     * Commits text when the field loses focus rather than on each keystroke, so clearing host
     * focus is what saves a pending edit.
     */
    public class InputHolder extends ItemHolder {
        public EditText editText = null;

        public InputHolder(View rootView) {
            super(rootView);
            editText = (EditText) rootView.findViewById(R.id.et_value);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    // On focus gain the field registers with the host and shows the keyboard. It
                    // then replaces the text bindItem showed (the default value) with the raw
                    // stored value, or an empty string when that is null.
                    if (hasFocus) {
                        host.setFocusedField(v);
                        Utils.showKeyboard(host);
                        String value = valueResolver.getValue(currentItem);
                        editText.setText(value != null ? value : "");
                        // Posted so it runs after the text change settles. It moves the caret to
                        // the end only when it sits at position 0, so a caret placed by the user
                        // elsewhere stays put.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (editText.getSelectionStart() == 0) {
                                    editText.setSelection(editText.getText().length());
                                }
                            }
                        });
                    } else {
                        Utils.hideKeyboard(host);
                        // Finds the definition through the EditText tag, which bindItem sets to
                        // the item name. For Decimal one trailing dot is dropped, so "12." becomes
                        // "12" and "12.." becomes "12.". An empty result is reported as null.
                        String value = editText.getText().toString().trim();
                        AttributeDefinition item = itemRepository.findControlByKey(editText.getTag().toString());
                        if (item.getType().equals("Decimal") && value.endsWith(".")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        if (value.equals(""))
                            value = null;
                        // When focus leaves after showItem has already moved on, the names differ
                        // and the value goes to previousItem, the field this EditText belonged to.
                        FieldState editField = currentItem.getName().equals(item.getName()) ? currentItem : previousItem;
                        listener.onValueChanged(editField, value);
                    }
                }
            });

        }
    }

    /**
     * Text input with an extra scan button that clears host focus and opens the item through the
     * listener; bindItem shows the button only when the definition allows scanning and the item is
     * editable.
     */
    public class ScanHolder extends InputHolder {
        public ImageButton scanButton = null;

        public ScanHolder(View rootView) {
            super(rootView);
            scanButton = (ImageButton) rootView.findViewById(R.id.btn_scan);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.clearFocusedField();
                    listener.onItemOpened(currentItem);
                }
            });
        }
    }

    public class NumberHolder extends ScanHolder {
        public NumberHolder(View rootView) {
            super(rootView);
            // Reads the definition through the item view's tag, so createItemView must set that
            // tag before constructing this holder. Input type and gravity come from fieldFormatter
            // for the control's type.
            AttributeDefinition item = itemRepository.findControlByKey(itemView.getTag().toString());
            editText.setInputType(fieldFormatter.getInputType(item.getType()));
            editText.setGravity(fieldFormatter.getAlignment(item));
        }
    }

    /**
     * Text input paired with a value view that opens the current item; unlike the other value
     * views it does not clear host focus first.
     */
    public class CommentHolder extends InputHolder {
        public TextView valueView = null;

        public CommentHolder(View rootView) {
            super(rootView);
            valueView = (TextView) rootView.findViewById(R.id.tv_value);
            valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemOpened(currentItem);
                }
            });
        }
    }

    /**
     * The photo and the file-name area both clear host focus and open the current item, which is
     * where attachments are added or viewed.
     */
    public class FileHolder extends ItemHolder {
        public ImageView photoView = null;
        public TextView countView = null;
        public RelativeLayout fileNamesHolder = null;

        public FileHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.img_photo);
            countView = (TextView) itemView.findViewById(R.id.tv_count);
            fileNamesHolder = (RelativeLayout) itemView.findViewById(R.id.rl_file_names);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
            fileNamesHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WizardSection.this.host.clearFocusedField();
                    listener.onItemOpened(WizardSection.this.currentItem);
                }
            });
        }
    }

    /**
     * Switches on the exact, case-sensitive type string; a null type makes the String switch throw
     * NullPointerException. Every branch tags the view with the item name before building the
     * holder, because NumberHolder reads that tag in its constructor. A type with no case gets a
     * hidden input view with no holder, so updateLabel and focusEditField return early for it.
     */
    public final View createItemView(AttributeDefinition item) {

        View view = null;
        final Object holder;

        LayoutInflater inflater = LayoutInflater.from(context);

        switch (item.getType()) {

            case "Date":
                view = inflater.inflate(R.layout.wizard_item_view, null);
                view.setTag(item.getName());
                holder = new DateHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((DateHolder) holder).valueView.setHint(R.string.tap_to_choose);
                break;

            case "DateTime":
                view = inflater.inflate(R.layout.wizard_item_view, null);
                view.setTag(item.getName());
                holder = new DateTimeHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((DateTimeHolder) holder).valueView.setHint(R.string.tap_to_choose);
                break;

            case "BarcodeScan":
                view = inflater.inflate(R.layout.wizard_item_view, null);
                view.setTag(item.getName());
                holder = new BarcodeHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((BarcodeHolder) holder).valueView.setHint(R.string.tap_to_scan_barcode);
                break;

            // Multi-line text uses top gravity and a maximum height of 18 percent of the display
            // height, for example 360 px on a display 2000 px tall.
            case "LargeText":

                view = inflater.inflate(R.layout.wizard_item_input, null);
                view.setTag(item.getName());
                holder = new ScanHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((ScanHolder) holder).editText.setInputType(fieldFormatter.getInputType(item.getType()));
                ((ScanHolder) holder).editText.setHint("Enter " + item.getDataType());
                ((ScanHolder) holder).editText.setGravity(Gravity.TOP);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                this.host.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = (int) (displaymetrics.heightPixels * 0.18f);
                ((ScanHolder) holder).editText.setMaxHeight(height);
                ((ScanHolder) holder).editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v == ((ScanHolder) holder).editText) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_SCROLL:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });
                break;

            case "Text":
                view = inflater.inflate(R.layout.wizard_item_input, null);
                view.setTag(item.getName());
                holder = new ScanHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((ScanHolder) holder).editText.setHint("Enter " + item.getDataType());
                ((ScanHolder) holder).editText.setEllipsize(TextUtils.TruncateAt.END);
                break;

            // The three numeric types share NumberHolder, which sets input type and alignment from
            // fieldFormatter.
            case "Decimal":
            case "Integer":
            case "Calculation":
                view = inflater.inflate(R.layout.wizard_item_input, null);
                view.setTag(item.getName());
                holder = new NumberHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((NumberHolder) holder).editText.setHint("Enter " + item.getDataType());
                ((NumberHolder) holder).editText.setEllipsize(TextUtils.TruncateAt.END);
                break;

            case "Boolean":
                view = inflater.inflate(R.layout.wizard_item_checkbox, null);
                view.setTag(item.getName());
                // The holder is stored directly, with no hint; bindItem sets the checked state.
                view.setTag(R.string.VIEW_HOLDER, new CheckboxHolder(view));
                break;

            case "GpsControl":
                view = inflater.inflate(R.layout.wizard_item_gps, null);
                view.setTag(item.getName());
                holder = new GpsHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((GpsHolder) holder).valueView.setHint(R.string.tap_to_choose);
                break;

            case "MapControl":
                view = inflater.inflate(R.layout.wizard_item_view, null);
                view.setTag(item.getName());
                holder = new MapHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((MapHolder) holder).valueView.setHint(R.string.tap_to_choose);
                break;

            // LookupList gets the domain layout and LookupHolder, MultiSelectList the generic view
            // layout and DomainHolder. Only exact case matches reach here, so the equalsIgnoreCase
            // checks separate just these two.
            case "LookupList":
            case "MultiSelectList":
                if (item.getType().equalsIgnoreCase("LookupList"))
                    view = inflater.inflate(R.layout.wizard_item_domain, null);
                else
                    view = inflater.inflate(R.layout.wizard_item_view, null);

                view.setTag(item.getName());
                if (item.getType().equalsIgnoreCase("LookupList"))
                    holder = new LookupHolder(view, item);
                else
                    holder = new DomainHolder(view, item);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((DomainHolder) holder).valueView.setHint(R.string.tap_to_choose);
                break;

            case "DomainComment":
                // Combines a tappable value with a free-text comment field; the comment field gets
                // the same 18 percent height cap and scroll handling as LargeText.
                view = inflater.inflate(R.layout.wizard_item_domain_comment, null);
                view.setTag(item.getName());
                holder = new CommentHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((CommentHolder) holder).valueView.setHint(R.string.tap_to_choose);
                ((CommentHolder) holder).editText.setHint("Enter " + item.getDataType());
                DisplayMetrics displaymetrics2 = new DisplayMetrics();
                this.host.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics2);
                int height2 = (int) (displaymetrics2.heightPixels * 0.18f);
                ((CommentHolder) holder).editText.setMaxHeight(height2);
                ((CommentHolder) holder).editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v == ((CommentHolder) holder).editText) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_SCROLL:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        return false;
                    }
                });
                break;

            case "Signature":
            case "Sketch":
            case "File":
                // Signature, Sketch and File share one image layout; bindItem tells them apart by
                // the definition's type.
                view = inflater.inflate(R.layout.wizard_item_image, null);
                view.setTag(item.getName());
                holder = new FileHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((FileHolder) holder).photoView.setTag(item.getName());
                break;

            case "Action":
                view = inflater.inflate(R.layout.wizard_item_action, null);
                view.setTag(item.getName());
                holder = new ActionHolder(view);
                view.setTag(R.string.VIEW_HOLDER, holder);
                ((ActionHolder) holder).imageView.setTag(item.getName());
                break;

            default:
                view = inflater.inflate(R.layout.wizard_item_input, null);
                view.setTag(item.getName());
                view.setVisibility(View.GONE);
                break;
        }

        // Every branch inflates a view, so the result is never null here; rebuildItemView still
        // checks for null before adding it.
        return view;
    }

    /**
     * Navigation, add and toggle callbacks default to doing nothing. Opening an item, changing a
     * value (null means cleared) and supplying domain values must be implemented.
     */
    public abstract static class WizardListener {
        public void onNavigateNext(boolean isValidate) {
        }

        public void onNavigatePrevious() {
        }

        public void onAddClicked() {
        }

        public abstract void onItemOpened(FieldState item);

        public void onToggleClicked() {
        }

        public abstract void onValueChanged(FieldState item, String value);

        public abstract ArrayList<Attribute> getDomainValues(FieldState item);
    }

    /**
     * Inflates the wizard layout and wires the toolbar, but shows no field; showItem must be
     * called before updateLabel, bindItem or focusEditField, since they all need currentItem and a
     * child view.
     */
    public WizardSection(Context context, TabularFormActivity host, Property formDefinition, ArrayList<FieldState> items, FormController itemRepository, DataSetManager fieldFormatter, app.backup.FormController valueResolver, WizardListener listener) {
        super(context);

        this.host = host;
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.section_fragment_wizard, null);
        itemHolder = (RelativeLayout) rootView.findViewById(R.id.itemHolder);

        this.itemRepository = itemRepository;
        this.fieldFormatter = fieldFormatter;
        this.valueResolver = valueResolver;
        this.formDefinition = formDefinition;
        this.listener = listener;

        initToolbar();
    }

    /**
     * Needs currentItem set. It replaces the single child with a fresh view for the current item's
     * definition, keeping updateLabel quiet during the swap, then refreshes it once.
     */
    public void rebuildItemView() {
        suppressUpdates = true;
        itemHolder.removeAllViews();
        AttributeDefinition item = itemRepository.findControlByKey(currentItem.getName());
        View itemView = createItemView(item);
        if (itemView != null)
            itemHolder.addView(itemView);
        suppressUpdates = false;
        updateLabel();
    }

    /**
     * Looks up the definition by the view's name tag and returns when the view has no holder. For
     * a required item the label "* Height" gets spans 0 to 2 (asterisk and space) in theme_color
     * at 1.2 size, and the rest in the secondary text colour.
     */
    public final void updateLabel() {
        if (suppressUpdates)
            return;

        View itemView = getCurrentView();
        AttributeDefinition item = itemRepository.findControlByKey(itemView.getTag().toString());
        ItemHolder holder = (ItemHolder) itemView.getTag(R.string.VIEW_HOLDER);
        if (holder == null)
            return;

        // Visibility
        if (currentItem.isEnabled())
            holder.itemView.setVisibility(View.VISIBLE);
        else
            holder.itemView.setVisibility(View.GONE);

        // Value
        bindItem(holder);

        // Label
        if (currentItem.isRequired()) {
            String stringRequired = "* " + item.getDataType();
            Spannable wordtoSpan = new SpannableString(stringRequired);
            wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.theme_color)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new RelativeSizeSpan(1.2f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            context.getTheme().resolveAttribute(R.attr.secondaryTextColor, themeValue, true);
            wordtoSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(themeValue.resourceId)), 2, wordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.labelView.setText(wordtoSpan);
        } else {
            String requiredIndicator = item.getDataType();
            holder.labelView.setText(requiredIndicator);
        }
    }

    /**
     * Dispatches on holder type. NumberHolder is handled by the ScanHolder branch and LookupHolder
     * by the DomainHolder branch, since they are subclasses. updateLabel sets visibility first,
     * and the file and action branches rely on that.
     */
    public final void bindItem(final ItemHolder holder) {
        FieldState item = currentItem;
        AttributeDefinition controlDefinition = itemRepository.findControlByKey(item.getName());

        // Bind value
        if (holder instanceof CommentHolder) {
            // The comment's choice view is usable only when the item is editable and visible. When
            // it is hidden, the hint names the group control's data type instead of the tap
            // prompt.
            boolean showComment = item.isEditable() && item.isVisible();
            ((CommentHolder) holder).valueView.setEnabled(showComment);
            ((CommentHolder) holder).valueView.setClickable(showComment);
            applyTextColor(((CommentHolder) holder).valueView, showComment);
            ((CommentHolder) holder).valueView.setTag(item.getName());
            if (item.isVisible())
                ((CommentHolder) holder).valueView.setHint(R.string.tap_to_choose);
            else {
                AttributeDefinition groupControl = itemRepository.findControlByKey(controlDefinition.getGroup());
                ((CommentHolder) holder).valueView.setHint(context.getString(R.string.choose) + " '" + groupControl.getDataType() + "' ");
            }
            ((CommentHolder) holder).editText.setEnabled(item.isEditable());
            applyTextColor(((CommentHolder) holder).editText, item.isEditable());
            ((CommentHolder) holder).editText.setText(item.getDefaultValue());
            ((CommentHolder) holder).editText.setTag(item.getName());

        } else if (holder instanceof ScanHolder) {
            ScanHolder scanHolder = (ScanHolder) holder;
            scanHolder.editText.setEnabled(item.isEditable());
            applyTextColor(scanHolder.editText, item.isEditable());
            scanHolder.editText.setText(item.getDefaultValue());
            scanHolder.editText.setTag(item.getName());
            scanHolder.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // The keyboard's Next action asks the listener to advance without validation;
            // returning false keeps the default editor handling too.
            scanHolder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        listener.onNavigateNext(false);
                    }
                    return false;
                }
            });
            if (controlDefinition.isShowScan() && item.isEditable())
                scanHolder.scanButton.setVisibility(View.VISIBLE);
            else
                scanHolder.scanButton.setVisibility(View.GONE);

        } else if (holder instanceof CheckboxHolder) {
            final CheckboxHolder cbHolder = (CheckboxHolder) holder;
            cbHolder.checkBox.setEnabled(item.isEditable());

            final boolean checked = Boolean.parseBoolean(item.getDefaultValue());
            // Called from the UI thread, runOnUiThread runs the update at once; from any other
            // thread the update is queued to the UI thread.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cbHolder.checkBox.setChecked(checked);
                }
            });

        } else if (holder instanceof GpsHolder) {
            ((GpsHolder) holder).valueView.setEnabled(item.isEditable());
            ((GpsHolder) holder).valueView.setClickable(item.isEditable());
            applyTextColor(((GpsHolder) holder).valueView, item.isEditable());
            ((GpsHolder) holder).valueView.setTag(item.getName());
            ((GpsHolder) holder).valueView.setText(item.getDefaultValue());
            // The clear button appears only when the item is editable and a raw value exists.
            if (item.isEditable() && valueResolver.getValue(item) != null)
                ((GpsHolder) holder).clearButton.setVisibility(View.VISIBLE);
            else
                ((GpsHolder) holder).clearButton.setVisibility(View.GONE);

            // A displayed value with a line break is split into two styles. For "AB\nC", spans 0
            // to 2 get the primary colour, and spans 2 to 5 (the break onward) get the secondary
            // colour at 0.9 size.
            if (valueResolver.getValue(item) != null) {
                String tmp = item.getDefaultValue();
                if (tmp.contains("\n")) {
                    SpannableString tmp2 = new SpannableString(tmp);
                    context.getTheme().resolveAttribute(R.attr.primaryTextColor, themeValue, true);
                    tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(themeValue.resourceId)), 0, tmp.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tmp2.setSpan(new RelativeSizeSpan(0.9f), tmp.indexOf("\n"), tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    context.getTheme().resolveAttribute(R.attr.secondaryTextColor, themeValue, true);
                    tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(themeValue.resourceId)), tmp.indexOf("\n"), tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((GpsHolder) holder).valueView.setText(tmp2);
                }
            }

        } else if (holder instanceof MapHolder) {
            ((MapHolder) holder).valueView.setEnabled(true);
            ((MapHolder) holder).valueView.setClickable(true);
            applyTextColor(((MapHolder) holder).valueView, true);
            ((MapHolder) holder).valueView.setTag(item.getName());
            ((MapHolder) holder).valueView.setText(item.getDefaultValue());
            if (valueResolver.getValue(item) != null) {
                String tmp = item.getDefaultValue();
                if (tmp.contains("\n")) {
                    SpannableString tmp2 = new SpannableString(tmp);
                    context.getTheme().resolveAttribute(R.attr.primaryTextColor, themeValue, true);
                    tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(themeValue.resourceId)), 0, tmp.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    context.getTheme().resolveAttribute(R.attr.secondaryTextColor, themeValue, true);
                    tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(themeValue.resourceId)), tmp.indexOf("\n"), tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tmp2.setSpan(new RelativeSizeSpan(0.9f), tmp.indexOf("\n"), tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((MapHolder) holder).valueView.setText(tmp2);
                }
            }

        } else if (holder instanceof DateHolder) {
            ((DateHolder) holder).valueView.setEnabled(item.isEditable());
            applyTextColor(((DateHolder) holder).valueView, item.isEditable());
            ((DateHolder) holder).valueView.setText(item.getDefaultValue());
            ((DateHolder) holder).valueView.setTag(item.getName());

        } else if (holder instanceof DateTimeHolder) {
            ((DateTimeHolder) holder).valueView.setEnabled(item.isEditable());
            applyTextColor(((DateTimeHolder) holder).valueView, item.isEditable());
            ((DateTimeHolder) holder).valueView.setText(item.getDefaultValue());
            ((DateTimeHolder) holder).valueView.setTag(item.getName());

        } else if (holder instanceof DomainHolder) {
            // The value view is usable only when the item is editable and visible; this flag also
            // controls the clear button and whether the inline picker is offered.
            boolean show = item.isEditable() && item.isVisible();
            ((DomainHolder) holder).valueView.setEnabled(show);
            ((DomainHolder) holder).valueView.setClickable(show);
            applyTextColor(((DomainHolder) holder).valueView, show);
            ((DomainHolder) holder).valueView.setText(item.getDefaultValue());
            ((DomainHolder) holder).valueView.setTag(item.getName());

            // Show the resolved value; lookup lists show the stored value below it
            if (controlDefinition.isAddIdToDisplayValue()) {
                String value = valueResolver.getValue(item);
                if (value != null) {
                    if (holder instanceof LookupHolder) {
                        String tmp = value + "\n" + item.getDefaultValue();
                        SpannableString tmp2 = new SpannableString(tmp);
                        // Uses a local TypedValue, so the shared themeValue is left untouched
                        // here.
                        TypedValue theme_value = new TypedValue();
                        context.getTheme().resolveAttribute(R.attr.primaryTextColor, theme_value, true);
                        tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(theme_value.resourceId)), 0, tmp.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tmp2.setSpan(new RelativeSizeSpan(1.1f), 0, tmp.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        context.getTheme().resolveAttribute(R.attr.secondaryTextColor, theme_value, true);
                        tmp2.setSpan(new ForegroundColorSpan(context.getResources().getColor(theme_value.resourceId)), tmp.indexOf("\n"), tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((DomainHolder) holder).valueView.setText(tmp2, TextView.BufferType.SPANNABLE);
                    } else
                        ((DomainHolder) holder).valueView.setText(value);
                }
            }

            // The clear button needs both a usable field and a stored raw value.
            if (show && valueResolver.getValue(item) != null)
                ((DomainHolder) holder).clearButton.setVisibility(View.VISIBLE);
            else
                ((DomainHolder) holder).clearButton.setVisibility(View.GONE);

            // If a group control is set, the hint names it
            if (controlDefinition.getGroup() != null && !controlDefinition.getGroup().equals("") && !controlDefinition.getGroup().equals("0")) {
                // A null group, an empty string or "0" all count as no group, and the hint is left
                // as set earlier.
                AttributeDefinition groupControl = itemRepository.findControlByKey(controlDefinition.getGroup());
                if (item.isVisible())
                    ((DomainHolder) holder).valueView.setHint(R.string.tap_to_choose);
                else
                    ((DomainHolder) holder).valueView.setHint(context.getString(R.string.choose) + " '" + groupControl.getDataType() + "' ");
            }

            // The inline list appears only when a choice can be made and nothing is stored yet;
            // domain values are fetched from the listener on every bind.
            if (show && valueResolver.getValue(item) == null) {
                ((DomainHolder) holder).valueHolder.setVisibility(View.GONE);
                ((DomainHolder) holder).domainPicker.setVisibility(View.VISIBLE);

                ((DomainHolder) holder).setDomainValues(listener.getDomainValues(item));
            } else {
                ((DomainHolder) holder).domainPicker.setVisibility(View.GONE);
                ((DomainHolder) holder).valueHolder.setVisibility(View.VISIBLE);


            }

        } else if (holder instanceof FileHolder) {
            // The photo is disabled for a read-only item when there is no resolved value, or when
            // the type is neither Sketch nor File. A read-only Sketch or File that has a value
            // stays tappable.
            String value = valueResolver.resolveIds(item.getDefaultValue());
            if (!item.isEditable() && (value == null || !controlDefinition.getType().equalsIgnoreCase("Sketch") && !controlDefinition.getType().equalsIgnoreCase("File")))
                ((FileHolder) holder).photoView.setEnabled(false);
            else
                ((FileHolder) holder).photoView.setEnabled(true);
            // Images load only for a visible view; updateLabel sets visibility just before calling
            // bindItem.
            if (holder.itemView.getVisibility() == View.VISIBLE) {
                int key = getFormType(controlDefinition);
                boolean isMultiAttachment = controlDefinition.getMultipleAttachments().equalsIgnoreCase("true");
                boolean result = loadImage(key, value, ((FileHolder) holder).photoView);
                // For multi-attachment Sketch or File, a successful load of "a,b,c" shows a badge
                // of 3. A single entry or a failed load hides the badge.
                if (((controlDefinition.getType().equalsIgnoreCase("Sketch")) || (controlDefinition.getType().equalsIgnoreCase("File"))) && isMultiAttachment) {
                    if (result && ((value.split(",")).length > 1)) {
                        String attCount = Integer.toString(value.split(",").length);
                        ((FileHolder) holder).countView.setText(attCount);
                        ((FileHolder) holder).countView.setVisibility(View.VISIBLE);
                    } else {
                        ((FileHolder) holder).countView.setText("?");
                        ((FileHolder) holder).countView.setVisibility(View.GONE);
                    }
                }

                // The name list is cleared before refilling, so binding again does not duplicate
                // rows; each entry shows only the text after its last slash, so "dir/x.jpg" shows
                // "x.jpg".
                if (controlDefinition.getType().equalsIgnoreCase("File")) {
                    LinearLayout linearLayout = (LinearLayout) ((FileHolder) holder).fileNamesHolder.findViewById(R.id.ll_file_names_holder);
                    linearLayout.removeAllViews();
                    if (result) {
                        String[] fileNames = {value};
                        if (value.contains(",")) {
                            fileNames = value.split(",");
                        }
                        for (String fileName : fileNames) {
                            String justFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            TextView childView = (TextView) View.inflate(context, R.layout.record_item_image_file_name, null);
                            childView.setText(justFileName);
                            linearLayout.addView(childView);
                        }
                        ((FileHolder) holder).fileNamesHolder.setVisibility(View.VISIBLE);
                    } else {
                        ((FileHolder) holder).fileNamesHolder.setVisibility(View.GONE);
                    }
                }

            }
        } else if (holder instanceof ActionHolder) {
            ((ActionHolder) holder).imageView.setEnabled(item.isEditable());
            // Action items load their image with a null value, so the image depends only on the
            // form type.
            if (holder.itemView.getVisibility() == View.VISIBLE)
                loadImage(getFormType(controlDefinition), null, ((ActionHolder) holder).imageView);
        } else if (holder instanceof BarcodeHolder) {
            ((BarcodeHolder) holder).valueView.setEnabled(item.isEditable());
            applyTextColor(((BarcodeHolder) holder).valueView, item.isEditable());
            ((BarcodeHolder) holder).valueView.setText(item.getDefaultValue());
            ((BarcodeHolder) holder).valueView.setTag(item.getName());
        }

    }

    /**
     * True only when the state is enabled, editable and visible and the control type is one that
     * takes input.
     */
    public static boolean isEditable(AttributeDefinition item, FieldState fieldState) {
        if (fieldState.isEnabled() && fieldState.isEditable() && fieldState.isVisible())
            return isInputType(item);
        return false;
    }

    /**
     * Accepts exactly the eighteen type strings that createItemView gives a holder; any other
     * type, and any difference in letter case, yields false.
     */
    public static boolean isInputType(AttributeDefinition item) {
        String type = item.getType();
        if (type.equals("Integer") || type.equals("Decimal") || type.equals("Calculation") || type.equals("Date") || type.equals("DateTime") || type.equals("Boolean") ||
                (type.equals("Text")) || (type.equals("LargeText")) || type.equals("DomainComment") ||
                type.equals("MapControl") || type.equals("GpsControl") || type.equals("LookupList") ||
                type.equals("MultiSelectList") || type.equals("Sketch") || type.equals("Signature") ||
                type.equals("File") || type.equals("Action") || type.equals("BarcodeScan"))
            return true;
        else
            return false;
    }

    /**
     * The group flag comes from a case-insensitive "true" on the form definition, and the add
     * limit from its parent id string.
     */
    public final void updateNavigation() {
        boolean isGroup = false;

        if (formDefinition.getGroup().equalsIgnoreCase("true"))
            isGroup = true;
        updateToolbarState(isGroup, addAllowed, pageNumber, maxCount, formDefinition.getParentId());
    }

    /**
     * A null limit becomes -1; a non-numeric one makes Integer.parseInt throw
     * NumberFormatException. For groups with isAddAllowed false, add is visible when the limit is
     * 0 or less, or when totalCount is below it: with a limit of 5, a count of 3 shows it and 5
     * hides it. In every other case add is invisible.
     */
    public final void updateToolbarState(boolean isGroup, boolean isAddAllowed, int currentPosition, int totalCount, String max) {
        int m = -1;

        updatePageText(isGroup, currentPosition, totalCount);

        if (max != null)
            m = Integer.parseInt(max);
        if (isGroup) {
            if (isAddAllowed)
                addButton.setVisibility(View.INVISIBLE);
            else if (m <= 0 || totalCount < m)
                addButton.setVisibility(View.VISIBLE);
            else
                addButton.setVisibility(View.INVISIBLE);
        } else
            addButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns null when nothing has been shown yet, and updateLabel and focusEditField would then
     * fail; showItem fills the holder before they run.
     */
    public final View getCurrentView() {
        return itemHolder.getChildAt(0);
    }

    /**
     * Any running animation is stopped first. A direction of 0 or any unlisted value leaves the
     * view unanimated.
     */
    public final void animateSlide() {
        itemHolder.clearAnimation();
        Animation anim = null;
        if (slideDirection == 2)
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_left);
        else if (slideDirection == 1)
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        else if (slideDirection == 3)
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_up_dialog);

        if (anim == null)
            return;

        itemHolder.startAnimation(anim);
    }

    /**
     * Order matters. The items are swapped before rebuilding because rebuildItemView reads
     * currentItem. Paging state is stored before updateNavigation reads it. slideDirection is
     * reset last so animateSlide still sees the direction set by the toolbar click.
     */
    public void showItem(FieldState item, int currentPosition, int totalCount, boolean isAddAllowed) {
        this.previousItem = this.currentItem;
        this.currentItem = item;
        rebuildItemView();
        animateSlide();

        this.pageNumber = currentPosition;
        this.maxCount = totalCount;
        this.addAllowed = isAddAllowed;

        updateNavigation();
        focusEditField();
        slideDirection = 0;
    }

    /**
     * Refreshes only for the very object being shown, and only while no toolbar navigation is
     * pending; between a toolbar click and the showItem that resets slideDirection, changes are
     * not redrawn.
     */
    public void onItemChanged(FieldState item) {
        if (slideDirection == 0 && item == currentItem) {
            updateLabel();
        }
    }

    public FieldState getItem() {
        return currentItem;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Only enabled text inputs (ScanHolder and NumberHolder) get focus. The request goes through
     * the UI thread, and gaining focus fires InputHolder's listener, which shows the keyboard and
     * loads the raw value.
     */
    public void focusEditField() {
        View itemView = getCurrentView();
        ItemHolder holder = (ItemHolder) itemView.getTag(R.string.VIEW_HOLDER);
        if (holder == null || holder.itemView.getVisibility() != View.VISIBLE)
            return;

        if (holder instanceof ScanHolder) {
            final ScanHolder scanHolder = (ScanHolder) holder;
            if (!scanHolder.editText.isEnabled())
                return;
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanHolder.editText.requestFocus();
                }
            });
        }
    }

    /**
     * Shows text like "3/10". For non-group forms it is INVISIBLE rather than GONE, so the toolbar
     * keeps its layout.
     */
    public final void updatePageText(boolean isGroup, int currentPosition, int totalCount) {
        pageNumberView.setText(currentPosition + "/" + totalCount);
        if (isGroup)
            pageNumberView.setVisibility(View.VISIBLE);
        else
            pageNumberView.setVisibility(View.INVISIBLE);
    }

    public final void applyTextColor(View view, boolean enabled) {
        applyColorAttr(view, enabled, R.attr.primaryTextColor);
    }

    /**
     * A disabled view uses disabledTextColor in place of the given attribute. For an EditText the
     * hint gets the secondary colour only if the view is enabled, so callers set the enabled state
     * first; otherwise the hint matches the text colour. EditText is checked first because it is
     * also a TextView.
     */
    public final void applyColorAttr(View view, boolean enabled, int attr) {
        int color = attr;
        if (!enabled)
            color = R.attr.disabledTextColor;

        context.getTheme().resolveAttribute(color, themeValue, true);
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(context.getResources().getColor(themeValue.resourceId));
            if (view.isEnabled()) {
                context.getTheme().resolveAttribute(R.attr.secondaryTextColor, themeValue, true);
                ((EditText) view).setHintTextColor(context.getResources().getColor(themeValue.resourceId));
            } else {
                ((EditText) view).setHintTextColor(context.getResources().getColor(themeValue.resourceId));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(context.getResources().getColor(themeValue.resourceId));
            ((TextView) view).setHintTextColor(context.getResources().getColor(themeValue.resourceId));
        }
    }

    /**
     * Runs from the constructor once rootView exists. Previous, next and add set slideDirection
     * before calling the listener, so the showItem that follows animates accordingly; toggle
     * leaves the direction unchanged.
     */
    public final void initToolbar() {
        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.wizard_toolbar);

        toggleButton = (ImageButton) toolbar.findViewById(R.id.btn_toggle);
        previousButton = (ImageButton) toolbar.findViewById(R.id.btn_previous);
        nextButton = (ImageButton) toolbar.findViewById(R.id.btn_next);
        pageNumberView = (TextView) toolbar.findViewById(R.id.tv_pageNumber);
        addButton = (ImageButton) toolbar.findViewById(R.id.btn_add);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToggleClicked();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDirection = 1;
                listener.onNavigatePrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDirection = 2;
                // The Next button asks for validated navigation, unlike the keyboard Next action
                // and domain picks, which pass false.
                listener.onNavigateNext(true);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDirection = 3;
                listener.onAddClicked();

            }
        });
    }
}
