// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): a fill symbol drawn with a picture; loading fetches the picture.
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.internal.loadable.LoadableDelegate;

public final class CorePictureFillSymbol extends CoreFillSymbol implements CoreLoadable {
    private final String uri;
    private float width;
    private float height;
    private double scaleX = 1;
    private double scaleY = 1;
    private double angle;
    private float opacity = 1;
    private CoreImage image;

    public CorePictureFillSymbol(String uri) {
        this.uri = uri;
    }

    @Override
    public void load(CoreRequestRequiredCallback requests, LoadableDelegate done) {
        CoreImage.fetch(uri, requests, done, fetched -> image = fetched);
    }

    public String getUri() {
        return uri;
    }

    public CoreImage getImage() {
        return image;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
