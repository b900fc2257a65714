package app.map.overlay;

import android.graphics.drawable.Drawable;

import java.util.Stack;

import k.e.j.c_2;

/**
 * Tree item in a hierarchy with one parent and a stack of children that starts empty.
 */
public class NodeMapItem extends TreeItem {
	public boolean selected = false;	
	public NodeMapItem parent;
	public Stack<NodeMapItem> children;
	public boolean enabled = true;
	
	public NodeMapItem(Drawable pin, c_2 position, long itemId, boolean leftAlign, float markerAnchorY) {
		super(pin, position, itemId, leftAlign, markerAnchorY);
	    children = new Stack<NodeMapItem>();
	}

}
