/*
 * Draws a straight line on the map from the latest location fix to a tree, and turns taps near
 * that line into a popup menu. On each non-shadow pass, draw calls drawLineToTree, which polls
 * LocationProvider and stores the fix in _currentLocation. onSingleTapConfirmed and getIdsAt then
 * test a square around the touch against the segment from that stored position to the tree. The
 * menu's compass entry opens CompassActivity for the tree, and its stop entry ends navigation
 * through MapActivity.
 */
package app.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.view.MotionEvent;

import app.formula.Utils;
import app.geo.GeodeticCoordinate;
import app.popup.ListItem;
import app.popup.PopupMenu;
import geo.fix.LocationProvider;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.CompassActivity;
import com.welvavex.urbanforestry.activity.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TreeCompassOverlay extends Overlay {

	private Paint _linePaint;
	private MapView _mapView;
	private Point _tempPt = new Point();
	
	/**
	 * Set only in drawLineToTree when a fix exists, so hit tests use the position from the last
	 * such draw, not a fresh fix.
	 */
	private GeoPoint _currentLocation;
	private GeoPoint _treeLocation;
	
	private long _treeId = -1;
	private Context _context;
	private MapActivity _mapActivity;

	public TreeCompassOverlay(Context context, MapView mapView,
			GeoPoint treeLocation, long dbItemId) {
		super(context);
		_context = context;
		// The context must be a MapActivity, or this cast throws ClassCastException; the activity
		// is later used to stop navigation and to own the menu.
		_mapActivity = (MapActivity) context;
		_mapView = mapView;
		_treeLocation = treeLocation;
		_treeId = dbItemId;

		_linePaint = new Paint();
		_linePaint.setColor(context.getResources().getColor(R.color.theme_color));
		_linePaint.setAntiAlias(true);
		_linePaint.setStyle(Style.STROKE);
		_linePaint.setStrokeCap(Cap.ROUND);
		_linePaint.setStrokeJoin(Join.ROUND);
		_linePaint.setStrokeWidth(6);
	}

	private void drawLineToTree(Canvas canvas) {

		GeodeticCoordinate myPosition;

		// get drawing offset
		@SuppressWarnings("unused")
		int screenOffsetLeft = _mapView.getLeft();
		@SuppressWarnings("unused")
		int screenOffsetTop = _mapView.getTop();

		// get tree screen point
		_mapView.getProjection().toMapPixels(_treeLocation, _tempPt);
		
		// get my current location
		myPosition = LocationProvider.getCurrent().pollFix();
	    // check if we know the last user's location 
		if (myPosition == null) 
			return; 
		else {
			// update current location
			_currentLocation = new GeoPoint(myPosition.getLatitude(), myPosition.getLongitude());
		}

		Point currentPoint = new Point();
	    _mapView.getProjection().toMapPixels(_currentLocation, currentPoint);
		
		Point treePt = new Point();
	    _mapView.getProjection().toMapPixels(_treeLocation, treePt);
	    
	    // The canvas matrix is saved here and restored after drawing, so resetting it to identity
	    // below does not carry over to later drawing.
	    canvas.save();
	    
	    float[] value = new float[9];
	    Matrix m = new Matrix();
	    canvas.getMatrix(m);
	    m.getValues(value);
	    
	    canvas.setMatrix(new Matrix());
	    
	    // Indices 2 and 5 of a Matrix value array hold the x and y translation. Only these are
	    // added back by hand, so any scale or rotation in the canvas matrix is left out of the
	    // line; for example, a translation of (-300, 120) moves map pixel (500, 400) to screen
	    // (200, 520).
	    float valueLeft = value[2];
	    float valueTop = value[5];
	    
	    canvas.drawLine(valueLeft + currentPoint.x, valueTop + currentPoint.y,
	    		valueLeft + treePt.x, valueTop + treePt.y, _linePaint);
	    
	    canvas.restore();	
	    
	}
	
	public long getTreeId() {
		return _treeId;
	}
	
	/**
	 * Navigate (shown as the stop button) stops navigation. Edit (the Compass button) opens CompassActivity with the tree id and both
	 * coordinates of the tree.
	 */
	private void showCompassMenu(int x, int y) {

		// create menu
		ListItem item = new ListItem(3, "tree", null, -1);
		PopupMenu actionMenu = new PopupMenu(_context, 1,
				_treeId, _mapActivity, null);
		String cancelNavigation = _context.getString(R.string.compass);
		actionMenu.addItem(item, cancelNavigation);
		actionMenu.setActionListener(new PopupMenu.ActionListener() {

			@Override
			public void onNavigateClick(PopupMenu sender, int itemIndex,
					int actionIndex) {
				// cancel navigation (from popup menu)
				_mapActivity.stopNavigation(false);
			}

			@Override
			public void onMoveClick(PopupMenu sender, int itemIndex,
					int actionIndex) {
				// do nothing
			}

			@Override
			public void onEditClick(PopupMenu sender, int itemIndex,
					int actionIndex) {
				// compass (from popup menu)
				Intent intent = new Intent(_context, CompassActivity.class);
				intent.putExtra("NAVIGATION_ITEM_ID", _treeId);
				// Coordinates go out in decimal degrees: an E6 value of 52123456 divided by 1E6
				// gives 52.123456.
				intent.putExtra("NAVIGATION_LAT", _treeLocation.getLatitudeE6() / 1E6);
				intent.putExtra("NAVIGATION_LON", _treeLocation.getLongitudeE6() / 1E6);
				_context.startActivity(intent);
			}

			@Override
			public void onRouteClick(PopupMenu sender, int itemIndex,
					int actionIndex) {
				// do nothing
			}
			
		});

		// The menu is shown only when a map view is known; draw refreshes _mapView on each pass,
		// so the menu anchors to the view last drawn.
		if (_mapView != null) {
			actionMenu.showAt(x, y, 0, 0, _mapView);
		}
		
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		_mapView = mapView;
		if (_treeLocation != null) {
			// A latitude or longitude of exactly 0 skips drawing.
			if ((_treeLocation.getLatitudeE6() != 0) && (_treeLocation.getLongitudeE6() != 0))
				drawLineToTree(canvas);
		}
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		
		final MapView.Projection proj = mapView.getProjection();
		proj.fromPixels(event.getX(), event.getY());
		
		// select object at point of touch
		List<GeoPoint> point = new ArrayList<GeoPoint>();
		// Five corners, with the first repeated to close the ring, form a 50 by 50 pixel square
		// centred on the touch, converted to geographic points.
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() - 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() + 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 25, event.getY() + 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 25, event.getY() - 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() - 25));
		
		// The segment runs from the last drawn position to the tree, so a hit anywhere along it
		// counts, not just near the tree.
		List<GeoPoint> line = new ArrayList<GeoPoint>();
		line.add(_currentLocation);
		line.add(_treeLocation);
		
		if (Utils.polygonsIntersect(point, line)) {
			showCompassMenu((int)event.getX(), (int)event.getY());
			// Returning true consumes the tap; a miss returns false so other overlays can handle
			// it.
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same square and segment test as onSingleTapConfirmed but opens no menu; returns a
	 * list with the tree id on a hit, else an empty list.
	 */
	public ArrayList<Integer> getIdsAt(MotionEvent event, MapView mapView) {
		
		final MapView.Projection proj = mapView.getProjection();
		
		// select object at point of touch
		List<GeoPoint> point = new ArrayList<GeoPoint>();
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() - 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() + 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 25, event.getY() + 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 25, event.getY() - 25));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 25, event.getY() - 25));
		
		List<GeoPoint> line = new ArrayList<GeoPoint>();
		line.add(_currentLocation);
		line.add(_treeLocation);
		
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (Utils.polygonsIntersect(point, line)) {
			// The long id passes through a string to become an Integer; an id outside the int
			// range makes Integer.valueOf throw NumberFormatException.
			result.add(Integer.valueOf(String.valueOf(_treeId)));
		}
		
		return result;

	}
	
}
