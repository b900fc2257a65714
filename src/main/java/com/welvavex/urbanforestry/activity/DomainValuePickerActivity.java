/*
 * Reads the field name and current choice from the intent, looks up the field's definition and
 * fills the DomainValuePicker with values taken from ExpiringItemHolder. selectedIds is the one
 * piece of state shared by the picker's click callback and returnResult. returnResult joins it
 * back into the same comma-separated form it was read from. A missing field name or definition
 * ends the screen as cancelled before any layout is set.
 */
package com.welvavex.urbanforestry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dataset.ExpiringItemHolder;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.views.DomainValuePicker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks lookup values for a form field. The values come through ExpiringItemHolder, the field
 * name as LAYOUT_ITEM_ID and the current choice as "selected_ids" (names, comma-separated). A
 * lookup list returns on the first tap; a multi-select list (or a comment's picker) returns the
 * chosen names with Done. Back cancels.
 */
public class DomainValuePickerActivity extends AppCompatActivity {

    public String layoutItemId = null;
    public AttributeDefinition layoutItem = null;
    public ArrayList<String> selectedIds = new ArrayList<String>();
    public DomainValuePicker picker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras the name stays null, so the lookup is skipped and the screen is cancelled
        // below.
        layoutItemId = extras != null ? extras.getString("LAYOUT_ITEM_ID") : null;
        layoutItem = layoutItemId != null ? DatabaseManager.getInstance(this).getLayoutItemByName(layoutItemId) : null;
        if (layoutItem == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // extras cannot be null here: reaching this line needs a definition, which needs a name,
        // which needs extras.
        String selected = extras.getString("selected_ids");
        // The empty check matters because "".split(",") gives one empty name, not an empty list.
        if (selected != null && !selected.equals("")) {
            selectedIds.addAll(Arrays.asList(selected.split(",")));
        }
        final boolean singleChoice = layoutItem.getType().equalsIgnoreCase("LookupList");

        setContentView(R.layout.domain_value_picker);
        ((TextView) findViewById(R.id.titletext)).setText(layoutItem.getDataType());
        findViewById(R.id.btn_done).setVisibility(singleChoice ? View.GONE : View.VISIBLE);

        picker = (DomainValuePicker) findViewById(R.id.domain_picker);
        picker.setLayoutItem(layoutItem);
        picker.setSelectedValues(selectedIds);
        // A null list becomes an empty one, so the picker always gets a list.
        ArrayList<Attribute> values = ExpiringItemHolder.getInstance().takeItems();
        picker.setDomainValues(values != null ? values : new ArrayList<Attribute>());
        picker.setOnDomainValueClickListener(new DomainValuePicker.OnDomainValueClickListener() {
            @Override
            public void onDomainValueClick(Attribute attribute, boolean isSelected) {
                // A lookup list keeps only the tapped name, so the result holds exactly one name.
                if (singleChoice) {
                    selectedIds.clear();
                    selectedIds.add(attribute.getName());
                    returnResult();
                } else if (isSelected) {
                    // The contains check keeps names unique, so selecting "Oak" twice still
                    // returns "Oak,Elm" and not "Oak,Oak,Elm".
                    if (!selectedIds.contains(attribute.getName())) {
                        selectedIds.add(attribute.getName());
                    }
                } else {
                    selectedIds.remove(attribute.getName());
                }
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                returnResult();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    public final void returnResult() {
        Intent result = new Intent();
        // The field name goes back with the result so the caller knows which field to fill;
        // ["Oak","Elm"] is joined as "Oak,Elm".
        result.putExtra("LAYOUT_ITEM_ID", layoutItemId);
        // No choice is returned as null, which clears the field.
        result.putExtra("selected_ids", selectedIds.isEmpty() ? null : TextUtils.join(",", selectedIds));
        setResult(RESULT_OK, result);
        finish();
    }
}
