/*
 * Shows data-set records on an osmdroid map. Point records become markers (TreeItem, or
 * NodeMapItem when clustered) in this overlay's item list. Line and polygon records become
 * separate TreeSelectOverlay and TreeSelectOverlay2 overlays added to the map view. updateTrees
 * turns a record list into these, and reloadTrees asks TreeManager for a fresh list, which
 * TreeRefreshListener feeds back through updateTrees after clearing the items. draw prepares each
 * marker's icon once from database colors, then onDrawItem paints it with record and cluster
 * badges. A tap either opens a PopupMenu with edit, move, route and navigate actions or broadcasts
 * a SELECTSHAPE intent, which the receiver registered in the constructor uses to toggle the picked
 * state of the matching marker or shape in the activity's record names map.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.core2.SettingsManager;
import app.core2.SyncManager2;
import app.dataset.GeoLocation;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.Property;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.formula.BoundingBox;
import app.formula.GeoConvert;
import app.formula.Point2;
import app.formula.Utils;
import app.popup.ListItem;
import app.popup.PopupMenu;
import app.store2.DatabaseManager;
import app.tree.manager.TreeManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;
import com.welvavex.urbanforestry.activity.MapActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.safecanvas.ISafeCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Item overlay whose state is shared by the drawing pass, the loaders and the tap and popup
 * handlers. Most transient fields are per-frame or per-record scratch values.
 */
public class TreeOverlay extends MapItemsOverlay<MapItem> {

	/**
	 * Scratch drawable that updateTrees and draw reassign for each record. Whatever it holds when
	 * a TreeItem is built becomes that item's marker, so it must be set before each construction.
	 */
	public transient Drawable markerIcon;
	/**
	 * Set to a TreeTapHandler by the full constructor. While it is null, single taps on items are
	 * not consumed.
	 */
	public transient TreeTapListener tapListener;
	/**
	 * popupX, popupY, popupWidth and popupHeight are captured by showTreeBubble and read by
	 * onSingleTapConfirmed when it shows infoBubble.
	 */
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	/**
	 * Stays null until the full constructor assigns it after delegating to the four-argument
	 * constructor.
	 */
	public transient Context context = null;
	public transient WelvavexMapView mapView;
	/**
	 * Alternate marker given to each item through setEmptyMarker. It is reassigned together with
	 * markerIcon.
	 */
	public transient Drawable emptyIcon;
	public transient MapActivity activity = null;
	/**
	 * Holds 15 scaled by screen density, for example 30 at density 2.0. drawRecordBadge later sets
	 * its own text size on textPaint.
	 */
	public transient float textSize = 0;
	public transient TreeRefreshListener refreshListener = null;
	/**
	 * Listens for the SELECTSHAPE action and is registered on the activity by the full
	 * constructor.
	 */
	public BroadcastReceiver receiver = null;
	/**
	 * Reused buffer for projected map-pixel coordinates in onItemSingleTapUp.
	 */
	public transient Point screenPoint = new Point();
	/**
	 * Starts as a red fill, but drawClusterBadge permanently changes its color, style, stroke and
	 * text size the first time a badge is drawn.
	 */
	public transient Paint fillPaint = new Paint();
	public transient Paint textPaint = new Paint();
	/**
	 * Black 22 px paint used for the data set number in drawRecordBadge.
	 */
	public transient Paint countPaint = new Paint();
	public transient Paint outlinePaint = new Paint();
	/**
	 * -1 means no focus. When set, it holds a data set id (onMoveClick passes
	 * dsItem.getDataSetId()), and updateTrees and draw compare it with each record's data set id.
	 */
	public long focusedTreeId = -1;
	/**
	 * Set true by TreeTapHandler before showTreeBubble and false by PopupDismissListener.
	 * onSingleTapConfirmed shows the popup only while it is true.
	 */
	public boolean bubbleOpen = false;
	public TreeManager treeRepository = null;
	/**
	 * Visible map area, recomputed at the start of each updateTrees call. Point records outside it
	 * are skipped.
	 */
	public BoundingBox viewBox = null;
	public DatabaseManager treeDatabase = null;
	/**
	 * Set while onMoveClick or onEditClick is working. Both return at once if it is already true.
	 */
	public transient boolean actionInProgress = false;
	/**
	 * Passed as the type of the ListItem created in showTreeBubble.
	 */
	public String itemType = "tree";
	/**
	 * Id of the last item matched by getIdsAt or toggled by the receiver. onSingleTapConfirmed
	 * sends it as SELECT_TREE_ID.
	 */
	public long lastTappedTreeId = -1;
	/**
	 * Rebuilt by showTreeBubble on every tap and dismissed by reloadTrees.
	 */
	public PopupMenu infoBubble = null;
	/**
	 * Pixel position of the item currently being drawn, filled by draw through toMapPixels.
	 * onDrawItem and both badge methods position everything from this field, not from their point
	 * argument.
	 */
	public Point drawOffset = new Point();

	/**
	 * Installed as itemListener by the four-argument constructor, replacing whatever listener was
	 * passed in. Long press and down events are not consumed.
	 */
	public class TreeGestureHandler implements ItemGestureListener<MapItem> {
		@Override
		public boolean onItemLongPress(int index, MapItem item) {
			return false;
		}

		@Override
		public boolean onItemDown(final int index, final MapItem item) {
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(final int index, final MapItem item) {
			// Without a tap listener the tap falls through unhandled.
			if(tapListener  != null){
				if(item instanceof TreeItem){
					TreeItem treeItem = (TreeItem)item;
					GeoPoint point = treeItem.getPoint();
					long treeId = treeItem.getTreeId(); 
					// Projects the item to map pixels, which are then shifted into view
					// coordinates below.
					mapView.getProjection().toMapPixels(point, screenPoint);
					Drawable marker = treeItem.getDrawable();
					int markerWidth = marker.getIntrinsicWidth();
					int markerHeight = marker.getIntrinsicHeight();
					// compute offset to relative views
					int x = (mapView.getLeft() + (screenPoint.x - mapView.getScrollX())) + ((mapView.getWidth() / 2) - markerWidth);
					// Example for x: view left 0, projected x 500, scrollX 400, width 720 and
					// marker width 40 give 0 + 100 + 360 − 40 = 420. The popup anchor therefore
					// sits one marker width left of, and one marker height above, the projected
					// point.
					int y = (mapView.getTop() + (screenPoint.y - mapView.getScrollY())) + ((mapView.getHeight() / 2) - markerHeight);
					// Returning true consumes the tap so the base overlay does not handle it
					// again.
					tapListener.onTreeTap(treeId, x, y, item);
					return true;
				}
			}
			
			return false;
		}

		/**
		 * On release, the map centers on the item and the tap path runs again so the popup reopens
		 * at the new place. While the item is still moving, each step saves the current position
		 * through the repository.
		 */
		@Override
		public boolean onItemMoved(int index, MapItem item, boolean released) {
			if (item instanceof TreeItem) {
				GeoPoint point = ((TreeItem)item).getPoint();
				if (released) {
					activity.centerOnPoint(point);
					onItemSingleTapUp(index, item);
				} else {
					app.tree.manager.GeoPoint treePoint = new app.tree.manager.GeoPoint();
					// Microdegree integers are turned back into degrees, for example 45500000 /
					// 1E06 = 45.5.
					treePoint.setLatitude(point.getLatitudeE6() / 1E06);
					treePoint.setLongitude(point.getLongitudeE6() / 1E06);
					treePoint.setAltitude((double) point.getAltitude());
					treeRepository
							.saveGeoPoint(treePoint);
				}	
			}
			// Returns false on every path, so the base overlay continues its own move handling.
			return false;
		}
	}

	public long getFocusedTreeId() {
		return focusedTreeId;
	}


	/**
	 * Holds a data set id, which the focus filter in updateTrees and draw compares against.
	 */
	public void setFocusedTreeId(long focusedTreeId) {
		this.focusedTreeId = focusedTreeId;
	}


	public void setTapListener(TreeTapListener listener) {
		this.tapListener = listener;
	}


	/**
	 * Delegating constructor used by the full one. It also fetches the repository and database
	 * singletons that the rest of the class reads.
	 */
	public TreeOverlay(List<MapItem> items, Drawable defaultMarker, ItemGestureListener<MapItem> gestureListener,
			ResourceProxy resourceProxy) {
		super(items, defaultMarker, gestureListener, resourceProxy);
		// The gestureListener argument reaches only the super constructor; item gestures here go
		// to TreeGestureHandler.
		itemListener = new TreeGestureHandler();
		treeRepository = TreeManager.getInstance(context);
		treeDatabase = DatabaseManager.getInstance(context);
	}

	// Converts screen pixels to a map point for the given center and zoom level.
	public static GeoPoint getGeoPointFromPixels(int x, int y, long centerX, long centerY, int zoomLevel,
			int width, int height, MapView mapView) {
		// The zoom is passed as its distance below the map's maximum zoom. GeoConvert returns a
		// point in meters, which is then turned into degrees.
		Point2 pixelPoint = GeoConvert.transformPoint(x, y, mapView.getMaxZoomLevel() - zoomLevel, (int) centerX,
				(int) centerY, width, height, 0);
		double latitude = GeoConvert.metersToLatitude(pixelPoint.y);
		double longitude = GeoConvert.metersToLongitude(pixelPoint.x);
		return new GeoPoint(latitude, longitude);
	}
	
	/**
	 * Builds the overlay around an existing map view and activity. It configures paints, loads the
	 * initial records and registers the SELECTSHAPE receiver. Both null checks run after
	 * delegation, so the base overlay is already built when they throw IllegalArgumentException.
	 */
	public TreeOverlay(Context _context, List<DataSetItem> trees_, final WelvavexMapView mapView_, 
			final MapActivity activity_, boolean gpsOnly_,boolean editable_) {
		this(new ArrayList<MapItem>(), 
				_context.getResources().getDrawable(R.drawable.log), null, 
				new DefaultResourceProxyImpl(_context));
		if (mapView_ == null) {
			throw new IllegalArgumentException("mapView should not be null");
		}
		if (activity_ == null) {
			throw new IllegalArgumentException("activity should not be null");
		}

		this.context = _context;
		mapView = mapView_;
		// Pin index -1 serves as the empty marker until records replace it.
		emptyIcon = Utils.getPinDrawable(_context, -1);
		activity = activity_;
		gpsOnly = gpsOnly_;
		editable = editable_;

		fillPaint.setDither(true);
		fillPaint.setColor(Color.RED);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeWidth(5);

		outlinePaint.setDither(true);
		outlinePaint.setAntiAlias(true);
		// Density scale, for example 2.0 on a high-density screen, giving a text size of 30.
		final float scale = _context.getResources().getDisplayMetrics().density;
		textSize = scale * 15.0F;
		textPaint.setDither(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		
		// reloadTrees hands this listener to the repository so fetched records come back through
		// onTreesLoaded.
		refreshListener = new TreeRefreshListener();
		setTapListener(new TreeTapHandler());
		
		countPaint.setTextSize(22);
		countPaint.setStrokeWidth(5);
		countPaint.setAntiAlias(true);
		countPaint.setColor(Color.BLACK);

		// Must run after mapView and activity are assigned, because updateTrees reads both for the
		// view box, mode and buttons.
		updateTrees(true, trees_);
		
		// Handles the broadcast sent by onSingleTapConfirmed in select mode. For the id it
		// carries, it toggles the pick state of the matching marker in every TreeOverlay, or of
		// the first matching shape overlay, and updates the activity's record names map.
		receiver = new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// The key is the one onSingleTapConfirmed puts into the intent.
				long treeId =  intent.getExtras().getLong("SELECT_TREE_ID");

				// Map from record id to its data set notes. It marks which records are currently
				// picked.
				HashMap<Long, String> cacheNames = activity_.getRecordNames();
				// The data set's notes become the value stored on selection. If the record or data
				// set is missing, selection adds nothing, though deselection still removes.
				DataSetItem dsiTmp = treeDatabase.getDataSetItemById(treeId);
				DataSet curDs = null;
				
				if (dsiTmp != null){
					curDs = treeDatabase.getDataSetById(dsiTmp.getDataSetId());
				}
				// Every TreeOverlay is scanned because that branch ends with continue. The loop
				// stops at the first shape overlay whose id matches.
				for (Overlay overlay : mapView_.getOverlays()) {
					
					if(overlay instanceof TreeOverlay){
						TreeOverlay tree = (TreeOverlay)overlay;
						
						// The cast assumes every item in the list is a TreeItem.
						for(MapItem item : tree.mItemList){
							TreeItem titem = (TreeItem)item;
							
							if(titem.getTreeId() ==  treeId){
								
								// A second read of the activity's names map. It is edited in step
								// with cacheNames and written back at the end of this branch.
								HashMap<Long, String> cacheNames1 = activity_.getRecordNames();
								
								// Toggle: a picked marker gets its normal marker back and its id
								// removed. Otherwise it gets pin index 99 and an entry keyed by
								// its id.
								if(titem.isPicked()){
									titem.setMarker(titem.getNormalMarker());
									item.setPicked(false);
									
									cacheNames.remove(titem.getTreeId());
									cacheNames1.remove(titem.getTreeId());
								}else{
									titem.setMarker(Utils.getPinDrawable(context, 99));
									item.setPicked(true);
									
									if(curDs != null){
										cacheNames.put(titem.getTreeId(), curDs.getNotes());
									}
									
									// The containsKey check keeps an existing name from being
									// overwritten.
									if(curDs != null && !cacheNames1.containsKey(titem.getTreeId())){
										cacheNames1.put(titem.getTreeId(), curDs.getNotes());
									}
								}
								
								activity_.setRecordNames(cacheNames1);
								
								lastTappedTreeId = titem.getTreeId();
								
								mapView_.invalidate();
								// Only the first item with this id in each overlay is toggled.
								break;
							}
						}
						// Skips the shape branches, which only apply to TreeSelectOverlay2 and
						// TreeSelectOverlay.
						continue;
					}
					if(overlay instanceof TreeSelectOverlay2){
						TreeSelectOverlay2 poly = (TreeSelectOverlay2)overlay;
						if(poly.getTreeId() !=  treeId){
							continue;
						}
						
						// Membership in the names map decides the toggle. Present means restore
						// the color from its selection type at width 4 and remove the id; absent
						// means cyan at width 10 and add the notes.
						if(cacheNames != null && cacheNames.containsKey(treeId)){
							poly.setColor(poly.getSelectionType());
							poly.setStrokeWidth(4.0F);
							
							cacheNames.remove(treeId);
						}else{
							poly.setColor(Color.CYAN);
							poly.setStrokeWidth(10.0F);
							
							if(curDs != null){
								cacheNames.put(treeId, curDs.getNotes());
							}
						}
						
						// Removing and re-adding moves the shape to the end of the overlay list,
						// which is drawn last.
						mapView_.getOverlays().remove(poly);
						mapView_.invalidate();
						mapView_.getOverlays().add(poly);
					}else{
						// Any other overlay type is passed over.
						if(!(overlay instanceof TreeSelectOverlay)){
							continue;
						}
						
						TreeSelectOverlay line = (TreeSelectOverlay)overlay;
						if(line.getTreeId() !=  treeId){
							continue;
						}
						
						// Same toggle as for polygons, with widths 9 when restored and 16 when
						// highlighted.
						if(cacheNames != null && cacheNames.containsKey(treeId)){
							line.setColor(line.getMode());
							line.setStrokeWidth(9.0F);
							
							cacheNames.remove(treeId);
						}else{
							line.setColor(Color.CYAN);
							line.setStrokeWidth(16.0F);
							
							if(curDs != null){
								cacheNames.put(treeId, curDs.getNotes());
							}
						}
						
						mapView_.getOverlays().remove(line);
						mapView_.invalidate();
						mapView_.getOverlays().add(line);
					}
					// Reached only after a matching shape has been handled. Breaking here also
					// stops the for-each right after the overlay list was changed.
					break;
				}
				
				// Writes back the map that holds the shape toggles.
				activity_.setRecordNames(cacheNames);
				
				refreshActivityState();
			}
			
		};
		// Any exception from registration is caught and ignored, so construction still finishes.
		try{
			IntentFilter filter = new IntentFilter("com.welvavex.urbanforestry.SELECTSHAPE");
			activity_.registerReceiver(receiver, filter);
		}catch(Exception e){
			
		}
		
	}

	/**
	 * Builds a clusterable marker for a point record. Its pin color follows the activity's
	 * selected color index, and mutate gives it its own drawable state so later color filters stay
	 * on this marker. Both hotspots sit at the bottom center.
	 */
	public final NodeMapItem createTreeMarker(GeoPoint tree, DataSetItem item) {
		int dataColorIndex = activity.getSelectedIndex();
		Drawable selectedIcon = Utils.getPinDrawable(context, dataColorIndex).mutate();

		NodeMapItem treeMarker = new NodeMapItem(selectedIcon, tree,
				item.getId(), true , 0.0F);
		OverlayItem.HotspotPlace anchor = OverlayItem.HotspotPlace.BOTTOM_CENTER;
		treeMarker.setEmptyHotspot(anchor);
		treeMarker.setEmptyMarker(emptyIcon);
		treeMarker.setDragging(false);
		treeMarker.setState(dataColorIndex);
		treeMarker.setMarkerHotspot(anchor);
		return treeMarker;
	}

	/**
	 * The point argument is not used; the marker is drawn at drawOffset. A NodeMapItem with its
	 * selected flag set is either hidden inside a cluster or is a cluster anchor, and neither
	 * draws its own marker; drawClusterBadge draws the cluster image for anchors. Badges are drawn
	 * only for visible TreeItems.
	 */
	@Override
	public void onDrawItem(Canvas canvas, MapItem item, Point point) {
		boolean isNode = item instanceof NodeMapItem;
		if (!(isNode && ((NodeMapItem) item).selected)) {
			super.onDrawItem(canvas, item, drawOffset);
		}
		if (!(item instanceof TreeItem)) {
			return;
		}
		TreeItem treeItem = (TreeItem) item;
		if (!treeItem.isVisible()) {
			return;
		}
		if (treeItem.isSelected()) {
			drawRecordBadge(canvas, item);
		}
		if (isNode) {
			drawClusterBadge(canvas, item);
		}
	}

	/**
	 * The contains check keeps the overlay from being added twice.
	 */
	public void setOverlayVisible(boolean visible) {
		if (visible) {
			if (!mapView.getOverlays().contains(this)) {
				mapView.getOverlays().add(this);
			}
		} else {
			mapView.getOverlays().remove(this);
		}
	}

	/**
	 * Finds the item whose id is the repository's current id, stops its dragging and, if a new
	 * center is given, moves it there. Returns whether a match was found. i stays -1 only when
	 * mItemList is empty, so an empty list returns false without repopulating. Any other list is
	 * repopulated and redrawn, even when nothing matched.
	 */
	public boolean selectCurrentTree(boolean redraw,GeoPoint newCenterPoint){
		long currentId = treeRepository.getCurrentId();
		
		if(currentId == -1){
			return false;
		}
		
		boolean selected = false;
		int i = -1;
		
		for(MapItem item : mItemList){
			TreeItem titem = (TreeItem)item;
			i++;
			if(titem.getTreeId() !=  currentId){
				continue;
			}
			else{
				item.setDragging(false);
				if(newCenterPoint != null){
					titem.setPoint(newCenterPoint);
				}
				selected = true;
				break;
			}
		
		}
		if(i == -1){
			return selected;
		}
		
		populate();
		if(mapView != null){
			// postInvalidate queues a redraw and may be called off the UI thread.
			mapView.postInvalidate();
		}
		
		return selected;
	}
	
	/**
	 * Finds the item with this id and stops its dragging. -1 returns false at once. Repopulation
	 * follows the same rule as in selectCurrentTree: an empty list skips it.
	 */
	public boolean deselectTree(boolean redraw,long treeId){
		
		if(treeId == -1){
			return false;
		}
		
		boolean deselected = false;
		int i = -1;
		for(MapItem item : mItemList){
			TreeItem titem = (TreeItem)item;
			i++;
			if(titem.getTreeId() ==  treeId){
				item.setDragging(false);
				deselected = true;
				break;
			}
		}
		if(i == -1){
			return deselected;
		}
		populate();
		if(mapView != null){
			mapView.postInvalidate();
		}
				
		return deselected;
	}

	public final void refreshActivityState() {
		activity.refreshState();
	}

	/**
	 * Starts an asynchronous reload for the current visible area. Mode, selected color index, data
	 * set id, extra attributes and format strings are passed through to the repository, and
	 * results arrive in TreeRefreshListener.onTreesLoaded.
	 */
	public void reloadTrees(long dataSetId, ArrayList<Property> addAttrs, ArrayList<String> formatStrings) {
		if(infoBubble != null){
			infoBubble.dismiss();
		}
		// The local box shadows the field; the field is refreshed later by updateTrees.
		BoundingBox viewBox= getMapViewBox(mapView, activity);
		treeRepository.setController(refreshListener);
		treeRepository.startFetch (activity,activity.mode,activity.getSelectedIndex(), viewBox, dataSetId, addAttrs, formatStrings );
	}
	
	/**
	 * Turns records into map content. Point records become markers, either clustered or plain, and
	 * shape records become TreeSelectOverlay or TreeSelectOverlay2 overlays. A null list returns
	 * without change, while an empty list still repopulates, redraws and updates the feature
	 * count.
	 */
	public void updateTrees( boolean redraw, List<DataSetItem> trees)  {
		long startTime = System.currentTimeMillis();
		if(trees == null){
			return;
		}
		viewBox = getMapViewBox(mapView, activity);
		
		// For example, mode 1 at zoom 18 gives true. Zoom 21, or mode 2, gives false and sends
		// every record to the plain-marker branch below.
		boolean showOverlaps = activity.mode != 2 && 
				this.mapView.getZoomLevel() <= 20;
		HashMap<Long, String> cacheNames = activity.getRecordNames();
		Log.i("UFContentProvider", "UpdateTree()-> no of trees for drawing is " + trees.size());
		// Its tag under R.string.actions drives the focus filter. onMoveClick sets it to "1".
		Button nextButton = (Button)this.activity.findViewById(R.id.btn_addTree_next);

		// Records without an id get sequential ids starting at 1; two such records become 1 and 2.
		long nextId = 1;
		
		// Empty until the first layout lookup. It acts as a once-per-call flag, so layout title
		// and status color settings come from the first record that reaches a lookup.
		String layoutName = "";
		boolean addStatusColors = false;
		
		for (DataSetItem dsi: trees) {
			if(dsi == null){
				continue;
			}
			if(dsi.getId() == null){
				dsi.setId(nextId);
				nextId = nextId + 1;
			}
			
			long id = dsi.getId();
			int colorId = activity.getSelectedIndex();
			GeoPoint point  = null;
			// Records in a work-order section count as selected. They skip the cluster path and
			// show a route action in the popup.
			boolean selected = treeDatabase.isWorkOrderSection(dsi.getDescription()); 
			// Records with a null or empty value are skipped entirely.
			if(dsi.getValue() != null && !dsi.getValue().equals("")){
				
				// Cluster and shape path: overlaps are shown, the record is not a work order and
				// it is not the repository's current record.
				if((showOverlaps && !selected && treeRepository.getCurrentId() !=  id)){
					
					if (dsi.getValue() == null){
						continue;
					}
					
					AttributeDefinition layoutItem = treeDatabase.getLayoutItemByName(dsi.getKey());
					
					// The location XML is parsed using the record's layout definition. A null
					// result means the record is skipped.
					GeoLocation locr = GeoLocation.fromLocationXml(dsi.getValue(), layoutItem);
					
					if(locr == null){
						continue;
					}
					
					// Coordinate text marks a shape. gpsOnly becomes true when the collection
					// method is WayPoint or Automatic, and the activity gets the same value.
					if(locr.getCoordinateText() != null){
						gpsOnly = layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.WayPoint.name()) ||
								layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.Automatic.name());
						
						activity.setGpsOnly(gpsOnly);
						
						if (layoutName.equals("")){
							DataSet ds = treeDatabase.getDataSetById(dsi.getDataSetId());	
							AppSettings al = treeDatabase.getLayoutByName(ds.getTag());
							
							layoutName = al.getTitle();
							
							String statusExpression = al.getStatusExpression(), 
									statusColorList = al.getStatusColors();
							
							// Status colors are enabled only when both the expression and the
							// color list are non-empty.
							if(statusExpression != null && 
									!statusExpression.equals("") &&
									statusColorList != null &&
									!statusColorList.equals("")){
								addStatusColors = true;
							}
						}
						
						// Polygon: colored by the record's own color index. When status colors are
						// on, the data set notes are mapped through lookupRangeValue and
						// uppercased to pick the status color.
						if (layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())){
							
							int selectedColorApp = treeDatabase.getItemColorIndex(id);
							
							TreeSelectOverlay2 poly = new TreeSelectOverlay2(context, activity, mapView, gpsOnly, editable, Utils.getSelectedTreeColor(context, selectedColorApp));
							
							poly.setPoints(locr.getCoordinateList());
							Utils.setTreeColors(context, poly, selectedColorApp);
							
							poly.setTreeId(id);
							
							if(addStatusColors) {
								DataSet tmpDs = treeDatabase.getDataSetById(dsi.getDataSetId());
								String tmpNotes = tmpDs.getNotes();
								tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
								Utils.setStatusColors(context, poly, tmpNotes.toUpperCase());
							}
							
							if(mapView != null){
								
								// Any existing polygon with the same id is removed first, so a
								// reload replaces the shape instead of adding a second one. The
								// break comes right after the removal, before the loop would step
								// on.
								for(Overlay overlay : mapView.getOverlays()){
									if(overlay instanceof TreeSelectOverlay2){
										
										TreeSelectOverlay2 tmpPoly = (TreeSelectOverlay2)overlay;
										
										if(tmpPoly.getTreeId() ==  id){
											mapView.getOverlays().remove(overlay);
											break;
										}
									}
								}
								
								// A record already in the names map is drawn picked, cyan at width
								// 10, matching the receiver's toggle.
								if(cacheNames.containsKey(id)){
									poly.setColor(Color.CYAN);
									poly.setStrokeWidth(10.0F);
								}
								
								DataSetItem tempDs =  treeDatabase.getDataSetItemById(poly.getTreeId());
								
								// With a focused data set only its shapes are shown while the next button is tagged "1"
								if(focusedTreeId == -1 || 
										!nextButton.getTag(R.string.actions).equals("1") ||
										focusedTreeId == tempDs.getDataSetId().longValue() &&
										nextButton.getTag(R.string.actions).toString() != null &&
										nextButton.getTag(R.string.actions).equals("1")){
									// Example: with focusedTreeId 7 and the tag "1", only shapes
									// whose data set id is 7 are added. With focusedTreeId -1, or
									// any other tag, every shape is added.
									mapView.getOverlays().add(poly);
								}
							}
						}else if (layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name())){
							
							// Line: built like the polygon above, but with the line color helpers
							// and widths.
							int dataColorIndex = treeDatabase.getItemColorIndex(id);
							TreeSelectOverlay line = new TreeSelectOverlay(context, activity, mapView, gpsOnly, editable, Utils.getTreeColor(context, dataColorIndex));
							
							line.setPoints(locr.getCoordinateList());
							Utils.setTreeColor(context, line, dataColorIndex);
							line.setTreeId(id);
							if(addStatusColors) {
								DataSet tmpDs = treeDatabase.getDataSetById(dsi.getDataSetId());
								String tmpNotes = tmpDs.getNotes();
								tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
								Utils.setStatusColor(context, line, tmpNotes.toUpperCase());
							}
							
							if(mapView != null){
								for(Overlay overlay : mapView.getOverlays()){
									if(overlay instanceof TreeSelectOverlay){
										
										TreeSelectOverlay tmpLine = (TreeSelectOverlay)overlay;
										
										// As for polygons, an older line with the same id is
										// removed before the new one is added.
										if(tmpLine.getTreeId() ==  id){
											mapView.getOverlays().remove(overlay);
											break;
										}
									}
								}
								
								if(cacheNames.containsKey(id)){
									line.setColor(-16711681);
									line.setStrokeWidth(16.0F);
								}
								
								DataSetItem tempDs =  treeDatabase.getDataSetItemById(line.getTreeId());
								
								if(focusedTreeId == -1 || 
										!nextButton.getTag(R.string.actions).equals("1") ||
										focusedTreeId == tempDs.getDataSetId().longValue() &&
										nextButton.getTag(R.string.actions).toString() != null &&
										nextButton.getTag(R.string.actions).equals("1")){
									mapView.getOverlays().add(line);
								}
							}
						}
						// Shape records never produce a marker in this overlay.
						continue;
					}
					
					// Points are merged into clusters instead of being drawn one by one
					if(locr.getLatitude() != null && locr.getLongitude() != null){
						double latitude = Double.valueOf(locr.getLatitude());
						double longitude = Double.valueOf(locr.getLongitude());
						double accuracy = Double.valueOf(locr.getAccuracy());
						
						// Skipped only when both coordinates equal -1; a point with just one -1
						// coordinate still passes.
						if(latitude != -1 || longitude != -1){
							GeoPoint treePoint = new GeoPoint(latitude, longitude, accuracy);
							// contains takes longitude first, then latitude, both in microdegrees.
							// Points outside the view box are not clustered.
							if(viewBox.contains(treePoint.getLongitudeE6(), treePoint.getLatitudeE6())){
								NodeMapItem node = createTreeMarker(treePoint, dsi);
								// Picked state comes from the names map, and selected from the
								// work-order check. clusterNode always adds the node to the item
								// list.
								if(cacheNames.containsKey(dsi.getId())){
									node.setPicked(true);
								}
								node.setSelected(selected);
								clusterNode(node, mapView, trees.size());
							}
						}
					}
					
				}else{
					// Mode 2 values are plain "lat,lon[,alt]" text. "45.5,-73.6,12" gives altitude
					// 12, while "45.5," splits to a single element, because String.split drops
					// trailing empty strings, and is skipped.
					if(activity.mode == 2) {
						String[] latlon = dsi.getValue().split(",");
						if (latlon == null || latlon.length <= 1 || latlon[0].equals("") || latlon[1].equals("")) {
							Log.i("Map Tree OverLAy", "Returned " + latlon);
							continue;
						}
						double latitude = Double.valueOf(latlon[0]);
						double longitude = Double.valueOf(latlon[1]);
						// Without a third field the altitude stays -1.
						double altitude = -1;
						if (latlon.length > 2) {
							altitude = Double
									.valueOf(latlon[2]);
						}
						point = new GeoPoint(latitude, longitude,altitude);
						this.markerIcon = Utils.getPinDrawable(context, colorId).mutate();
						
						emptyIcon = Utils.getPinDrawable(context, -1);
					} else {
						
						// Other cases (zoom above 20, work-order records, the current record)
						// parse the location XML like the cluster path.
						AttributeDefinition layoutItem = treeDatabase.getLayoutItemByName(dsi.getKey());
						
						GeoLocation locr = GeoLocation.fromLocationXml(dsi.getValue(), layoutItem);
						
						if(locr == null){
							continue;
						}
						
						// Empty coordinate text means a single point.
						if(locr.getCoordinateText() == null ||
						   locr.getCoordinateText().equals("")){
							
							double latitude = Double
									.valueOf(locr.getLatitude());
							double longitude = Double
									.valueOf(locr.getLongitude());
							
							double accuracy = Double
									.valueOf(locr.getAccuracy());
							
							if(latitude == -1 && longitude == -1){
								continue;
							}
							
							point = new GeoPoint(latitude, longitude,accuracy);
							// Points outside the view box are dropped unless the record is the
							// repository's current one, which is kept even off-screen.
							if(!viewBox.contains(point.getLongitudeE6(), point.getLatitudeE6()) 
								&&  treeRepository.getCurrentId() != dsi.getId()){
								continue;
							}
							
							// A fresh mutated pin, so the status filter below changes only this
							// record's icon.
							this.markerIcon = Utils.getPinDrawable(context, colorId).mutate();
							
							if (layoutName.equals("")){
								DataSet ds = treeDatabase.getDataSetById(dsi.getDataSetId());	
								AppSettings al = treeDatabase.getLayoutByName(ds.getTag());
								
								layoutName = al.getTitle();
								
								String statusExpression = al.getStatusExpression(), 
										statusColorList = al.getStatusColors();
								
								if(statusExpression != null && 
										!statusExpression.equals("") &&
										statusColorList != null &&
										!statusColorList.equals("")){
									addStatusColors = true;
								}
							}
							
							// With status colors the icon is filtered by status and the empty
							// marker is the plain -1 pin. Without them both markers share one
							// drawable.
							if(addStatusColors) {
								DataSet tmpDs = treeDatabase.getDataSetById(dsi.getDataSetId());
								String tmpNotes = tmpDs.getNotes();
								tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
								
								Utils.setStatusColorFilter(context, markerIcon, tmpNotes);
								
								emptyIcon = Utils.getPinDrawable(context, -1);
							} else{
								emptyIcon = markerIcon;
							}
							
						}else{
							// Shapes reached on this path are added only when no overlay with the
							// same id exists yet. The cluster path replaces an existing one
							// instead.
							gpsOnly = layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.WayPoint.name()) ||
									layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.Automatic.name());
							
							activity.setGpsOnly(gpsOnly);
							
							if (layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())){
								
								colorId = treeDatabase.getItemColorIndex(id);
								
								TreeSelectOverlay2 poly = new TreeSelectOverlay2(context, activity, mapView, gpsOnly, editable, colorId);
								
								List<GeoPoint> coordinates = locr.getCoordinateList();
								poly.setPoints(coordinates);
								Utils.setTreeColors(context, poly, colorId);
								
								if(layoutName.equals("") ){
									DataSet ds = treeDatabase.getDataSetById(dsi.getDataSetId());	
									AppSettings al = treeDatabase.getLayoutByName(ds.getTag());
									
									layoutName = al.getTitle();
									
									String statusExpression = al.getStatusExpression(), 
											statusColorList = al.getStatusColors();
									
									if(statusExpression != null && 
											!statusExpression.equals("") &&
											statusColorList != null &&
											!statusColorList.equals("")){
										addStatusColors = true;
									}
								}
								
								if(addStatusColors) {
									DataSet tmpDs = treeDatabase.getDataSetById(dsi.getDataSetId());
									String tmpNotes = tmpDs.getNotes();
									tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
									Utils.setStatusColors(context, poly, tmpNotes.toUpperCase());
								}
								
								poly.setTreeId(id);
								
								// first vertex of the shape
								treeRepository.updatePoint(coordinates.get(0).getLatitudeE6() / 1E06, coordinates.get(0).getLongitudeE6() / 1E06, -1.0);
								
								if(mapView != null){
									
									boolean addOverLay = true;
									
									for(Overlay overlay : mapView.getOverlays()){
										
										if(overlay instanceof TreeSelectOverlay2){
											TreeSelectOverlay2 tmpPoly = (TreeSelectOverlay2)overlay;
											
											if(tmpPoly.getTreeId() ==  id){
												addOverLay = false;
												break;
											}
										}
									}
									
									if(addOverLay){
										mapView.getOverlays().add(poly);
									}
								}
							}else if(layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name())){
								
								colorId = treeDatabase.getItemColorIndex(id);
								
								TreeSelectOverlay line = new TreeSelectOverlay(context, activity, mapView, gpsOnly, editable, colorId);
								
								List<GeoPoint> coordinates = locr.getCoordinateList();
								
								line.setPoints(coordinates);
								Utils.setTreeColor(context, line, colorId);
								
								if(layoutName.equals("") ){
									DataSet ds = treeDatabase.getDataSetById(dsi.getDataSetId());	
									AppSettings al = treeDatabase.getLayoutByName(ds.getTag());
									
									layoutName = al.getTitle();
									
									String statusExpression = al.getStatusExpression(), 
											statusColorList = al.getStatusColors();
									
									if(statusExpression != null && 
											!statusExpression.equals("") &&
											statusColorList != null &&
											!statusColorList.equals("")){
										addStatusColors = true;
									}
								}
								
								if(addStatusColors) {
									DataSet tmpDs = treeDatabase.getDataSetById(dsi.getDataSetId());
									String tmpNotes = tmpDs.getNotes();
									tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
									Utils.setStatusColor(context, line, tmpNotes.toUpperCase());
								}
								
								line.setTreeId(id);
								
								// first vertex of the shape
								treeRepository.updatePoint(coordinates.get(0).getLatitudeE6() / 1E06, coordinates.get(0).getLongitudeE6() / 1E06, -1.0);
								
								if(mapView != null){
									
									boolean addOverLay = true;
									
									for(Overlay overlay : mapView.getOverlays()){
										
										if(overlay instanceof TreeSelectOverlay){
											TreeSelectOverlay tmpLine = (TreeSelectOverlay)overlay;
											
											if(tmpLine.getTreeId() ==  id){
												addOverLay = false;
												break;
											}
										}
									}
									
									if(addOverLay){
										mapView.getOverlays().add(line);
									}
								}
								
							}
							// After a shape, both drawables become the -1 pin. The TreeItem built
							// below still uses them, but only a Point geometry type adds it to the
							// list.
							this.markerIcon = Utils.getPinDrawable(context, -1);
							emptyIcon = Utils.getPinDrawable(context, -1);
						}
					}
					
					// The current record is placed at the location saved in settings, if one
					// exists, instead of its stored coordinates.
					if(treeRepository.getCurrentId() == id){
						app.tree.manager.GeoPoint locGeo = SettingsManager.getSavedLocation(context);
						if(locGeo != null){
							point = new GeoPoint(locGeo.getLatitude().doubleValue(), 
									locGeo.getLongitude().doubleValue(), locGeo.getAltitude().doubleValue());
						} 
					}
					
					// Built from whichever markerIcon the branches above left.
					TreeItem treeItem = new TreeItem(this.markerIcon, point, id, true , 0.0F);
					treeItem.setTreeId(id);
					treeItem.setEmptyMarker(emptyIcon);
					treeItem.setDragging(false);
					
					// The state is the color index when an icon exists, otherwise -1.
					if(this.markerIcon != null){
						treeItem.setState(colorId);
					}else{
						treeItem.setState(-1);
					}
					
					treeItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
					// The empty marker hangs from its top center while the main marker stands on
					// its bottom center.
					treeItem.setEmptyHotspot(OverlayItem.HotspotPlace.TOP_CENTER);
					
					treeItem.setSelected(selected);
					
					// Items marked highlighted are treated by draw as already prepared, so draw
					// does not rebuild their icons.
					if( activity.mode == 2){
						treeItem.setHighlighted(true);
					}
					
					if(treeRepository.getCurrentId() ==  treeItem.getTreeId()){
						treeItem.setDragging(false);
					}
					
					// Only add markers
					if(activity.getGeometryType() == Utils.GeometryType2.Point){
						mItemList.add(treeItem);
					}
				}
			}
		}
			
		// populate runs once, after all items are added.
		populate();
		if(mapView != null){
			mapView.postInvalidate();
		}
		Log.i("UFContentProvider", "Time taken for displaying trees " + (System.currentTimeMillis() - startTime));
		
		activity.updateFeatureCount();
	}
	
	// True if the tree is drawn as a hidden member of a cluster.
	public final boolean hasClusteredTree(long treeId){
		int size = this.mItemList.size();

		boolean clustered = false;

		// Scans from the end. Returns true at once when the item with this id is itself a
		// NodeMapItem with selected set, meaning hidden or a cluster anchor. Otherwise it reports
		// whether any node's children stack holds a TreeItem with this id; for example, an id
		// pushed under an anchor by clusterNode gives true.
		for (int i = size - 1; i >= 0; i--) {
			MapItem item1 = getItem(i);

			if (item1 instanceof NodeMapItem) {
				NodeMapItem treeItemNode = (NodeMapItem) item1;

				if (((TreeItem)item1).getTreeId() ==  treeId && treeItemNode.selected) {
					return true;
				}
				if (treeItemNode.children.size() > 0) {

					// Reads the stack through an array copy.
					Object[] ids = treeItemNode.children.toArray();

					for (int j = 0; j < ids.length; j++) {
						Object child = ids[j];
						if (child instanceof TreeItem &&
								((TreeItem)child).getTreeId() ==  treeId) {
							clustered = true;
							break;
						}
					}
				}
			}
		}
		
		return clustered;
	}

	/**
	 * Opens the info popup for a tapped marker, only in mode 1 while the tree_action view is not
	 * visible. Taps on clustered or anchor nodes, taps while the next button reads the save label,
	 * and taps in polygon select mode all end without action.
	 */
	public class TreeTapHandler implements  TreeTapListener{
		@Override
		public void onTreeTap(Object treeId,  int x, int y, MapItem item){
			
			DatabaseManager db = DatabaseManager.getInstance(context);
			
			if(item instanceof NodeMapItem){
				NodeMapItem treeItem = (NodeMapItem)item;
				if(treeItem.selected){
					return;
				}
			}
		
			if(activity.mode == 1
					&& activity.findViewById(R.id.tree_action).getVisibility() != View.VISIBLE){
				
				Button nextButton = (Button) activity.findViewById(R.id.btn_addTree_next);
				
				if(nextButton != null && nextButton.getText().toString().equalsIgnoreCase(context.getString(R.string.save))){
					return;
				}
				
				// In select mode without polygon selection nothing happens here;
				// onSingleTapConfirmed sends the SELECTSHAPE broadcast instead.
				if(mapView.getIsSelectMode()){							
					if(mapView.getIsSelectByPoly()){
						return;
					}
				} else{
					// Must be set before the popup is built, because onSingleTapConfirmed shows it
					// only while this flag is true.
					bubbleOpen = true;

					TreeItem titem = (TreeItem)item;
					
					showTreeBubble(titem, x, y, item);
				}
			}
		}
	}

	// Hides the marker under an overlapping cluster anchor, then adds it to the items.
	public void clusterNode(NodeMapItem treeItem, MapView mapView, int count){
		// The finally block adds the new node to mItemList on every exit, including the early
		// returns after joining a cluster.
		try {
			final Rect markerBounds = new Rect();
			final Rect projectionRect = new Rect();
			final Rect cloudOverlapRect = new Rect();
			
			final MapView.Projection projection = mapView
					.getProjection();
			final Point screenCoords = new Point();

			int marker_width = 0;

			for (Iterator<MapItem> i = this.mItemList
					.iterator(); i.hasNext();) {
				MapItem curItem = i.next();
				
				if(!(curItem instanceof NodeMapItem)){
					continue;
				}
				NodeMapItem node = (NodeMapItem)curItem;
				
				if (marker_width == 0) {
					Drawable marker = node.getDrawable();
					if (marker != null) {
						marker_width = (int) (marker.getIntrinsicWidth() * mScale);
					}
				}

				// Computes the bounds of the existing node, of the new node and of the existing
				// node's parent cluster marker, all in map pixels.
				markerBounds.set(0, 0, 0, 0);
				this.computeMarkerBounds(node, projection, markerBounds, screenCoords);
				projectionRect.set(0, 0, 0, 0);
				this.computeMarkerBounds(treeItem, projection, projectionRect,
						screenCoords);
				this.computeMarkerBounds(node.parent, projection,
						cloudOverlapRect, screenCoords);
				
				// When Rect.intersect returns true it shrinks projectionRect to the overlap, so
				// the cloud test below checks only that overlap area. Nodes already hidden are
				// never re-clustered.
				if (projectionRect.intersect(markerBounds)
						&& !treeItem.selected) {
					// An enabled node is a visible anchor: the new node is hidden and pushed onto
					// its children, and the anchor is flagged selected. Example: anchor A with a
					// 40×40 marker at (100,100) and a new node at (120,110) overlap, so A.children
					// becomes [B] and the badge reads 2.
					if (node.enabled) {

						treeItem.enabled = false;
						treeItem.selected = true;

						node.selected = true;
						node.children.push(treeItem);
						treeItem.parent = node;
						return;
					} else if (projectionRect.intersect(cloudOverlapRect)
							&& node.selected) {
						treeItem.enabled = false;
						treeItem.selected = true;
						treeItem.parent = node.parent;
						node.parent.children.push(treeItem);
						return;
					}
				}
			}

		} finally {
			mItemList.add( treeItem);
		}
		return;
	}

	/**
	 * Returns the ids of TreeItems inside a 150-pixel square centered on the touch.
	 * lastTappedTreeId ends as the last match in list order. Each id is converted through its
	 * decimal text, so an id above Integer.MAX_VALUE makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public ArrayList<Integer> getIdsAt(MotionEvent event, MapView mapView_) {
		
		final MapView.Projection pj = mapView_.getProjection();
		
		// square touch area around the event
		List<GeoPoint> boundingPoly = new ArrayList<GeoPoint>();
		
		boundingPoly.add((GeoPoint) pj.fromPixels(event.getX() - 75.0F, event.getY() - 75.0F));
		boundingPoly.add((GeoPoint) pj.fromPixels(event.getX() - 75.0F, event.getY() + 75.0F));
		boundingPoly.add((GeoPoint) pj.fromPixels(event.getX() + 75.0F, event.getY() + 75.0F));
		boundingPoly.add((GeoPoint) pj.fromPixels(event.getX() + 75.0F, event.getY() - 75.0F));
		// Repeats the first corner to close the ring passed to isPointInPolygon.
		boundingPoly.add((GeoPoint) pj.fromPixels(event.getX() - 75.0F, event.getY() - 75.0F));
		
		ArrayList<Integer> featureIds = new ArrayList<Integer>();
		
		for (MapItem item : mItemList) {
			if(item instanceof TreeItem){
				TreeItem tree = (TreeItem)item;
				// Items with id 0 are left out.
				if(tree.getTreeId() != 0 && Utils.isPointInPolygon(item.getPoint(), boundingPoly)){
					featureIds.add( Integer.valueOf(String.valueOf(tree.getTreeId())));
					lastTappedTreeId = tree.getTreeId();
				}
			}
		}
		return featureIds;
	}

	/**
	 * x and y are the view coordinates the popup anchors to, as computed in onItemSingleTapUp.
	 */
	public interface TreeTapListener {
		void onTreeTap(Object treeId,  int x, int y, MapItem item);
	}
	
	/**
	 * Repository callback for reloadTrees. A null result leaves the current items in place. The
	 * rebuild holds the same mItemList lock as draw, so a frame never sees a half-rebuilt list.
	 */
	public class TreeRefreshListener implements TreeManager.TreeListener {

		@Override
		public void onTreesLoaded(List<DataSetItem> result) {
			if(result == null){
				return;
			}
			synchronized (mItemList) {
				removeAllItems();
				updateTrees( true,result);
			}
		}
		
	}

	/**
	 * Draws the cluster image and count for anchors only, meaning enabled nodes with children. The
	 * image is centered horizontally on drawOffset with its bottom on it, and the count includes
	 * the anchor. Example: image 40×50 at mScale 1 and drawOffset (300,400) give bounds
	 * (280,350)-(320,400), and three children print "4" at (300,382).
	 */
	public final void drawClusterBadge(Canvas canvas, MapItem item) {
		NodeMapItem curItem = (NodeMapItem)item;
		
		if(curItem.enabled && curItem.children.size() > 0){
			Drawable cluster_image = context.getResources().getDrawable(R.drawable.cluster_image);
			int cluster_image_width = (int)(cluster_image.getIntrinsicWidth() * mScale);
			int mm_cluster_image_height = (int)(cluster_image.getIntrinsicHeight() * mScale);
			
			Rect oimg = new Rect(0, 0, 
					cluster_image_width, 
					mm_cluster_image_height);
			oimg.offset(0 - (cluster_image_width / 2), 
					-mm_cluster_image_height);
			
			int drawX = oimg.left + this.drawOffset.x;
			
			int drawY = oimg.top + this.drawOffset.y;
			
			int drawRight = oimg.right + this.drawOffset.x;
			
			int drawBottom = oimg.bottom + this.drawOffset.y;
			
			cluster_image.setBounds(drawX, drawY, 
					drawRight, 
					drawBottom);
			
			cluster_image.draw(canvas);
			
			String textToPrint = String.valueOf(curItem.children.size() + 1);
			
			Rect r = new Rect();
			
			fillPaint.getTextBounds(textToPrint, 0, textToPrint.length(), r);
			
			// These settings stay on the shared fillPaint after the badge is drawn.
			fillPaint.setColor(Color.BLACK);
			fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			fillPaint.setStrokeWidth(1);
			
			fillPaint.setTextSize(32);
			fillPaint.setTextAlign(Paint.Align.CENTER);
			
			int midX = (int) (drawX + drawRight) / 2;
			int midY = (int) (drawY + drawBottom) / 2;
			
			canvas.drawText(textToPrint,
					midX,
					midY + 7, 
					fillPaint);
		}
	}

	/**
	 * IndexOutOfBoundsException and NullPointerException from the base drawing are logged instead
	 * of propagating, so the frame ends without crashing.
	 */
	@Override
	public void drawSafe(ISafeCanvas canvas, MapView mapView_, boolean shadow) {
		try {
			super.drawSafe(canvas, mapView_, shadow);
		} catch (IndexOutOfBoundsException ie) {
			Log.e("MapTreeOverlay", ie.getMessage(), ie);
		} catch (NullPointerException ne) {
			Log.e("MapTreeOverlay", ne.getMessage(), ne);
		}
	}

	// Draws the record number bubble and the data set number next to the marker.
	public final void drawRecordBadge(Canvas canvas, MapItem item) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		TreeItem treeItem = (TreeItem) item;
		// Mode 2 shows no badges.
		if (activity.mode == 2) {
			return;
		}
		DataSetItem dataSetItem = db.getDataSetItemById(treeItem.getTreeId());
		int state = treeItem.getState();
		long recordNumber;
		// The badge shows the record's position plus one, for example position 4 prints "5". A
		// missing record, or a state equal to the default state, gives 0 and no badge.
		if (dataSetItem != null && state != DatabaseManager.getDefaultState()) {
			recordNumber = dataSetItem.getPosition().intValue() + 1;
		} else {
			recordNumber = 0L;
		}
		if (recordNumber <= 0L) {
			return;
		}
		List<DataSet> dataSets = db.getDataSetsForLayout(activity.getCurrentLayoutId(), activity.filteredDatasets);
		Rect bounds = item.getDrawable().getBounds();
		Drawable bubble = context.getResources().getDrawable(R.drawable.ic_bubble);
		int bubbleWidth = (int) (bubble.getIntrinsicWidth() * mScale);
		int bubbleHeight = (int) (bubble.getIntrinsicHeight() * mScale);
		Rect oimg = new Rect(0, 0, bubbleWidth, bubbleHeight);
		// Centers the bubble vertically on its origin and ends it at the origin. The offsets below
		// then move it right of the marker's right edge (subtracting −8 scaled units adds 8) and
		// 12 scaled units below its top.
		oimg.offset(-bubbleWidth, -bubbleHeight / 2);
		bubble.setBounds(oimg.left + drawOffset.x + bounds.right - (int) Utils.scaleFromDpi(-8.0F, context),
				oimg.top + drawOffset.y + bounds.top + (int) Utils.scaleFromDpi(12.0F, context),
				oimg.right + drawOffset.x + bounds.right - (int) Utils.scaleFromDpi(-8.0F, context),
				oimg.bottom + drawOffset.y + bounds.top + (int) Utils.scaleFromDpi(12.0F, context));
		bubble.draw(canvas);
		Rect textBounds = new Rect();
		String recordText = String.valueOf(recordNumber);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextSize(25.0F);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.getTextBounds(recordText, 0, recordText.length(), textBounds);
		// The number sits at the bubble's center, shifted 5 scaled units right and 14 down to
		// match the bubble offset.
		canvas.drawText(recordText,
				(oimg.left + oimg.right) / 2 + drawOffset.x + bounds.right - Utils.scaleFromDpi(-5.0F, context),
				(oimg.bottom + oimg.top) / 2 + drawOffset.y + bounds.top + Utils.scaleFromDpi(14.0F, context),
				textPaint);
		int index = 0;
		long dataSetNumber;
		// Finds the 1-based position of the record's data set in the filtered list, or 0 when
		// absent. For example, the third data set prints "3".
		while (true) {
			if (index >= dataSets.size()) {
				dataSetNumber = 0L;
				break;
			}
			if (dataSetItem.getDataSetId().equals(dataSets.get(index).getId())) {
				dataSetNumber = index + 1;
				break;
			}
			index++;
		}
		String dataSetText = String.valueOf(dataSetNumber);
		Rect countBounds = new Rect();
		countPaint.getTextBounds(dataSetText, 0, dataSetText.length(), countBounds);
		// Drawn left of drawOffset, with its right edge on it, and raised by two thirds of the
		// marker height; a 60 px marker gives 40 px.
		canvas.drawText(dataSetText, drawOffset.x - countBounds.right,
				drawOffset.y - (int) (bounds.height() / 1.5), countPaint);
	}

	/**
	 * Fills rect with the marker's bounds in map pixels. boundToHotspot places the marker relative
	 * to its anchor, and the result is then moved by the projected point. A null item or null
	 * marker leaves rect unchanged.
	 */
	public final Rect computeMarkerBounds(NodeMapItem item, MapView.Projection projection, Rect rect, Point point) {
		if (item == null) {
			return rect;
		}
		GeoPoint geoPoint = item.getPoint();
		Drawable marker = item.getDrawable();
		if (marker != null) {
			projection.toMapPixels(geoPoint, point);
			boundToHotspot(marker, item.getMarkerHotspot());
			marker.copyBounds(rect);
			rect.set(rect.left + point.x, rect.top + point.y, rect.right + point.x, rect.bottom + point.y);
		}
		return rect;
	}

	/**
	 * Returns the visible area as a box of microdegree corners, top-left then bottom-right, with
	 * longitude first. Before layout, when width and height are both 0, it uses the display size
	 * with the center and zoom saved in preferences, falling back to fixed default values.
	 */
	public final BoundingBox getMapViewBox(MapView mapView, MapActivity activity) {
		int height = mapView.getHeight();
		int width = mapView.getWidth();
		GeoPoint topLeft;
		GeoPoint bottomRight;
		if (width == 0 && height == 0) {
			// view not laid out yet: use the screen size and the saved map position
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			int screenWidth = defaultDisplay.getWidth();
			int screenHeight = defaultDisplay.getHeight();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// The saved center is stored in meters, the same unit GeoConvert uses for pixel
			// transforms.
			long centerX = preferences.getLong("M_CENTER_X", GeoConvert.longitudeToMeters(-79.381961));
			long centerY = preferences.getLong("M_CENTER_Y", GeoConvert.latitudeToMeters(43.652527));
			int zoomLevel = preferences.getInt("ZOOM_LEVEL", 1);
			topLeft = getGeoPointFromPixels(0, 0, centerX, centerY, zoomLevel, screenWidth, screenHeight, mapView);
			bottomRight = getGeoPointFromPixels(screenWidth, screenHeight, centerX, centerY, zoomLevel, screenWidth,
					screenHeight, mapView);
		} else {
			topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
			bottomRight = (GeoPoint) mapView.getProjection().fromPixels(width, height);
		}
		BoundingBox box = new BoundingBox(topLeft.getLongitudeE6(), topLeft.getLatitudeE6(), bottomRight.getLongitudeE6(), bottomRight.getLatitudeE6());
		Log.i("MapTreeOverlay", "getMapViewBox- Returned box = " + box.toString());
		return box;
	}
	
	/**
	 * Clears each remaining item's geometry, then empties the list. The cast assumes every item is
	 * a TreeItem.
	 */
	public void clearTrees(){
		removeAllItems();
				
		List<MapItem> f = this.mItemList;
		
		if (f != null) {
			for( MapItem item: f ){
				TreeItem treeItem = (TreeItem) item;
				if(treeItem != null){
					treeItem.clearGeometry();
				}
			}
			this.mItemList.clear();
		}
	}

	/**
	 * Walks backwards, unpicking each item and restoring its normal marker before asking the map
	 * to drop it and redraw.
	 */
	public void removeAllTreeMarkers(){
		for(int i = this.mItemList.size() - 1; i>=0; i--){
			MapItem overlay = getItem(i);
			if(overlay != null){
				overlay.setPicked(false);
				overlay.setMarker(overlay.getNormalMarker());

				mapView.getOverlays().remove(overlay);
				mapView.invalidate();
			} 
		}
	}
	
	public void removeShapeOverlays (MapView mapView){
		if(mapView != null){
			// After a removal, i is decremented so the element that shifted into slot i is checked
			// too. With [A, shape, shape, B], both shapes are removed.
			for (int i=0;i<mapView.getOverlays().size();i++){
				Overlay overlay = (Overlay) mapView.getOverlays().get(i);
				if (overlay instanceof TreeSelectOverlay2 ||
						overlay instanceof TreeSelectOverlay){
					mapView.getOverlays().remove(overlay);
					i--;
				}
			}
			
			mapView.invalidate();
		}
	}

	/**
	 * Clearing the flag stops later single taps from showing the popup again.
	 */
	private class PopupDismissListener implements PopupMenu.DismissListener {

		@Override
		public void onDismiss() {
			bubbleOpen = false;
		}
		
	}
	/**
	 * Handles popup buttons. The ListItem's timestamp is used as the record id throughout, and the
	 * sync manager answers lock checks and records stale ids.
	 */
	private class PopupActionListener implements PopupMenu.ActionListener {

		private SyncManager2 syncManager;

		public PopupActionListener(SyncManager2 syncManager) {
			this.syncManager = syncManager;
		}

		@Override
		public void onNavigateClick(PopupMenu dialog, int position, int colorId) {

			final ListItem item = infoBubble.getItem(position);
			activity.startNavigation(item.getTimestamp());
			actionInProgress = false;

		}

		/**
		 * Starts moving or editing a record on the map. It checks that the record and its data set
		 * exist and are not locked, marks the focus through the next button tag, and opens the
		 * editor or an external map. When the map is editable it also focuses the data set and
		 * centers on the record.
		 */
		@Override
		public void onMoveClick(PopupMenu dialog, int position, int colorId) {

			final ListItem item = infoBubble.getItem(position);

			if(actionInProgress){
				return;
			}
			final DatabaseManager db = DatabaseManager.getInstance(context);
			
			final DataSetItem dsItem = db.getDataSetItemById(item.getTimestamp());
			
			if(dsItem == null){
				actionInProgress = false;
				return;
			}
			
			DataSet curDs = db.getDataSetById(dsItem.getDataSetId());
			if(curDs == null){
				Toast.makeText(context, context.getString(R.string.dataset_locked), 
						Toast.LENGTH_SHORT).show();
				actionInProgress = false;
				return;
			}
			
			if(syncManager.isIgnored(curDs.getNotes())){
				activity.showAlert(R.string.warning, R.string.record_locked, R.string.ok);
				// Returns before actionInProgress is set.
				return;
			}
			
			final AttributeDefinition layoutItem = db.getLayoutItemByName(dsItem.getKey());

			editable = mapView.getIsEditable();
			gpsOnly = layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.WayPoint.name()) ||
					layoutItem.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.Automatic.name());
			
			actionInProgress = true;
			
			// Together with setFocusedTreeId below, this tag makes updateTrees and draw show only
			// the focused data set.
			activity.findViewById(R.id.btn_addTree_next).setTag(R.string.actions, "1");
			
			mapView.setIsGpsOnly(gpsOnly);
			
			activity.setGpsOnly(gpsOnly);
			activity.setAutoCenter(false); // Disable auto centering
			
			// Work-order records open in the map app. Others are edited unless they are hidden in
			// a cluster.
			if(!db.isWorkOrderSection(dsItem.getDescription())){ 
				if(hasClusteredTree(item.getTimestamp())){
					actionInProgress = false;
					return;
				}
				activity.editRecord(item.getTimestamp());
			}else{ 
				activity.openInMapApp(item.getTimestamp());
			}
			
			if(editable){
				setFocusedTreeId(dsItem.getDataSetId());
				
				syncManager.addStaleId(db.getDataSetById(dsItem.getDataSetId()).getNotes());
				
				final GeoLocation locr = GeoLocation.fromLocationXml(dsItem.getValue(), layoutItem);
				
				// A location that does not parse into numbers, or a null one, is ignored here.
				try{
					GeoPoint point = new GeoPoint (Double.valueOf(locr.getLatitude()).doubleValue(), 
							Double.valueOf(locr.getLongitude()).doubleValue());
					activity.centerOnPoint(point);
					// centerMap takes degrees, so the microdegree values are divided by 1E6.
					activity.centerMap(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
				}catch(Exception e){
					
				}
			}
			actionInProgress = false;
		}

		/**
		 * Opens DatasetEditorActivity for the record with request code 3, once the data set
		 * exists, the activity allows editing, the record is not locked and it is not clustered.
		 * The data set is marked stale before the editor opens.
		 */
		@Override
		public void onEditClick(PopupMenu dialog, int position, int colorId) {

			final ListItem item = infoBubble.getItem(position);

			if (actionInProgress) {
				return;
			}

			final DatabaseManager db = DatabaseManager.getInstance(context);

			final DataSetItem dsItem = db.getDataSetItemById(item.getTimestamp());
			
			if(dsItem == null){
				Toast.makeText(context, context.getString(R.string.dataset_locked), 
						Toast.LENGTH_SHORT).show();
				
				actionInProgress = false;
				return;
			}

			String sectionName = db.getSectionByName(dsItem.getDescription()).getCategory();
			
			DataSet curDs  = db.getDataSetById(dsItem.getDataSetId());
			
			// The toast is shown but the method goes on; the edit below needs a non-null data set
			// anyway.
			if(curDs == null){
				Toast.makeText(context, context.getString(R.string.dataset_locked), 
						Toast.LENGTH_SHORT).show();
			}

			if (curDs != null && activity.canEdit() ) {

				if(syncManager.isIgnored(db.getDataSetById(dsItem.getDataSetId()).getNotes())){
					activity.showAlert(R.string.warning, R.string.record_locked, R.string.ok);
					return;
				}			
				
				actionInProgress = true;
				if(hasClusteredTree(item.getTimestamp())){
					actionInProgress = false;
					return;
				}
				
				syncManager.addStaleId(db.getDataSetById(dsItem.getDataSetId()).getNotes());
				
				Intent intent = new Intent(activity, DatasetEditorActivity.class);
				intent.putExtra("LAYOUT_ID", curDs.getTag());
				intent.putExtra("SECTION_NAME", sectionName);
				intent.putExtra("DATASET_INSTANCE_NO", dsItem.getPosition());
				intent.putExtra("DATASET_ID", curDs.getNotes());
				intent.putExtra("FIELDS_MODE", 1);
				activity.startActivityForResult(intent, 3);
				
				dialog.dismiss();
				
				actionInProgress = false;
				return;
			}

			actionInProgress = false;
		}

		/**
		 * Opens the record in the external map app.
		 */
		@Override
		public void onRouteClick(PopupMenu dialog, int position, int colorId) {
			
			final ListItem item = infoBubble.getItem(position);
			activity.openInMapApp(item.getTimestamp());
			actionInProgress = false;
		}

	}
	/**
	 * Builds the popup for one record with a single ListItem, labeled route for work-order records
	 * and info otherwise. It only stores the anchor and size; onSingleTapConfirmed shows it later.
	 */
	public final void showTreeBubble(TreeItem titem, int x, int y, MapItem item) {

		ListItem listItem = new ListItem(
				3, 
				itemType, 
				null, 
				titem.getTreeId());
		
		infoBubble = new PopupMenu(
				context, 
				1, 
				titem.getTreeId(),
				activity,
				Utils.GeometryType2.Point
				);
		
		String actionText = "";
		
		if(titem.isSelected()){
			actionText = context.getString(R.string.route);
		}else{
			actionText = context.getString(R.string.info);
		}
		
		infoBubble.addItem(listItem, actionText);
		
		PopupActionListener actionListener = new PopupActionListener(SyncManager2.getInstance(context));
		infoBubble.setActionListener(actionListener);
		
		// position and size used when the popup is shown
		popupX = x;
		popupY = y;
		popupWidth = item.getWidth();
		popupHeight = item.getHeight();
	}

	/**
	 * Always consumes the tap. It shows the pending popup when one is open and the activity is not
	 * busy; otherwise, in mode 1 select mode, it broadcasts the last tapped id for the SELECTSHAPE
	 * receiver.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView_) {
		if (infoBubble != null && !activity.isBusy() && bubbleOpen) {
			infoBubble.showAt(popupX, popupY, popupWidth, popupHeight, mapView_);
			infoBubble.setDismissListener(new PopupDismissListener());
		} else if (activity.mode == 1 && mapView.getIsSelectMode()) {
			Intent intent = new Intent();
			intent.setAction("com.welvavex.urbanforestry.SELECTSHAPE");
			intent.putExtra("SELECT_TREE_ID", lastTappedTreeId);
			activity.sendBroadcast(intent);
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// Only the non-shadow pass draws.
		if (shadow)
			return;

		try {
			synchronized (mItemList) {
				// Clears the database's cached names once per frame.
				treeDatabase.clearCachedNames();
				
				MapView.Projection pj = mapview.getProjection();

				int size = mItemList.size() - 1;
				long startTime = System.currentTimeMillis();
				String recordName = "";
				final HashMap<Long, String> cacheNames = activity.getRecordNames();
				boolean addStatusColors = false;
				// Draws from the last item to the first, so earlier items end up on top.
				for (int i = size; i >= 0; i--) {
					
					MapItem item = getItem(i);
					
					// With no selected color index, both drawables are reset to the -1 pin for
					// every item.
					if(activity.getSelectedIndex() == -1){
						emptyIcon = this.markerIcon = Utils.getPinDrawable(context, -1);
					}
					
					TreeItem treeItem = null;

					if(item instanceof TreeItem && activity.mode == 1) {
						treeItem = (TreeItem)item;
						
						boolean isNodeItemSelected = false;
						if (item instanceof NodeMapItem) {
							isNodeItemSelected = ((NodeMapItem) item).selected;
						}
						
						// markers are prepared once, then flagged as highlighted
						if(!treeItem.isHighlighted() && !isNodeItemSelected){
							int colorIndex = treeDatabase.getItemColorIndex(treeItem.getTreeId());
							// Items without a color index are skipped this frame without being
							// drawn. They stay unprepared and are retried next frame.
							if(colorIndex == -1){
								continue;
							}
							
							DataSetItem dataSetItem = treeDatabase.getDataSetItemById(treeItem.getTreeId());
							AttributeDefinition layoutItem = treeDatabase.getLayoutItemByName(dataSetItem.getKey());
							
							// Non-point layouts get the empty -1 pin as their marker.
							if((layoutItem.getDescription() != null &&
									!layoutItem.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name()))){
								Drawable noneIcon = Utils.getPinDrawable(context, -1);
								markerIcon = noneIcon;
								
								emptyIcon = noneIcon;
								treeItem.setMarker(noneIcon);
							}else{
								if( cacheNames != null && cacheNames.containsKey(treeItem.getTreeId())) {
									item.setPicked(true);
								}
								
								// Picked items take pin index 99.
								if(item.isPicked()){
									markerIcon = Utils.getPinDrawable(context, 99);
									
									emptyIcon = Utils.getPinDrawable(context, -1);
									treeItem.setMarker(markerIcon);
								}else{
									
									markerIcon = Utils.getPinDrawable(context, colorIndex).mutate();
									
									// Once-per-frame flag: the layout title and status setting
									// come from the first prepared item.
									if(recordName.equals("")  ){
										DataSet ds = treeDatabase.getDataSetById(dataSetItem.getDataSetId());	
										
										AppSettings al = treeDatabase.getLayoutByName(ds.getTag());
										
										recordName = al.getTitle();
										
										String statusExpression = al.getStatusExpression(), 
												statusColorList = al.getStatusColors();
										
										if(statusExpression != null && 
												!statusExpression.equals("") &&
												statusColorList != null &&
												!statusColorList.equals("")){
											addStatusColors = true;
										}
									}
									
									// With status colors, the marker is pin index 9 filtered by
									// status. It is also stored as the normal marker if none
									// exists, so unpicking in the receiver can restore it.
									if(addStatusColors){
										DataSet tmpDs = treeDatabase.getDataSetById(dataSetItem.getDataSetId());
										String tmpNotes = tmpDs.getNotes();
										tmpNotes = Utils.lookupRangeValue(context, tmpNotes);
										
										Drawable mkrBkg = Utils.getPinDrawable(context, 9).mutate();
										
										Utils.setStatusColorFilter(context, mkrBkg, tmpNotes);
										
										emptyIcon = markerIcon;
										treeItem.setMarker(mkrBkg);
										
										if(treeItem.getNormalMarker() == null){
											treeItem.setNormalMarker(mkrBkg);
										}
									}else{
										emptyIcon = markerIcon;
										if(treeItem.getNormalMarker() == null){
											Drawable markerNone = Utils.getPinDrawable(context, colorIndex).mutate();
											treeItem.setNormalMarker(markerNone);
										}
										treeItem.setMarker(markerIcon);
									}
								}
							}
							// Marking the item highlighted keeps this preparation from running
							// again.
							treeItem.setState(colorIndex);
							treeItem.setHighlighted(true);
						}
					}
					
					// Sets drawOffset, which onDrawItem and the badges draw at.
					pj.toMapPixels(item.getPoint(), drawOffset);
					
					if(treeItem != null){
						
						DataSetItem dataSetItem = treeDatabase
								.getDataSetItemById(treeItem.getTreeId());
						
						Button nextButton = (Button) this.activity
								.findViewById(R.id.btn_addTree_next);
						
						// Same focus filter as for shapes in updateTrees. With focusedTreeId 7 and
						// the tag "1", only markers of data set 7 are drawn.
						if(focusedTreeId == -1 || 
								!nextButton.getTag(R.string.actions).equals("1") ||
								focusedTreeId == dataSetItem.getDataSetId().longValue() &&
								nextButton.getTag(R.string.actions).toString() != null &&
								nextButton.getTag(R.string.actions).equals("1")){
							onDrawItem(canvas, item, drawOffset);
						}
					}else{
						// Items that are not TreeItems, and all items outside mode 1, are drawn
						// unfiltered.
						onDrawItem(canvas, item, drawOffset);
					}
				}
				Log.i("UFContentProvider", "Time taken for drawing trees " +(System.currentTimeMillis()-startTime));
			}

		} catch (NullPointerException ne) {
			Log.i("Mso", ne.getMessage(), ne);
		} catch (IndexOutOfBoundsException ie) {
			Log.i("Mso", ie.getMessage(), ie);
		}
	}
	
}
