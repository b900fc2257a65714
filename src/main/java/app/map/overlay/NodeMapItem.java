/*
 * Tree node for map items: extends TreeItem with a parent link, a child stack created empty for
 * each instance, and selected and enabled flags.
 */
package app.map.overlay;

import android.graphics.drawable.Drawable;

import java.util.Stack;

import org.osmdroid.util.GeoPoint;

public class NodeMapItem extends TreeItem {
	public boolean selected = false;	
	public NodeMapItem parent;
	public Stack<NodeMapItem> children;
	public boolean enabled = true;
	
	public NodeMapItem(Drawable pin, GeoPoint position, long itemId, boolean visible, float radius) {
		super(pin, position, itemId, visible, radius);
	    children = new Stack<NodeMapItem>();
	}

}
