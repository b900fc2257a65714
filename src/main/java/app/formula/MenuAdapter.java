/*
 * Backs a grid of menu cells with a list of item names and a parallel array of badge counts.
 * getView inflates or recycles a cell, keeps its widgets in a ViewHolder stored under a keyed tag,
 * and hands it to bindViewHolder. That method picks the label and icon by matching the name
 * case-insensitively against string resources, then shows or hides the count. setItems swaps the
 * names and zeroes every count, and setCount changes one count by name; both refresh the grid.
 * Counts follow positions, so they stay aligned only while the item order is unchanged.
 */
package app.formula;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvavex.urbanforestry.R;

import java.util.Vector;

public class MenuAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context;
    /**
     * Holds the caller's own Vector; setItems clears and refills it in place rather than replacing
     * the reference.
     */
    public Vector<String> items = null;

    /**
     * One badge number per position, the same length as items; zero or less hides the badge.
     */
    public int[] counts = null;

    /**
     * items must be non-null here because its size sets the length of counts; every count starts
     * at zero.
     */
    public MenuAdapter(Context context, Vector<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.counts = new int[items.size()];
    }

    @Override
    public String getItem(int position) {
        // Returns null only when items is null; a position outside the list throws from
        // Vector.get.
        return (items == null) ? null : items.get(position);
    }

    /**
     * Returns the first matching position using exact equals, not the case-insensitive match
     * bindViewHolder uses; null or an absent name gives -1.
     */
    public final int indexOfItem(String name) {
        if (name == null) {
            return -1;
        }
        return items.indexOf(name);
    }

    /**
     * Each known name sets its own label and icon; a name that matches none leaves both views as
     * they were, which on a recycled cell means the text and icon it last showed.
     */
    public final void bindViewHolder(ViewHolder viewHolder, int position) {

        // Read once so each branch can gate setImageTintList, which exists only from API 21
        // (Lollipop).
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        String name = items.get(position);

        // Matching is case-insensitive against the current locale's string resources, so names in
        // items must come from those same resources to be recognized.
        if (name.equalsIgnoreCase(context.getString(R.string.complete))) {

            // The displayed label can differ from the matched key: complete is matched but
            // complete_records is shown.
            viewHolder.getNameView().setText(R.string.complete_records);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Tint applies only on API 21 and up; older devices show the drawable in its own
                // colors.
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_complete));

        } else if (name.equalsIgnoreCase(context.getString(R.string.reassign))) {

            viewHolder.getNameView().setText(R.string.reassign_records);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_reassign));

        } else if (name.equalsIgnoreCase(context.getString(R.string.reassign_offline))) {

            viewHolder.getNameView().setText(R.string.reassign_records_offline);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_reassign_offline));

        } else if (name.equalsIgnoreCase(context.getString(R.string.csv))) {

            viewHolder.getNameView().setText(R.string.email_csv);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_csv));

        } else if (name.equalsIgnoreCase(context.getString(R.string.print))) {

            viewHolder.getNameView().setText(R.string.print);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_print));

        } else if (name.equalsIgnoreCase(context.getString(R.string.notifications))) {

            viewHolder.getNameView().setText(R.string.notifications);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_notification));

        } else if (name.equalsIgnoreCase(context.getString(R.string.import_data))) {

            viewHolder.getNameView().setText(R.string.import_data);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_barcode_menu));

        } else if (name.equalsIgnoreCase(context.getString(R.string.map_cache))) {

            viewHolder.getNameView().setText(R.string.cache_map);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_download));

        } else if (name.equalsIgnoreCase(context.getString(R.string.checkout_features))) {

            viewHolder.getNameView().setText(R.string.checkout_features);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            // map_cache and checkout_features share the ic_file_download icon and differ only in
            // their label.
            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_download));

        } else if (name.equalsIgnoreCase(context.getString(R.string.checkin_features))) {

            viewHolder.getNameView().setText(R.string.checkin_features);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_upload));

        } else if (name.equalsIgnoreCase(context.getString(R.string.full_screen))) {

            viewHolder.getNameView().setText(R.string.full_screen);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_full_screen));

        } else if (name.equalsIgnoreCase(context.getString(R.string.offline_update))) {

            viewHolder.getNameView().setText(R.string.offline_update);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_update_offline));

        } else if (name.equalsIgnoreCase(context.getString(R.string.new_record))) {

            viewHolder.getNameView().setText(R.string.new_record);

            if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.getIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_thick)));
            }

            viewHolder.getIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_create));
        }

        // Looked up by position, so counts must be at least as long as items; the constructor and
        // setItems keep both the same length.
        int count = counts[position];

        // GONE rather than INVISIBLE, so a hidden badge takes no space in the cell.
        if (count > 0) {
            viewHolder.getCountView().setText(String.valueOf(count));
            viewHolder.getCountView().setVisibility(View.VISIBLE);
        } else {
            // Text is cleared too, so a recycled cell never carries its previous number.
            viewHolder.getCountView().setText("");
            viewHolder.getCountView().setVisibility(View.GONE);
        }
    }

    public void setItems(Vector<String> items) {
        // Copied before clearing because the argument may be this.items itself; clearing first
        // would then empty the source and leave the list blank.
        Vector<String> newItems = new Vector<String>(items);
        this.items.clear();
        this.items.addAll(newItems);
        // All counts reset to zero, hiding every badge until setCount is called again for the new
        // names.
        this.counts = new int[newItems.size()];
        notifyDataSetChanged();
    }

    /**
     * Only the first position with exactly this name is updated; null or an unknown name returns
     * without touching counts or refreshing the grid.
     */
    public void setCount(String name, int count) {
        int index = indexOfItem(name);
        if (index == -1) {
            return;
        }
        counts[index] = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so item ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {

        ViewHolder viewHolder;

        // A null convertView means no recycled cell is available, so one is inflated and its
        // widgets are looked up once.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.bottom_nav_more_grid_item,
                    null);

            viewHolder = new ViewHolder();
            viewHolder.setIcon((ImageButton) convertView.findViewById(R.id.ib_icon));
            viewHolder.setCountView((TextView) convertView.findViewById(R.id.tv_count));
            viewHolder.setNameView((TextView) convertView.findViewById(R.id.tv_name));

            // The holder goes under the VIEW_HOLDER key, a slot separate from the plain tag, so
            // the name tag set below does not overwrite it.
            convertView.setTag(R.string.VIEW_HOLDER, viewHolder);

        } else {

            // A recycled cell must have been built by this method; otherwise this tag is null and
            // binding fails.
            viewHolder = (ViewHolder) convertView.getTag(R.string.VIEW_HOLDER);
        }

        // bind viewHolder to data
        bindViewHolder(viewHolder, position);

        // set item name as cell tag
        convertView.setTag(items.get(position));

        // The returned cell carries its item name as the plain tag, readable through getTag() with
        // no key.
        return convertView;
    }

    /**
     * Caches the three widgets of one cell so rebinding avoids repeated findViewById calls.
     */
    public class ViewHolder {

        public ImageButton icon = null;
        public TextView countView = null;
        public TextView nameView = null;

        public ImageButton getIcon() {
            return icon;
        }

        /**
         * Each setter returns the value just stored, so the call can be used as an expression.
         */
        public ImageButton setIcon(ImageButton icon) {
            this.icon = icon;
            return this.icon;
        }

        public TextView getCountView() {
            return countView;
        }

        public TextView setCountView(TextView countView) {
            this.countView = countView;
            return this.countView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView setNameView(TextView nameView) {
            this.nameView = nameView;
            return this.nameView;
        }
    }
}
