/*
 * Makes a polygon drawn by GeoPolygonOverlay selectable and opens a per-tree action menu on tap.
 * onSingleTapConfirmed tests a square around the touch against getPoints(). Depending on
 * MapActivity's mode, visible views and the map view's select flags, it then consumes the tap,
 * broadcasts the tree id, or calls showActionMenu. The menu handlers look up the data set item and
 * its data set through DatabaseManager, and check SyncManager2 before marking the data set stale.
 * They then start tracking, editing, navigation or an external map app. _treeId stays -1 until
 * setTreeId is called.
 */
package app.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.entity.DataSet;
import app.entity.DataSetItem;
import app.core2.SettingsManager;
import app.core2.SyncManager2;
import app.formula.Utils;
import app.popup.ListItem;
import app.popup.PopupMenu;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;
import com.welvavex.urbanforestry.activity.MapActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TreeSelectOverlay2 extends GeoPolygonOverlay {

	// properties
	private transient Context _context;

	// actions
	private transient MapActivity _mapActivity = null;
	private transient WelvavexMapView _mapView;
	private PopupMenu _actionMenu = null;
	/**
	 * Shared by the menu handlers: it is true only from the point a move or edit passes its checks
	 * to the end of that handler, and both handlers clear it before returning normally.
	 */
	private transient boolean _busy = false;

	private long _treeId;
	private int _instanceNo;
	private int _selectionType;

	// constructor
	public TreeSelectOverlay2(Context context, 
			MapActivity mapActivity, WelvavexMapView mapView,
			boolean editPointLocationMode, boolean editPointPropertiesMode, int selectionMode) {
		super(context);
		this._context = context;
		this._mapActivity = mapActivity;
		this._mapView = mapView;
		// Location-editing mode makes the map view GPS-only and properties-editing mode makes it
		// editable; mapView must not be null here.
		this._mapView.setIsGpsOnly(editPointLocationMode);
		this._mapView.setIsEditable(editPointPropertiesMode);
		this._selectionType = selectionMode;

		_treeId = -1;
		_instanceNo = 0;
	}
	
	public int getSelectionType() {
		return _selectionType;
	}
	
	public int getInstanceNo() {
		return _instanceNo;
	}
	
	public long getTreeId() {
		return _treeId;
	}
	
	public void setEditable(boolean enabled){
		_mapView.setIsEditable(enabled);
	}
	
	public void setGpsOnly(boolean enabled) {
		_mapView.setIsGpsOnly(enabled);
	}
	
	public void setInstanceNo(int instanceNo) {
		_instanceNo = instanceNo;
	}
	
	public void setTreeId(long dbItemId) {
		_treeId = dbItemId;
	}
	
	private void showActionMenu(int x, int y) {

		// create menu
		ListItem item = new ListItem(3, "tree", null,
				_treeId);

		_actionMenu = new PopupMenu(_context, 1,
				_treeId, _mapActivity, Utils.GeometryType2.Polygon);

		String cancelNavigation = _context.getString(R.string.info);

		_actionMenu.addItem(item, cancelNavigation);

		_actionMenu.setActionListener(new app.popup.PopupMenu.ActionListener() {

			SyncManager2 syncManager;

			{
				syncManager = SyncManager2.getInstance(_context);
			}

			@Override
			public void onNavigateClick(app.popup.PopupMenu sender,
					int itemIndex, int actionIndex) {
				// navigate (from popup menu)
				ListItem item = _actionMenu.getItem(itemIndex);

				// Navigate and route ignore _busy and only clear it.
				_mapActivity.startNavigation(item.getTimestamp());
				_busy = false;
			}

			@Override
			public void onMoveClick(app.popup.PopupMenu sender,
					int itemIndex, int actionIndex) {
				// record tree track (from popup menu)
				final ListItem item = _actionMenu.getItem(itemIndex);

				if(_busy)
					return;

				DatabaseManager databaseManager = DatabaseManager
						.getInstance(_context);
				final DataSetItem dataSetItem = databaseManager
						.getDataSetItemById(item.getTimestamp());
				// An unknown item ends quietly; a missing data set shows the dataset_locked toast
				// instead.
				if (dataSetItem == null) 
				{ 
					_busy = false;
					return;
				}

				DataSet dataSet = databaseManager.getDataSetById(dataSetItem
						.getDataSetId());
				if (dataSet == null) {
					Toast.makeText(_context,
							_context.getString(R.string.dataset_locked),
							Toast.LENGTH_SHORT).show();
					_busy = false;
					return;
				}
				// A data set that SyncManager2 ignores is refused with a dialog before _busy is
				// set, so the flag stays false.
				if (syncManager.isIgnored(dataSet.getNotes())) {
					_mapActivity.showErrorDialog(R.string.warning,
							R.string.record_locked, R.string.ok);
					return;
				}
				_busy = true;

				// tag next button with action
				((Button) _mapActivity.findViewById(R.id.btn_addTree_next))
						.setTag(R.string.actions, "1");

				// set geo path / store in settings
				String geoPath = "";
				for (GeoPoint p : getPoints()) {
					if (!geoPath.equals(""))
						geoPath += " ";
					geoPath += String.format("%.6f", p.getLatitudeE6() / 1E6) + " "+ String.format("%.6f", p.getLongitudeE6() / 1E6);
				}
				// The path is stored in settings and the data set is marked stale before
				// startTrack receives the same path and the item id.
				SettingsManager.setGeoPath(geoPath, _context);

				syncManager.addStaleId(dataSet.getNotes());

				_mapActivity.setLayoutItemId(dataSetItem.getKey());
				_mapActivity.startTrack(geoPath, item.getTimestamp());

				_mapActivity.hideRecordLayer();
				_busy = false;
			}

			@Override
			public void onEditClick(app.popup.PopupMenu sender,
					int itemIndex, int actionIndex) {
				// edit attribute values (from popup menu)
				ListItem item = _actionMenu.getItem(itemIndex);
				
				if(_busy)
					return;

				DatabaseManager databaseManager = DatabaseManager
						.getInstance(_context);

				DataSetItem dataSetItem = databaseManager
						.getDataSetItemById(item.getTimestamp());

				if (dataSetItem == null) {
					Toast.makeText(_context,
							_context.getString(R.string.dataset_locked),
							Toast.LENGTH_SHORT).show();
					_busy = false;
					return;
				}
				
				// The section category is read before the data set checks, using the item's
				// description as the section name.
				String sectionName = databaseManager.getSectionByName(dataSetItem.getDescription()).getCategory();

				// determine validty of dataset item
				boolean validDataSetItem = true;
				DataSet dataSet = databaseManager.getDataSetById(dataSetItem
						.getDataSetId());
				if (dataSet == null) {
					validDataSetItem = false;
					Toast.makeText(_context,
							_context.getString(R.string.dataset_locked),
							Toast.LENGTH_SHORT).show();
				}

				// Both a missing data set and an item type that MapActivity rejects end here; only
				// the first shows a toast.
				if (!validDataSetItem || !_mapActivity.isValidItemType()) {
					_busy = false;
					return;
				}

				if (syncManager.isIgnored(dataSet.getNotes())) {
					_mapActivity.showErrorDialog(R.string.warning,
							R.string.record_locked, R.string.ok);
					return;
				}
				syncManager.addStaleId(dataSet.getNotes());
				
				_busy = true;

				// calling intent
				Intent datasetIntent = new Intent(_mapActivity,
						DatasetEditorActivity.class);
				// The editor gets the data set's tag as the layout, its notes as the data set id,
				// the item's position as the instance number, and fields mode 1; request code 3
				// identifies the result to MapActivity.
				datasetIntent.putExtra("LAYOUT_ID",
						dataSet.getTag());
				datasetIntent.putExtra("SECTION_NAME", sectionName);
				datasetIntent.putExtra("DATASET_INSTANCE_NO",
						dataSetItem.getPosition());
				datasetIntent.putExtra("DATASET_ID",
						dataSet.getNotes());

				datasetIntent.putExtra("FIELDS_MODE", 1);
				_mapActivity.startActivityForResult(datasetIntent, 3);

				sender.dismiss();
				// startActivityForResult returns at once, so _busy is cleared while the editor is
				// still open.
				_busy = false;
			}

			@Override
			public void onRouteClick(app.popup.PopupMenu sender,
					int itemIndex, int actionIndex) {
				// open in map app (from popup menu)
				ListItem item = _actionMenu.getItem(itemIndex);
				_mapActivity.openInMapApp(item.getTimestamp());
				_busy = false;
			}
		});

		if (_mapView != null) {
			_actionMenu.showAt(x, y, 0, 0, _mapView);
		}

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		
		final MapView.Projection proj = mapView.getProjection();
		
		// select object at point of touch
		List<GeoPoint> point = new ArrayList<GeoPoint>();	
		// A closed ring of five points, with the first repeated, makes a 100 by 100 pixel square
		// around the touch, twice the size used in TreeCompassOverlay.
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() - 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() + 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 50, event.getY() + 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 50, event.getY() - 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() - 50));
		
		// Overlap is tested with the arguments in both orders, so a hit counts if either call
		// reports one.
		boolean selected = Utils.polygonOverlaps(point, getPoints());
		if (!selected) {
			selected = Utils.polygonOverlaps(getPoints(), point);
		}
		if (!selected) {
			return false;
		} else {
			// In select-by-polygon mode a hit returns false, leaving the tap to other handlers.
			if (_mapView.getIsSelectByPoly() == true) {
				return false;
			}
			
			MapActivity activity = _mapActivity;
			
			// bypass hit testing unless in map mode with no tree action or save pending
			if ((activity.mode != 1) 
					|| (activity.findViewById(R.id.tree_action).getVisibility() == View.VISIBLE)
					||((Button) activity.findViewById(R.id.btn_addTree_next)).getText().toString().equalsIgnoreCase(_context.getString(R.string.save))) {				
				return true;
			}
			
			if (activity.mode != 1) {				
				return true;
			}
			// In select mode the tree id goes out in a SELECTSHAPE broadcast instead of a menu.
			if (_mapView.getIsSelectMode()) {
				Intent intent = new Intent();
				intent.setAction("com.welvavex.urbanforestry.SELECTSHAPE");
				intent.putExtra("SELECT_TREE_ID", _treeId);
				activity.sendBroadcast(intent);
				return true;
			} else {
				// make sure we are not in the process of temporarily showing
				// the next button
				if (activity.isNextButtonShown()) {
					return true;
				}
			}
			showActionMenu((int)event.getX(), (int)event.getY());
			return true;
		}	
	}
	
	/**
	 * Applies the same square and two-way overlap test as onSingleTapConfirmed, without the mode
	 * checks; returns the tree id on a hit, else an empty list.
	 */
	public ArrayList<Integer> getIdsAt(MotionEvent event, MapView mapView) {
		
		final MapView.Projection proj = mapView.getProjection();
		proj.fromPixels(event.getX(), event.getY());
		
		// select object at point of touch
		List<GeoPoint> point = new ArrayList<GeoPoint>();	
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() - 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() + 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 50, event.getY() + 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() + 50, event.getY() - 50));
		point.add((GeoPoint) proj.fromPixels(event.getX() - 50, event.getY() - 50));
		
		ArrayList<Integer> result = new ArrayList<Integer>();
		boolean selected = Utils.polygonOverlaps(point, getPoints());
		if (!selected) {
			selected = Utils.polygonOverlaps(getPoints(), point);
		}
		// An id of 0 is never reported, though the initial -1 is; the string conversion throws
		// NumberFormatException for ids outside the int range.
		if (selected && getTreeId() != 0)
			result.add(Integer.valueOf(String.valueOf(getTreeId())));
		
		return result;
		
	}

}
