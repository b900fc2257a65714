package app.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import java.util.List;

/**
 * The osmdroid ItemizedIconOverlay of the app's overlays. Its gesture listener also hears a press on
 * an item and the moves of an item dragged while the overlay is editable (and not GPS only); items
 * are drawn with their rotation.
 */
public class MapItemsOverlay<Item extends MapItem> extends ItemizedIconOverlay<Item> {

    public interface ItemGestureListener<T> {
        /** An item dragged to a new point; released is true when the finger leaves it. */
        boolean onItemMoved(int index, T item, boolean released);

        boolean onItemLongPress(int index, T item);

        /** A finger put down on an item; true takes the touch. */
        boolean onItemDown(int index, T item);

        boolean onItemSingleTapUp(int index, T item);
    }

    /** Positions come from the GPS only: items cannot be dragged. */
    public boolean gpsOnly = false;
    /** Items can be dragged. */
    public boolean editable = false;
    public ItemGestureListener<Item> itemListener;
    public int dragIndex = -1;
    public final Point touchPoint = new Point();
    public final Point itemPoint = new Point();

    public MapItemsOverlay(List<Item> items, Drawable marker, ItemGestureListener<Item> listener, ResourceProxy proxy) {
        super(items, marker != null ? marker : proxy.getDrawable(ResourceProxy.bitmap.marker_default), null, proxy);
        itemListener = listener;
        // osmdroid hands a tap or long press to the helpers below only while it has a listener.
        mOnItemGestureListener = new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                return false;
            }
        };
    }

    public MapItemsOverlay(List<Item> items, Drawable marker, ResourceProxy proxy) {
        this(items, marker, null, proxy);
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        return itemListener != null && itemListener.onItemSingleTapUp(index, item);
    }

    @Override
    protected boolean onLongPressHelper(int index, Item item) {
        return itemListener != null && itemListener.onItemLongPress(index, item);
    }

    /** The index of the top item whose marker lies under the event, or -1. */
    public int findItemAt(MotionEvent event, MapView mapView) {
        MapView.Projection pj = mapView.getProjection();
        pj.fromMapPixels((int) event.getX(), (int) event.getY(), touchPoint);
        for (int i = size() - 1; i >= 0; i--) {
            Item item = getItem(i);
            Drawable marker = item.getMarker(0) == null ? mDefaultMarker : item.getMarker(0);
            if (item.getPoint() == null || marker == null) {
                continue;
            }
            pj.toMapPixels(item.getPoint(), itemPoint);
            boundToHotspot(marker, item.getMarkerHotspot());
            if (hitTest(item, marker, touchPoint.x - itemPoint.x, touchPoint.y - itemPoint.y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            int index = findItemAt(event, mapView);
            if (index >= 0) {
                Item item = getItem(index);
                if (itemListener != null && itemListener.onItemDown(index, item)) {
                    return true;
                }
                if (editable && !gpsOnly) {
                    dragIndex = index;
                    item.setDragging(true);
                    return true;
                }
            }
        } else if (dragIndex >= 0 && dragIndex < size()) {
            Item item = getItem(dragIndex);
            if (action == MotionEvent.ACTION_MOVE) {
                item.setPoint((GeoPoint) mapView.getProjection().fromPixels(event.getX(), event.getY()));
                mapView.invalidate();
                if (itemListener != null) {
                    itemListener.onItemMoved(dragIndex, item, false);
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                int index = dragIndex;
                dragIndex = -1;
                item.setDragging(false);
                if (itemListener != null) {
                    itemListener.onItemMoved(index, item, true);
                }
                return true;
            }
        }
        return super.onTouchEvent(event, mapView);
    }

    @Override
    protected void onDrawItem(Canvas canvas, Item item, Point curScreenCoords) {
        if (!item.drawn) {
            return;
        }
        Drawable marker = item.getMarker(0) == null ? getDefaultMarker(0) : item.getMarker(0);
        boundToHotspot(marker, item.getMarkerHotspot());
        drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, item.getRotation(), false);
    }

    /** Draws the drawable at x, y turned by rotation (radians) about that point. */
    public static void drawAt(Canvas canvas, Drawable drawable, int x, int y, float rotation, boolean shadow) {
        canvas.save();
        canvas.rotate((float) Math.toDegrees(rotation), x, y);
        drawAt(canvas, drawable, x, y, shadow);
        canvas.restore();
    }
}
