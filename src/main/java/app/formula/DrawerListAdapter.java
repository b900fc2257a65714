/*
 * Feeds a two-level expandable list of text labels, where groupItems holds one label per group and
 * childItems holds, at the same index, an ArrayList<String> of that group's child labels. The list
 * view asks for counts, then for row views. Each row is a recycled or freshly inflated TextView
 * that shows the label and also carries it as its tag. The two lists are used as passed in, so
 * they must have the same length.
 */
package app.formula;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseExpandableListAdapter {
    /**
     * Each element must be an ArrayList<String>, because getChildView and getChildrenCount cast it
     * that way; the constructor replaces this initial empty list.
     */
    public ArrayList<Object> childItems = new ArrayList<Object>();
    public ArrayList<String> groupItems;
    /**
     * Overwritten by every getChildView call with the child list of the group being drawn, so it
     * only reflects the most recent call.
     */
    public ArrayList<String> currentChildren;
    public final Context context;

    public DrawerListAdapter(Context context, ArrayList<String> groups, ArrayList<Object> children) {
        this.context = context;
        this.groupItems = groups;
        this.childItems = children;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Fails with an IndexOutOfBoundsException if childItems has no entry at groupPosition.
        currentChildren = (ArrayList<String>) childItems.get(groupPosition);
        // Inflates only when the list view has no recycled row to hand back; a recycled row is
        // just relabelled below. The cast to TextView requires the root of drawer_list_subitem to
        // be a TextView.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.drawer_list_subitem, parent, false);
        }
        ((TextView) convertView).setText(currentChildren.get(childPosition));

        // The tag holds the label because getChild returns null, so the view itself is where the
        // child's text can be read back.
        convertView.setTag(currentChildren.get(childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Example: with childItems = [["A","B"], []], group 0 reports 2 children and group 1
        // reports 0, which leaves group 1 with nothing to expand.
        return ((ArrayList<String>) childItems.get(groupPosition)).size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same recycling as getChildView, here with drawer_list_item, whose root must also be
            // a TextView.
            convertView = infalInflater.inflate(R.layout.drawer_list_item, parent, false);
        }
        ((TextView) convertView).setText(groupItems.get(groupPosition));
        convertView.setTag(groupItems.get(groupPosition));
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }
}
