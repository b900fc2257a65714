/*
 * Holds one popup list entry's id, timestamp and checked state; -1 marks an unset id or timestamp,
 * and the no-argument constructor creates such an unset item.
 */
package app.popup;

import android.graphics.drawable.Drawable;

public class ListItem {

	public int itemId = -1;
	public long timestamp = -1;
	public boolean checked;

	public ListItem(int itemId, String itemText, Drawable itemIcon, long timestamp) {
		this.itemId = itemId;
		this.timestamp = timestamp;
	}

	public ListItem() {
		this(-1, null, null, -1);
	}

	public int getItemId() {
		return itemId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isChecked() {
		return checked;
	}

}
