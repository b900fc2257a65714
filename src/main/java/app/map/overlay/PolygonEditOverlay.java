/*
 * Lets the user place a four-cornered shape over an osmdroid map, then move, rotate or resize it
 * one edge at a time, and reports its corners as GeoPoints. The corners are held as screen pixels,
 * so the outline stays put on screen while the map scrolls under it. Each scroll pushes freshly
 * converted geo corners to the listener, and so does each ACTION_UP that super does not consume.
 * The first non-shadow draw attaches the map view, creates the five handle items and applies any
 * bounding box queued earlier. Touches go to super first, so a pressed handle picks a mode through
 * HandleSelectListener; later moves feed that mode, and ACTION_UP clears every mode. When locked
 * or passive, the outline comes only from the geo corner fields.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Once attached, mItemList holds the top, right, bottom, left and rotate handles in that order,
 * and rotateShape relies on the rotate handle being last.
 */
public class PolygonEditOverlay extends MapItemsOverlay<PointItem> {
    /**
     * Receives the four geo corners from notifyListener; if null, notifications are dropped, and a
     * passive overlay's listener receives null because getCornerPoints returns null.
     */
    public OnCornersChangedListener listener;
    public MapView mapView;

    // edit state
    public boolean attached = false;
    /**
     * HandleSelectListener sets one of these flags per handle press, and an ACTION_DOWN inside the
     * shape sets draggingShape; ACTION_UP clears every one. Move handling tests them in a fixed
     * order and applies only the first flag that is set.
     */
    public boolean rotating = false;
    public boolean draggingShape = false;
    public boolean draggingTop = false;
    public boolean draggingBottom = false;
    public boolean draggingLeft = false;
    public boolean draggingRight = false;
    /**
     * Position of the previous touch event; every handled move overwrites it, so drag and rotate
     * deltas are measured per event, not from the original press.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Corners in screen pixels, the same space as MotionEvent coordinates, so hit tests and drags
     * use them directly; they stay null until attachMapView runs on a non-passive overlay.
     */
    public PointF topLeft;
    public PointF topRight;
    public PointF bottomRight;
    public PointF bottomLeft;
    /**
     * Vector from center to bottomRight captured at attach time; updateRotateHandle compares the
     * current diagonal against it to get the total rotation so far.
     */
    public PointF baseVector;
    /**
     * Scratch vector reused on every edge drag to hold the direction of the adjacent side, which
     * is the direction the dragged edge is moved along.
     */
    public PointF dragVector;
    /**
     * A passive overlay never creates handles or screen corners, ignores handle presses and shape
     * drags, and draws only from the geo corner fields.
     */
    public boolean passive = false;
    /**
     * When true, handle presses and shape drags are refused, handles are not re-projected, and the
     * outline is drawn from the geo corner fields.
     */
    public boolean locked = false;
    /**
     * Box passed to applyBoundingBox before attached was set by the first drawShape; drawShape
     * then zooms to it, applies it once and clears it.
     */
    public BoundingBoxE6 pendingBounds;

    // draw
    public Point screenTopLeft = new Point();
    /**
     * These screen points are scratch output that drawShape refills every frame before building
     * the outline path.
     */
    public Point screenTopRight = new Point();
    public Point screenBottomRight = new Point();
    public Point screenBottomLeft = new Point();
    public Paint fillPaint;
    public Paint strokePaint;
    public Path outlinePath;

    /**
     * drawShape outlines these only when locked or passive, and only once all four are non-null.
     */
    public GeoPoint geoTopLeft;
    public GeoPoint geoTopRight;
    public GeoPoint geoBottomRight;
    public GeoPoint geoBottomLeft;

    // handles
    public PointItem rotateHandle;
    public PointItem topHandle;
    public PointItem bottomHandle;
    public PointItem leftHandle;
    public PointItem rightHandle;

    // icons
    public Drawable topScaleIconOff;
    public Drawable bottomScaleIconOff;
    public Drawable leftScaleIconOff;
    public Drawable rightScaleIconOff;
    public Drawable topScaleIconOn;
    public Drawable bottomScaleIconOn;
    public Drawable leftScaleIconOn;
    public Drawable rightScaleIconOn;
    public Drawable rotateIconOff;
    public Drawable rotateIconOn;

    /**
     * Midpoint of the topLeft–bottomRight diagonal, recomputed in place by updateRotateHandle and
     * on each rotation move.
     */
    public PointF center;

    /**
     * Starts with an empty item list, because the handles depend on the view size and are added
     * later by attachMapView. Icons are loaded only when the overlay is editable, since a passive
     * overlay never shows handles.
     */
    public PolygonEditOverlay(Context ctx, ResourceProxy pResourceProxy, boolean passive) {
        super(new ArrayList<PointItem>(), null, pResourceProxy);
        new Point();
        this.passive = passive;
        itemListener = new HandleSelectListener();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAlpha(128);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ctx.getResources().getColor(com.welvavex.urbanforestry.R.color.theme_color));
        // The outline is stroked in the theme color, 4 pixels wide.
        strokePaint.setStrokeWidth(4);

        outlinePath = new Path();

        if (!passive) {
            topScaleIconOff = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_off_top);
            bottomScaleIconOff = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_off_bot);
            leftScaleIconOff = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_off_left);
            rightScaleIconOff = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_off_right);
            topScaleIconOn = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_vertical_on_top);
            bottomScaleIconOn = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_vertical_on_bot);
            leftScaleIconOn = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_horizontal_on_left);
            rightScaleIconOn = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_scale_horizontal_on_right);
            rotateIconOff = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_rotate_off);
            rotateIconOn = ctx.getResources().getDrawable(com.welvavex.urbanforestry.R.drawable.control_rotate_on);
        }
    }

    /**
     * Matches the pressed item to a handle by identity, shows that handle's On icon and returns
     * true to claim the press. It returns false when locked or passive, and for any other item,
     * leaving the press unclaimed.
     */
    public class HandleSelectListener implements ItemGestureListener<PointItem> {
        // a handle was tapped: start the matching edit mode
        @Override
        public boolean onItemDown(int index, PointItem item) {
            if (locked || passive)
                return false;

            if (item == rotateHandle) {
                rotating = true;
                rotateHandle.setMarker(rotateIconOn);
                rotateHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            } else if (item == topHandle) {
                draggingTop = true;
                topHandle.setMarker(topScaleIconOn);
                topHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            } else if (item == bottomHandle) {
                draggingBottom = true;
                bottomHandle.setMarker(bottomScaleIconOn);
                bottomHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            } else if (item == rightHandle) {
                draggingRight = true;
                rightHandle.setMarker(rightScaleIconOn);
                rightHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            } else if (item == leftHandle) {
                draggingLeft = true;
                leftHandle.setMarker(leftScaleIconOn);
                leftHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                return true;
            }
            return false;
        }

        /**
         * Long press, tap-up and move callbacks are ignored; only the initial press selects a
         * mode.
         */
        @Override
        public boolean onItemLongPress(int index, PointItem item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, PointItem item) {
            return false;
        }

        @Override
        public boolean onItemMoved(int index, PointItem eventItems, boolean enter) {
            return false;
        }
    }

    /**
     * Needs the view already measured, because the corners start at 1/5 and 4/5 of its width and
     * height. For a 1000×800 view the corners are (200,160), (800,160), (800,640) and (200,640),
     * center is (500,400) and baseVector is (300,240). It replaces the map's listener so that
     * scrolling reports new corners, while zoom events are consumed without notifying.
     */
    public final void attachMapView(MapView mapView) {
        this.mapView = mapView;
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // The corners stay fixed in screen pixels, so a scroll changes their geo
                // positions.
                notifyListener();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return true;
            }
        });
        // create handles
        if (!passive) {
            dragVector = new PointF();

            topLeft = new PointF(mapView.getWidth() / 5f, mapView.getHeight() / 5f);
            topRight = new PointF(4 * mapView.getWidth() / 5f, mapView.getHeight() / 5f);
            bottomRight = new PointF(4 * mapView.getWidth() / 5f, 4 * mapView.getHeight() / 5f);
            bottomLeft = new PointF(mapView.getWidth() / 5f, 4 * mapView.getHeight() / 5f);

            center = midpoint(topLeft, bottomRight, null);

            MapView.Projection proj = mapView.getProjection();
            // Handle positions are screen points sent through the projection, so each scale handle
            // sits at the middle of its edge.
            GeoPoint topScaleLoc = (GeoPoint) proj.fromPixels((topLeft.x + topRight.x) / 2, (topLeft.y + topRight.y) / 2);
            topHandle = new PointItem(null, topScaleLoc);
            topHandle.setMarker(topScaleIconOff);
            topHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(topHandle);

            GeoPoint rightScaleLoc = (GeoPoint) proj.fromPixels((topRight.x + bottomRight.x) / 2, (topRight.y + bottomRight.y) / 2);
            rightHandle = new PointItem(null, rightScaleLoc);
            rightHandle.setMarker(rightScaleIconOff);
            rightHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(rightHandle);

            GeoPoint bottomScaleLoc = (GeoPoint) proj.fromPixels((bottomRight.x + bottomLeft.x) / 2, (bottomRight.y + bottomLeft.y) / 2);
            bottomHandle = new PointItem(null, bottomScaleLoc);
            bottomHandle.setMarker(bottomScaleIconOff);
            bottomHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(bottomHandle);

            GeoPoint leftScaleLoc = (GeoPoint) proj.fromPixels((bottomLeft.x + topLeft.x) / 2, (bottomLeft.y + topLeft.y) / 2);
            leftHandle = new PointItem(null, leftScaleLoc);
            leftHandle.setMarker(leftScaleIconOff);
            leftHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            mItemList.add(leftHandle);

            GeoPoint rotateLoc = (GeoPoint) proj.fromPixels(bottomRight.x, bottomRight.y);
            rotateHandle = new PointItem(null, rotateLoc);
            rotateHandle.setMarker(rotateIconOff);
            rotateHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            // Added last, so rotateShape's loop stops before it and leaves its orientation to
            // updateRotateHandle.
            mItemList.add(rotateHandle);
            baseVector = new PointF(bottomRight.x - center.x, bottomRight.y - center.y);

            populate();
        }
    }

    /**
     * Even-odd ray casting: each polygon edge that crosses the horizontal line through y to the
     * right of x flips the result. For the square (0,0), (10,0), (10,10), (0,10) and the point
     * (5,5), only the edge at x=10 lies to the right, so one flip gives true.
     */
    public final boolean isPointInPolygon(float x, float y, float[] polyX, float[] polyY) {
        boolean ret = false;
        for (int i = 0, j = polyY.length - 1; i < polyY.length; j = i++) {
            // The half-open y test skips horizontal edges, so the division never sees two equal y
            // values, and a vertex on the ray is counted once.
            if ((((polyY[i] <= y) && (y < polyY[j])) || ((polyY[j] <= y) && (y < polyY[i]))) && (x < (polyX[j] - polyX[i]) * (y - polyY[i]) / (polyY[j] - polyY[i]) + polyX[i])) {
                ret = !ret;
            }
        }
        return ret;
    }

    /**
     * Runs on every editable, unlocked draw, placing the handles from the screen corners so they
     * follow edits and stay fixed on screen while the map scrolls. The handles must already exist
     * from attachMapView.
     */
    public final void updateHandlePositions(MapView mapView) {
        MapView.Projection proj = mapView.getProjection();
        GeoPoint topScaleLoc = (GeoPoint) proj.fromPixels((topLeft.x + topRight.x) / 2, (topLeft.y + topRight.y) / 2);
        topHandle.setPoint(topScaleLoc);

        GeoPoint rightScaleLoc = (GeoPoint) proj.fromPixels((topRight.x + bottomRight.x) / 2, (topRight.y + bottomRight.y) / 2);
        rightHandle.setPoint(rightScaleLoc);

        GeoPoint bottomScaleLoc = (GeoPoint) proj.fromPixels((bottomRight.x + bottomLeft.x) / 2, (bottomRight.y + bottomLeft.y) / 2);
        bottomHandle.setPoint(bottomScaleLoc);

        GeoPoint leftScaleLoc = (GeoPoint) proj.fromPixels((bottomLeft.x + topLeft.x) / 2, (bottomLeft.y + topLeft.y) / 2);
        leftHandle.setPoint(leftScaleLoc);

        GeoPoint rotateLoc = (GeoPoint) proj.fromPixels(bottomRight.x, bottomRight.y);
        rotateHandle.setPoint(rotateLoc);
    }

    /**
     * Shifts all four corners by the same screen delta; the invalidate brings a redraw, in which
     * updateHandlePositions moves the handles to match.
     */
    public final void translateShape(float dx, float dy) {
        topLeft.set(topLeft.x + dx, topLeft.y + dy);
        topRight.set(topRight.x + dx, topRight.y + dy);
        bottomRight.set(bottomRight.x + dx, bottomRight.y + dy);
        bottomLeft.set(bottomLeft.x + dx, bottomLeft.y + dy);
        mapView.invalidate();
    }

    /**
     * Rotates point in place about center by rad radians. Matrix.setRotate takes degrees and
     * replaces whatever the matrix held, so one matrix can be reused across calls. For rad = π/2
     * about (0,0), the point (10,0) becomes (0,10) in screen axes.
     */
    public final void rotatePoint(PointF point, float rad, PointF center, Matrix matrix) {
        if (matrix == null)
            matrix = new Matrix();
        matrix.setRotate(rad * 180 / (float) Math.PI, center.x, center.y);
        float[] pointArr = new float[]{point.x, point.y};
        matrix.mapPoints(pointArr);
        point.set(pointArr[0], pointArr[1]);
    }

    /**
     * Uses -rad so the corners follow the finger: touchAngle measures with atan2(x, y), whose sign
     * runs opposite to Matrix rotation on y-down screen axes. A drag around center from (0,10) to
     * (10,0) gives rad = π/2, and rotating by -90° maps (0,10) to (10,0).
     */
    public final void rotateShape(float rad, PointF center) {
        Matrix matrix = new Matrix();
        rotatePoint(topLeft, -rad, center, matrix);
        rotatePoint(topRight, -rad, center, matrix);
        rotatePoint(bottomRight, -rad, center, matrix);
        rotatePoint(bottomLeft, -rad, center, matrix);
        // Subtracts rad from the rotation of every item except the last one, the rotate handle;
        // any value that reaches ±2π is folded back by one turn.
        for (int i = 0; i < mItemList.size() - 1; i++) {
            float orient = mItemList.get(i).getRotation() - rad;
            if (orient <= -2 * Math.PI) {
                orient += 2 * Math.PI;
            } else if (orient >= 2 * Math.PI) {
                orient -= 2 * Math.PI;
            }
            mItemList.get(i).setRotation(orient);
        }
        updateRotateHandle();
        mapView.invalidate();
    }

    /**
     * Fits the screen corners to a geo box by converting it to map pixels and then to screen
     * pixels. Before attach there are no corner points to set, so the box waits in pendingBounds
     * for the first draw.
     */
    public void applyBoundingBox(BoundingBoxE6 box) {
        if (!attached) {
            pendingBounds = box;
            return;
        }
        GeoPoint nw = new GeoPoint(box.getLatNorthE6(), box.getLonWestE6());
        GeoPoint ne = new GeoPoint(box.getLatNorthE6(), box.getLonEastE6());
        GeoPoint se = new GeoPoint(box.getLatSouthE6(), box.getLonEastE6());
        GeoPoint sw = new GeoPoint(box.getLatSouthE6(), box.getLonWestE6());

        MapView.Projection projection = mapView.getProjection();
        Point nw_level_0 = projection.toMapPixels(nw, null);
        Point nw_level_1 = toScreenPixels(nw_level_0.x, nw_level_0.y, null);
        Point se_level_0 = projection.toMapPixels(se, null);
        Point se_level_1 = toScreenPixels(se_level_0.x, se_level_0.y, null);

        // only move the corners when the box spans more than 40 projected pixels
        if (Math.sqrt(
                Math.pow(nw_level_1.x - se_level_1.x, 2) +
                Math.pow(nw_level_1.y - se_level_1.y, 2)) > 40) {

            // Reached only when the diagonal exceeds 40 pixels; nw at (100,100) and se at
            // (120,130) are about 36 apart and leave the corners unchanged. The corners are set
            // straight from the box, so any earlier rotation is replaced by an axis-aligned shape.
            topLeft.set(nw_level_1.x, nw_level_1.y);
            bottomRight.set(se_level_1.x, se_level_1.y);

            // the north-west points are reused for the remaining corners
            projection.toMapPixels(ne, nw_level_0);
            toScreenPixels(nw_level_0.x, nw_level_0.y, nw_level_1);
            topRight.set(nw_level_1.x, nw_level_1.y);

            projection.toMapPixels(sw, nw_level_0);
            toScreenPixels(nw_level_0.x, nw_level_0.y, nw_level_1);
            bottomLeft.set(nw_level_1.x, nw_level_1.y);
        }
    }

    /**
     * Moves edge A–B along normal, the direction of the adjacent side. It takes the touch delta on
     * normal's dominant axis and derives the other component from normal's slope. For normal (3,1)
     * and dx 6, yi is 2, so the edge moves by (6,2) and dy is ignored. A zero normal moves
     * nothing, and the opposite edge stays put, so the shape stretches or shrinks.
     */
    public final void dragEdge(PointF A, PointF B, PointF normal, float dx, float dy) {
        if (normal.x == 0 && normal.y != 0) {
            A.set(A.x, A.y + dy);
            B.set(B.x, B.y + dy);
        } else if (normal.y == 0 && normal.x != 0) {
            A.set(A.x + dx, A.y);
            B.set(B.x + dx, B.y);
        } else if (normal.y != 0 && normal.x != 0) {
            if (Math.abs(normal.x) > Math.abs(normal.y)) {
                float yi = dx * normal.y / normal.x;
                A.set(A.x + dx, A.y + yi);
                B.set(B.x + dx, B.y + yi);
            } else {
                float xi = dy * normal.x / normal.y;
                A.set(A.x + xi, A.y + dy);
                B.set(B.x + xi, B.y + dy);
            }
        }
        // Moving an edge shifts the diagonal midpoint, so the rotate handle's orientation is
        // recomputed.
        updateRotateHandle();
        mapView.invalidate();
    }

    /**
     * Sends the current geo corners, which are null for a passive overlay.
     */
    public final void notifyListener() {
        if (listener != null)
            listener.onCornersChanged(getCornerPoints());
    }

    /**
     * The outline is drawn only in the non-shadow pass and before super draws the handles, so the
     * handles appear above it.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            // get canvas transformation matrix so we can apply it to the shape
            canvas.save();

            // Receives the nine matrix entries, of which only the two translations are passed on.
            float[] values = new float[9];
            Matrix matrix = new Matrix();
            // The shape is drawn with an identity matrix plus only the canvas translation, so any
            // scale or rotation in the canvas matrix is not applied to the outline. save/restore
            // puts the matrix back before super.draw runs.
            canvas.getMatrix(matrix);
            matrix.getValues(values);
            canvas.setMatrix(new Matrix());

            drawShape(canvas, mapView, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

            canvas.restore();
        }
        super.draw(canvas, mapView, shadow);
    }

    /**
     * Signed angle from the first vector to the second, with each direction taken as atan2(x, y),
     * that is, measured from the +y axis toward +x. Any result that reaches ±2π is folded back by
     * one turn.
     */
    public final float angleBetween(float x1, float y1, float x2, float y2) {
        float a = (float) (StrictMath.atan2(x2, y2) - StrictMath.atan2(x1, y1));
        if (a <= -2 * Math.PI) {
            a += 2 * Math.PI;
        } else if (a >= 2 * Math.PI) {
            a -= 2 * Math.PI;
        }
        return a;
    }

    /**
     * Returns true when the event fed a mode, started a shape drag or ended a mode, and false
     * otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent, MapView mapView) {
        // A handle hit seen by super.onTouchEvent starts a mode there. The touch origin is recorded so the
        // first move delta is measured from the press.
        if (super.onTouchEvent(motionEvent, mapView)) {
            // Handle was consumed.
            lastTouchX = motionEvent.getX();
            lastTouchY = motionEvent.getY();
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingShape) {
                // Each move branch takes the delta from the previous event and then stores the new
                // position.
                float dx = motionEvent.getX() - lastTouchX;
                float dy = motionEvent.getY() - lastTouchY;
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                translateShape(dx, dy);
                return true;
            } else if (rotating) {
                // Rotation pivots on the diagonal midpoint, recomputed on each move because edge
                // drags shift it.
                PointF center = midpoint(topLeft, bottomRight, this.center);
                float rad = touchAngle(lastTouchX, lastTouchY, motionEvent.getX(), motionEvent.getY(), center);
                rotateShape(rad, center);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                return true;
            } else if (draggingTop) {
                float dx = motionEvent.getX() - lastTouchX;
                float dy = motionEvent.getY() - lastTouchY;
                // Top and bottom edges move along the left side's direction (bottomLeft to
                // topLeft), and left and right edges along the top side's direction. For an
                // unrotated shape, dragging the top edge therefore applies only dy.
                dragVector.set(topLeft.x - bottomLeft.x, topLeft.y - bottomLeft.y);
                dragEdge(topLeft, topRight, dragVector, dx, dy);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                return true;
            } else if (draggingBottom) {
                float dx = motionEvent.getX() - lastTouchX;
                float dy = motionEvent.getY() - lastTouchY;
                dragVector.set(topLeft.x - bottomLeft.x, topLeft.y - bottomLeft.y);
                dragEdge(bottomRight, bottomLeft, dragVector, dx, dy);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                return true;
            } else if (draggingLeft) {
                float dx = motionEvent.getX() - lastTouchX;
                float dy = motionEvent.getY() - lastTouchY;
                dragVector.set(topLeft.x - topRight.x, topLeft.y - topRight.y);
                dragEdge(topLeft, bottomLeft, dragVector, dx, dy);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                return true;
            } else if (draggingRight) {
                float dx = motionEvent.getX() - lastTouchX;
                float dy = motionEvent.getY() - lastTouchY;
                dragVector.set(topLeft.x - topRight.x, topLeft.y - topRight.y);
                dragEdge(topRight, bottomRight, dragVector, dx, dy);
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();
                return true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Ends every active mode and restores its Off icon. The listener is notified even when
            // no mode was active, and the method returns true only if a mode ended.
            boolean up = false;
            if (draggingShape) {
                draggingShape = false;
                up = true;
            }
            if (rotating) {
                rotating = false;
                rotateHandle.setMarker(rotateIconOff);
                rotateHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                up = true;
            }
            if (draggingTop) {
                draggingTop = false;
                topHandle.setMarker(topScaleIconOff);
                topHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                up = true;
            }
            if (draggingBottom) {
                draggingBottom = false;
                bottomHandle.setMarker(bottomScaleIconOff);
                bottomHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                up = true;
            }
            if (draggingLeft) {
                draggingLeft = false;
                leftHandle.setMarker(leftScaleIconOff);
                leftHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                up = true;
            }
            if (draggingRight) {
                draggingRight = false;
                rightHandle.setMarker(rightScaleIconOff);
                rightHandle.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                mapView.invalidate();
                up = true;
            }
            notifyListener();
            return up;
        } else if (!passive && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // prepare for dragging
            lastTouchX = motionEvent.getX();
            lastTouchY = motionEvent.getY();

            if (!locked) {
                // Screen corners in TL, TR, BR, BL order, tested against raw touch coordinates.
                if (isPointInPolygon(motionEvent.getX(), motionEvent.getY(), new float[]{topLeft.x, topRight.x, bottomRight.x, bottomLeft.x}, new float[]{topLeft.y, topRight.y, bottomRight.y, bottomLeft.y})) {
                    draggingShape = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes both touch points into vectors from center and returns the angle swept from the first
     * to the second.
     */
    public final float touchAngle(float x1, float y1, float x2, float y2, PointF center) {
        PointF vec1 = new PointF(x1 - center.x, y1 - center.y);
        PointF vec2 = new PointF(x2 - center.x, y2 - center.y);
        return angleBetween(vec1.x, vec1.y, vec2.x, vec2.y);
    }

    /**
     * The first call attaches, because the view has its size once it draws; it then zooms to and
     * applies any pending box and notifies the listener. Later calls re-project the handles unless
     * the overlay is locked or passive. dx and dy are the canvas translation from draw, added by
     * hand because the canvas matrix was reset.
     */
    public final void drawShape(Canvas canvas, MapView mapView, float dx, float dy) {
        if (!attached) {
            attached = true;
            attachMapView(mapView);
            if (pendingBounds != null) {
                mapView.zoomToBoundingBox(pendingBounds);
                applyBoundingBox(pendingBounds);
                pendingBounds = null;
            }
            notifyListener();
        } else if (!passive) {
            if (!locked) {
                updateHandlePositions(mapView);
            }
        }

        MapView.Projection projection = mapView.getProjection();

        // fromMapPixels, the inverse of toScreenPixels, takes the screen corners into map pixels,
        // and the canvas translation is then added.
        if (!locked && !passive) {
            /**
             * Update the points in the Android coordinate system based on the pixel shifted shape
             * points.
             */
            projection.fromMapPixels((int) topLeft.x, (int) topLeft.y, screenTopLeft);
            projection.fromMapPixels((int) topRight.x, (int) topRight.y, screenTopRight);
            projection.fromMapPixels((int) bottomRight.x, (int) bottomRight.y, screenBottomRight);
            projection.fromMapPixels((int) bottomLeft.x, (int) bottomLeft.y, screenBottomLeft);

            outlinePath.moveTo(screenTopLeft.x + dx, screenTopLeft.y + dy);
            outlinePath.lineTo(screenTopRight.x + dx, screenTopRight.y + dy);
            outlinePath.lineTo(screenBottomRight.x + dx, screenBottomRight.y + dy);
            outlinePath.lineTo(screenBottomLeft.x + dx, screenBottomLeft.y + dy);
            outlinePath.lineTo(screenTopLeft.x + dx, screenTopLeft.y + dy);
            outlinePath.close();
            canvas.drawPath(outlinePath, strokePaint);
            // The path is cleared after each stroke so the next frame starts empty.
            outlinePath.reset();
        } else {
            /* If locked (and editable) or passive, then the latitude and longitude
               are used to find the corners. */
            if (geoTopLeft != null && geoTopRight != null && geoBottomRight != null && geoBottomLeft != null) {
                projection.toMapPixels(geoTopLeft, screenTopLeft);
                projection.toMapPixels(geoTopRight, screenTopRight);
                projection.toMapPixels(geoBottomRight, screenBottomRight);
                projection.toMapPixels(geoBottomLeft, screenBottomLeft);

                outlinePath.moveTo(screenTopLeft.x + dx, screenTopLeft.y + dy);
                outlinePath.lineTo(screenTopRight.x + dx, screenTopRight.y + dy);
                outlinePath.lineTo(screenBottomRight.x + dx, screenBottomRight.y + dy);
                outlinePath.lineTo(screenBottomLeft.x + dx, screenBottomLeft.y + dy);
                outlinePath.lineTo(screenTopLeft.x + dx, screenTopLeft.y + dy);
                outlinePath.close();
                canvas.drawPath(outlinePath, strokePaint);
                outlinePath.reset();
            }
        }
    }

    /**
     * Turns the rotate handle by the total rotation: the angle from baseVector to the current
     * center-to-bottomRight vector, negated as in rotateShape. It also refreshes center as a side
     * effect.
     */
    public final void updateRotateHandle() {
        midpoint(topLeft, bottomRight, center);
        float rad = angleBetween(baseVector.x, baseVector.y, bottomRight.x - center.x, bottomRight.y - center.y);
        rotateHandle.setRotation(-rad);
    }

    /**
     * Converts the screen corners to geo through the projection, in TL, TR, BR, BL order; null
     * when passive or before attach.
     */
    public GeoPoint[] getCornerPoints() {
        if (passive || mapView == null) {
            return null;
        }
        MapView.Projection proj = mapView.getProjection();
        GeoPoint[] ret = new GeoPoint[4];
        ret[0] = (GeoPoint) proj.fromPixels(topLeft.x, topLeft.y);
        ret[1] = (GeoPoint) proj.fromPixels(topRight.x, topRight.y);
        ret[2] = (GeoPoint) proj.fromPixels(bottomRight.x, bottomRight.y);
        ret[3] = (GeoPoint) proj.fromPixels(bottomLeft.x, bottomLeft.y);
        return ret;
    }

    /**
     * Same corners and order as getCornerPoints, but in a new list.
     */
    public List<GeoPoint> getCornerPointList() {
        if (passive || mapView == null) {
            return null;
        }
        MapView.Projection proj = mapView.getProjection();
        List<GeoPoint> ret = new ArrayList<>();
        ret.add((GeoPoint) proj.fromPixels(topLeft.x, topLeft.y));
        ret.add((GeoPoint) proj.fromPixels(topRight.x, topRight.y));
        ret.add((GeoPoint) proj.fromPixels(bottomRight.x, bottomRight.y));
        ret.add((GeoPoint) proj.fromPixels(bottomLeft.x, bottomLeft.y));
        return ret;
    }

    /**
     * Receives the corners in TL, TR, BR, BL order, or null from a passive overlay.
     */
    public interface OnCornersChangedListener {
        public void onCornersChanged(GeoPoint[] points);
    }

    /** Map pixels back to screen pixels, the inverse of Projection.fromMapPixels. */
    public final Point toScreenPixels(int x, int y, Point reuse) {
        // Writes into reuse when one is given. With width 1000 and scrollX 300, map x -200 becomes
        // screen x -200 + 500 - 300 = 0.
        Point out = reuse != null ? reuse : new Point();
        out.set(x + mapView.getWidth() / 2 - mapView.getScrollX(), y + mapView.getHeight() / 2 - mapView.getScrollY());
        return out;
    }

    /**
     * Writes into ret when given, which lets center be updated in place; (200,160) and (800,640)
     * give (500,400).
     */
    public final PointF midpoint(PointF lhs, PointF rhs, PointF ret) {
        if (ret == null)
            ret = new PointF();
        ret.set((lhs.x + rhs.x) / 2, (lhs.y + rhs.y) / 2);
        return ret;
    }
}
