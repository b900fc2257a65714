// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a view shown over the map at a map location; showing adds the content view to the MapView.
package com.esri.arcgisruntime.mapping.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.arcgisruntime.geometry.Point;

/**
 * Shows only the bare content view, with no bubble frame or leader line.
 */
public class Callout {
    private final MapView mapView;
    private View content;
    private Point location;
    private boolean showing;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setContent(View view) {
        boolean wasShowing = showing;
        dismiss();
        content = view;
        if (wasShowing) {
            show();
        }
    }

    public void setLocation(Point point) {
        location = point;
        place();
    }

    public void show() {
        if (content == null) {
            return;
        }
        if (content.getParent() != mapView) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            mapView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showing = true;
        place();
    }

    public void dismiss() {
        if (content != null && content.getParent() == mapView) {
            mapView.removeView(content);
        }
        showing = false;
    }

    /**
     * Puts the content's top-left corner at the location's screen point. This runs only on
     * setLocation and show, so the content stays put when the map pans, unlike the SDK's callout,
     * which follows its map location.
     */
    private void place() {
        android.graphics.Point screen = location != null ? mapView.locationToScreen(location) : null;
        if (content != null && screen != null) {
            content.setTranslationX(screen.x);
            content.setTranslationY(screen.y);
        }
    }
}
