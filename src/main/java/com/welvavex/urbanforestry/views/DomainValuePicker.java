/*
 * Shows a list of attribute values in a RecyclerView, filters it through a search box, and lets
 * the user toggle several values on and off. Callers supply the values with setDomainValues, the
 * selected names with setSelectedValues and the display options with setLayoutItem. Each edit of
 * the search text runs filterValues, which rebuilds the shared filteredValues list that the inner
 * adapter reads on every bind. Selection is kept as a list of value names; the row click handler
 * toggles a name and reports the change to an optional listener. Both the adapter and the view
 * holder work directly on the outer view's fields.
 */
package com.welvavex.urbanforestry.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.Picklist;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.util.ArrayList;

/**
 * A searchable list of domain values in which several values can be selected.
 */

public class DomainValuePicker extends LinearLayout
{
    /**
     * Kept for the adapter's database lookup and for resolving theme attributes and colours while
     * rows are bound.
     */
    Context context;
    private RelativeLayout searchFrame = null;
    private EditText searchEditText = null;
    private ImageButton clearButton = null;
    private RecyclerView recyclerView = null;
    private DomainValueAdapter adapter = null;
    private TextWatcher textWatcher = null;
    /**
     * Every value passed to setDomainValues; the search always filters from this full list.
     */
    private ArrayList<Attribute> allValues = new ArrayList<Attribute>();
    /**
     * The subset currently shown; getItemCount and onBindViewHolder index into this list, so it
     * must change only together with notifyDataSetChanged.
     */
    private ArrayList<Attribute> filteredValues = new ArrayList<Attribute>();
    /**
     * Names of the selected values, not the attributes themselves, so two values with the same
     * name share one selected state.
     */
    private ArrayList<String> selectedValues = new ArrayList<String>();
    private OnDomainValueClickListener listener;


    /**
     * Two-argument constructor used when the view is inflated from a layout; all child views are
     * set up here, before any setter can run.
     */
    public DomainValuePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Creates the search watcher once and returns the same instance on later calls.
     */
    private TextWatcher getTextWatcher()
    {
        if (textWatcher != null)
        {
            return textWatcher;
        }

        textWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable text)
            {
                // Runs after every change, including programmatic setText(null) calls, which pass
                // an empty string and so restore the full list.
                String value = text.toString();
                filterValues(value);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };

        return  textWatcher;
    }

    public void setOnDomainValueClickListener(OnDomainValueClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Copies the given list so that later changes by the caller do not alter the selection; null
     * clears it. Rows already bound are not repainted until they are bound again.
     */
    public void setSelectedValues(ArrayList<String> values)
    {
        if (values == null)
            selectedValues.clear();
        else
            selectedValues = new ArrayList<String>(values);
    }

    /**
     * Copies the values and shows the search box only above 50 entries, so 51 values show it and
     * 50 hide it. It then clears the search text, which through the watcher fills filteredValues
     * with every value and refreshes the list.
     */
    public void setDomainValues(ArrayList<Attribute> values)
    {
        allValues = new ArrayList<Attribute>(values);

        if (allValues.size() > 50)
        {
            searchFrame.setVisibility(View.VISIBLE);
        }
        else
        {
            searchFrame.setVisibility(View.GONE);
        }

        clearSearch();
    }

    /**
     * The definition must not be null, because its data type is read for the hint. Resetting the
     * text runs filterValues while the old adapter is still attached, so the full list is restored
     * first. The new adapter then reads the same filteredValues with this definition's description
     * and image settings.
     */
    public void setLayoutItem(AttributeDefinition attributeDefinition)
    {
        // Set the placeholder text.
        searchEditText.setHint("Search " + attributeDefinition.getDataType());
        searchEditText.setText(null);

        adapter = new DomainValueAdapter(attributeDefinition);
        recyclerView.setAdapter(adapter);
    }

    private void clearSearch()
    {
        searchEditText.setText(null);
    }

    /**
     * Empty text shows every value. Otherwise a value matches when its title contains the text,
     * ignoring case, or, when descriptions are on, when its name does. For example, 'OAK' matches
     * the title 'Red Oak', and with descriptions on it also matches a value named 'OAK1' whatever
     * its title.
     */
    private void filterValues(String value)
    {
        filteredValues.clear();

        if (value.equals(""))
        {
            // Replaces the list object instead of filling it; the adapter reaches the list through
            // the outer field on each call, so it sees the new one.
            filteredValues = new ArrayList<Attribute>(allValues);
        }
        else
        {
            String valueToSearch = value.toLowerCase();
            for (int i = 0; i < allValues.size(); i++)
            {
                if (allValues.get(i).getTitle().toLowerCase().contains(valueToSearch))
                {
                    filteredValues.add(allValues.get(i));
                }
                else if (adapter.isShowDescription() &&
                    allValues.get(i).getName().toLowerCase().contains(valueToSearch))
                {
                    filteredValues.add(allValues.get(i));
                }
            }
        }

        // Redraws all rows, since any subset of positions may have changed.
        adapter.notifyDataSetChanged();
    }

    private void initViews(Context context)
    {
        this.context = context;

        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this LinearLayout, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.domain_value_pick_list, this, true);

        searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
        searchEditText = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageButton) findViewById(R.id.btn_clear_search);
        // Installs a default adapter with no description or images, so filtering and binding work
        // before setLayoutItem is called.
        initRecyclerView(context);

        // Clears the text in the search edittext.
        clearButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Going through setText lets the text watcher reset the filter, the same path a
                // typed edit takes.
                searchEditText.setText(null);
            }
        });

        // Gets called each time they modify text in the search edittext.
        searchEditText.addTextChangedListener(getTextWatcher());
    }

    private void initRecyclerView(Context context)
    {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new DomainValueAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    public class DomainValueAdapter extends RecyclerView.Adapter<DomainValueViewHolder>
    {
        /**
         * Set from the definition's add-id flag; when true, each row shows the name above the
         * title and search also matches names.
         */
        private boolean showDescription = false;
        /**
         * True only when the definition names an icon domain whose prefix reads 'true', ignoring
         * case; rows then load their images from file paths.
         */
        private boolean showImages = false;

        public DomainValueAdapter(AttributeDefinition attributeDefinition)
        {
            // A null definition, as passed by initRecyclerView, leaves both options off.
            if (attributeDefinition != null)
            {
                showDescription = attributeDefinition.isAddIdToDisplayValue();
                // An empty icon name or '0' means no icon domain, so no database lookup is made.
                if (attributeDefinition.getIconName() != null &&
                    !attributeDefinition.getIconName().equals("") &&
                    !attributeDefinition.getIconName().equals("0"))
                {
                    Picklist domain = DatabaseManager.getInstance(context).getDomain(attributeDefinition.getIconName());
                    if (domain != null && domain.getPrefix() != null)
                    {
                        showImages = domain.getPrefix().equalsIgnoreCase("true");
                    }
                }
            }
        }

        @Override
        public DomainValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.domain_value_list_item, parent, false);

            return new DomainValueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DomainValueViewHolder viewHolder, int position)
        {
            // Reads the outer filteredValues at call time, so it must stay in step with
            // getItemCount.
            Attribute domainValue = filteredValues.get(position);
            String title = domainValue.getTitle();

            if (showDescription)
            {
                // Builds two lines, name then title. The name gets the theme's primary text
                // colour; the title, from the newline to the end, gets the secondary colour at 90%
                // size. For example, name 'A1' and title 'Red Oak' give a text of length 10 with
                // the newline at index 2, so the spans cover 0 to 2 and 2 to 10.
                String info = domainValue.getName() + "\n" + title;
                SpannableString ss = new SpannableString(info);

                // One TypedValue is reused; each resolveAttribute call overwrites it before its
                // resourceId is read.
                TypedValue typedValue = new TypedValue();

                DomainValuePicker.this.context.getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
                ss.setSpan(new ForegroundColorSpan(DomainValuePicker.this.context.getResources().getColor(typedValue.resourceId)), 0, info.indexOf("\n"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                DomainValuePicker.this.context.getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
                ss.setSpan(new ForegroundColorSpan(DomainValuePicker.this.context.getResources().getColor(typedValue.resourceId)), info.indexOf("\n"), info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.setSpan(new RelativeSizeSpan(0.9f), info.indexOf("\n"), info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.nameView.setText(ss, TextView.BufferType.SPANNABLE);
            }
            else
            {
                viewHolder.nameView.setText(title);
            }

            // The value's code is used as the path of an image file, and the icon shows only when
            // that file exists.
            if (showImages && domainValue.getCode() != null)
            {
                File imgFile = new  File(domainValue.getCode());
                if (imgFile.exists())
                {
                    Uri imageUri = Uri.fromFile(imgFile);
                    viewHolder.iconView.setImageURI(imageUri);
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Icon and background are reset on every branch because recycled holders keep
                    // the state of the row they last showed.
                    viewHolder.iconView.setImageURI(null);
                    viewHolder.iconView.setVisibility(View.GONE);
                }
            }
            else
            {
                viewHolder.iconView.setImageURI(null);
                viewHolder.iconView.setVisibility(View.GONE);
            }

            String name = domainValue.getName();
            // Selected rows get the theme colour at alpha 128, about half opacity; other rows are
            // transparent.
            if (selectedValues.contains(name))
            {
                viewHolder.rowLayout.setBackgroundColor(context.getResources()
                    .getColor(R.color.theme_color));
                viewHolder.rowLayout.getBackground().setAlpha(128);
            }
            else
            {
                viewHolder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount()
        {
            return filteredValues.size();
        }

        /**
         * Read by filterValues so that name matching follows the same setting as the row display.
         */
        public boolean isShowDescription()
        {
            return showDescription;
        }
    }

    public class DomainValueViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout rowLayout = null;
        private TextView nameView = null;
        private ImageView iconView = null;

        DomainValueViewHolder(View itemView)
        {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.row);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            iconView = (ImageView) itemView.findViewById(R.id.icon);

            itemView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position can be NO_POSITION while the list is updating; the click is
                    // then ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    Attribute domainValue = filteredValues.get(position);

                    // Toggles the name in the shared selection and repaints only this row instead
                    // of rebinding it. The listener then gets the value and whether it is now
                    // selected.
                    String name = domainValue.getName();
                    if (!selectedValues.contains(name))
                    {
                        selectedValues.add(name);
                        rowLayout.setBackgroundColor(context.getResources()
                            .getColor(R.color.theme_color));
                        rowLayout.getBackground().setAlpha(128);
                    }
                    else
                    {
                        // remove(Object) drops one occurrence of the name.
                        selectedValues.remove(name);
                        rowLayout.setBackgroundColor(Color.TRANSPARENT);
                    }

                    if (listener != null)
                    {
                        listener.onDomainValueClick(domainValue, selectedValues.contains(name));
                    }
                }
            });
        }
    }

    /**
     * Called on each row click with the clicked value and its new selected state.
     */
    public interface OnDomainValueClickListener
    {
        void onDomainValueClick(Attribute attribute, boolean isSelected);
    }
}
