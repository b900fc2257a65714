/*
 * Holds one field's display flags (enabled, required, editable, visible), its position, a default
 * value and option values keyed by index, in public mutable fields read through getters. Flags are
 * set by condition key through setCondition, and blank option values are not stored.
 */
package app.dataset;

import java.util.HashMap;

/**
 * Represents the state of a field, such as whether it is enabled
 * or required.
 */
public class FieldState {
    public String name = "";
    public boolean enabled = false;
    public boolean required = false;
    public boolean editable = false;
    public boolean visible = true;
    public int position = 0;
    public String defaultValue = null;

    // Position index and value.
    public HashMap<Integer, String> optionValues = new HashMap<>();

    public FieldState(){
        name = "";
        enabled = false;
        required = false;
        editable = false;
        position = 0;
        visible = true;
        defaultValue = null;
    }

    /**
     * Visibility and the default value are not parameters here; they keep their initial values,
     * visible true and default null.
     */
    public FieldState(String field, boolean eb, boolean req, boolean ed, int pos){
        name = field;
        enabled = eb;
        required = req;
        editable = ed;
        position = pos;
    }

    public int getPosition(){
        return position;
    }

    public boolean isVisible(){ return visible; }

    public boolean isEditable() { return editable; }

    public boolean isEnabled(){
        return enabled;
    }

    public boolean isRequired() {
        return required;
    }

    public String getOptionValue(int idx) {
        return optionValues.get(idx);
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setPosition(int pos){
        position = pos;
    }

    /**
     * Matches the key exactly and case-sensitively; any other key changes nothing, and a null key
     * throws NullPointerException.
     */
    public void setCondition(String conditionKey, boolean value){
        if(conditionKey.equals("enabled_condition"))
            enabled = value;
        else if(conditionKey.equals("edit_condition"))
            editable = value;
        else if(conditionKey.equals("required_condition"))
            required = value;
    }

    public void setVisible(boolean v){ visible = v; }

    /**
     * A null or empty value removes the index instead of storing it, so getOptionValue then
     * returns null for it.
     */
    public void putOptionValue(int idx, String value) {
        if(value == null || value.equals(""))
            optionValues.remove(idx);
        else
            optionValues.put(idx, value);
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }
}
