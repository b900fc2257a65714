/*
 * Builds a popup that shows one row per map feature, with a header and four action buttons, and
 * places it on screen next to an anchor rectangle. The constructor inflates the container layout.
 * Each addItem call looks the feature up through DatabaseManager, fills the row header through
 * bindHeader and setHeaderText, and sets the move button's label and state from the geometry type
 * and the feature's attribute definition. It then wires the clicks to the ActionListener and
 * appends the row to tracksContainer. showAt measures the content, decides whether it goes above
 * or below the anchor, places the arrow, picks an animation and shows the window. The
 * dismissHandled flag is shared between button clicks, showAt and onDismiss.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.formula.Utils;
import app.formula.FormulaEvaluator;
import app.dataset.FormController;
import app.store2.DatabaseManager;
import app.entity.DataSetItem;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;

import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Relies on the inherited popupWindow and windowManager fields, and on show, dismiss and
 * setContentView from DropdownPopup.
 */
public class PopupMenu extends DropdownPopup implements PopupWindow.OnDismissListener  {
	public View rootView;
	/**
	 * Selects the animation branch in applyAnimation; the values 1 to 5 are the modes listed
	 * there, and any other value leaves the animation style unchanged.
	 */
	public int alignMode;
	public ImageView arrowDown, arrowUp;
	public ViewGroup tracksContainer;

	
	public DismissListener dismissListener;
	public ActionListener    actionListener;
	/**
	 * Set to true by a button click just before dismiss(), and cleared again by showAt, so that
	 * onDismiss can tell button-driven closes from others.
	 */
	public boolean           dismissHandled;

	public Utils.GeometryType2 targetType = Utils.GeometryType2.Point;

	public List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Counts every child view added to tracksContainer, separators included, while itemCount
	 * counts only rows. For example, three rows in a horizontal menu give itemCount 3 and
	 * insertIndex 5.
	 */
	public int insertIndex;
	public int itemCount;
	/**
	 * Zero means not yet measured. The first showAt stores the measured width here, and later
	 * calls reuse it.
	 */
	public int cachedWidth = 0;
	
	public TextView titleText = null;
	public TextView infoText = null;

	public ImageView attribImage = null;
	/**
	 * Every addItem and bindHeader call looks up this same feature id.
	 */
	public long featureId = -1;
	public Activity activity = null;
	public Context context = null;
    public LayoutInflater inflater = null;
	/**
	 * Only the value 0 is checked: it adds separators between rows.
	 */
	public int menuType;

	/**
	 * Each callback receives this popup, the row's position in items and the ListItem's id.
	 */
	public interface ActionListener {
		void onEditClick(PopupMenu source, int pos, int actionId);
		void onMoveClick(PopupMenu source, int pos, int actionId);
		void onRouteClick(PopupMenu source, int pos, int actionId);
		void onNavigateClick(PopupMenu source, int pos, int actionId);
	}
	
	public static interface DismissListener {
		void onDismiss();
	}
	
	/**
	 * Registers this popup as the window's listener so that onDismiss can filter out closes
	 * triggered by a button before the supplied listener is called.
	 */
	public void setDismissListener(DismissListener listener) {
		setOnDismissListener(this);
		
		dismissListener = listener;
	}
		
	public PopupMenu(Context context, int type, long featureId , Activity activity, Utils.GeometryType2 targetType) {
		super(context);
		this.featureId = featureId;
		this.activity = activity;
		this.menuType = type;
        this.targetType = targetType;
        this.context = context;

		inflater = (LayoutInflater)context.getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);

		// Must run before any addItem call, because it sets tracksContainer and the arrow views
		// that the later methods use.
		inflateLayout(R.layout.popup_horizontal);
		// 5 = choose the animation from the arrow position
		alignMode  = 5;
		itemCount  = 0;
	}
	
	public void setActionListener(ActionListener listener){
		actionListener = listener;
	}
	
	public void addItem (final ListItem item, String title) {
		items.add(item);
		// The position is captured before itemCount advances, so each row's listeners report their
		// own index. This index stays equal to the item's index in items because a failed lookup
		// removes the item and leaves the counters alone.
		final int position = itemCount;
		final int actionId = item.getItemId();		
		
		final View container;
		container = inflater.inflate(R.layout.normal_popup, null);

		TypedValue tv = new TypedValue();
		// Resolves the theme attribute to a color resource id, which getColor then turns into the
		// row background.
		activity.getTheme().resolveAttribute(R.attr.backgroundColor, tv, true);
        container.setBackgroundColor(activity.getResources().getColor(tv.resourceId));
		Button moveButton = (Button)container.findViewById(R.id.btn_move);
		Button editButton = (Button)container.findViewById(R.id.btn_edit);
		Button navigateButton = (Button)container.findViewById(R.id.btn_navigate);
		Button routeButton = (Button)container.findViewById(R.id.btn_route);
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		
		DataSetItem dataSetItem = dbManager.getDataSetItemById(featureId);
		// With no stored item, nothing is added: the item is taken back out of items, and
		// itemCount and insertIndex are not advanced.
		if(dataSetItem == null)
		{
			items.remove(items.size() - 1);
			return;
		}
		bindHeader(featureId, null, container);
		String layout_name = dataSetItem.getKey();
		AttributeDefinition attribute = dbManager.getLayoutItemByName(layout_name);
		// For points, the move button is hidden when the alias is "false". Otherwise it reads
		// Collect for the waypoint collection method and Move for any other, and it is enabled
		// only when the layout's units flag is "true" and the edit_condition check passes.
		if(targetType == Utils.GeometryType2.Point){
			if(attribute != null){
				// Attribute def found
				if(attribute.getNameAlias().equalsIgnoreCase("false")){
					// Don't show the move button if the name alias = false
					moveButton.setVisibility(View.GONE);
				}else{
					if(attribute.getCollectionMethod().equalsIgnoreCase(Utils.MapControlMode.WayPoint.name())){
						// Display Collect
						moveButton.setText(R.string.collect);
					}else{
						// Display Move
						moveButton.setText(R.string.move);
					}
					String configName = dbManager.getSectionTitleForItem(layout_name);
	    			// Follows a chain of lookups: item key, then section title, then section, then
	    			// its ordinal, then layout name, then AppSettings.
	    			String layoutName = dbManager.getLayoutNameById(dbManager.getSectionByName(configName).getOrdinal());
					AppSettings appSettings = dbManager.getLayoutByName(layoutName);
					
					if(appSettings.getUnits().equalsIgnoreCase("true")){	
						FormController formController = new FormController(context, appSettings.getTitle(), null);
	        			FormulaEvaluator formulaEvaluator = new FormulaEvaluator(context, formController);
	        			// Evaluates the condition named edit_condition against this feature's
	        			// stored item to decide whether the button is enabled.
	        			boolean enableEdit = formulaEvaluator.checkCondition(dataSetItem, "edit_condition");
						if(enableEdit){
							moveButton.setEnabled(true);
						}else{
							moveButton.setEnabled(false);
							moveButton.setTextColor(context.getResources().getColor(R.color.done_button_default_color));
						}
						
					}else{
						// Default to no Units
						moveButton.setEnabled(false);
						moveButton.setTextColor(context.getResources().getColor(R.color.done_button_default_color));
					}
				}
			
			}else{
				// no definition found
				moveButton.setText(R.string.move);
			}

		}
		else if(targetType == Utils.GeometryType2.Line || targetType == Utils.GeometryType2.Polygon)
		{
			// Lines and polygons use the same alias rule, but the visible label is always Redraw
			// and the button keeps its default enabled state.
			if(attribute != null){
				// Attribute def found
				if(attribute.getNameAlias().equalsIgnoreCase("false")){
					// Don't show the move button if the name alias = false
					moveButton.setVisibility(View.GONE);
				}else{
					// Display Redraw
					moveButton.setText(R.string.redraw);
				}
			}else{
				// no definition found
				moveButton.setText(R.string.redraw);
			}
		}
		else if(targetType == null)
		{
			// With no geometry type, only the edit and navigate buttons remain, and navigate is
			// relabeled as the stop action.
			moveButton.setVisibility(View.GONE);
			routeButton.setVisibility(View.GONE);
			navigateButton.setText(R.string.navigate_stop);
		}
		editButton.setText(title);
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (actionListener != null){
					actionListener.onEditClick(PopupMenu.this, position, actionId);
				}
	            
				// After the callback, the popup closes unless the row's ListItem is checked.
				// dismissHandled is set first so that onDismiss skips the DismissListener.
				if (!getItem(position).isChecked()) {
					dismissHandled = true;
					dismiss();
				}
			}
		});
		
		moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
               
				
				if (actionListener != null){
					actionListener.onMoveClick(PopupMenu.this, position, actionId);
				}
	            
				if (!getItem(position).isChecked()) {
					dismissHandled = true;
					dismiss();
				}
			}
		});
		
		routeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    
				
				if (actionListener != null){
					actionListener.onRouteClick(PopupMenu.this, position, actionId);
				}
	            
				if (!getItem(position).isChecked()) {
					dismissHandled = true;
					dismiss();
				}
			}
		});
		
		navigateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (actionListener != null){
					actionListener.onNavigateClick(PopupMenu.this, position, actionId);
				}
	            
				if (!getItem(position).isChecked()) {
					dismissHandled = true;
					dismiss();
				}
			}
		});
		// An empty handler combined with setClickable makes taps on the row background count as
		// handled without triggering any action.
		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consume clicks on the container
			}

		});
		container.setFocusable(true);
		container.setClickable(true);
		
		// menu type 0 is horizontal: separate the items
		if (menuType == 0){
			// Puts a separator before every row except the first, giving the sequence row,
			// separator, row, and so on.
			if (itemCount != 0 ){
				View separator = null;	
				separator = inflater.inflate(R.layout.horiz_separator, null);		

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
				separator.setLayoutParams(params);
				separator.setPadding(5,0,5,0);

				tracksContainer.addView(separator, insertIndex);				
				insertIndex++;
			}
		}

		tracksContainer.addView(container, insertIndex);
		
		itemCount++;
		insertIndex++;
	}

	public void inflateLayout(int resourceId){
		rootView = (ViewGroup)inflater.inflate(resourceId, null);
		tracksContainer = (ViewGroup)rootView.findViewById(R.id.tracks);
		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		setContentView(rootView);		
	}
	
	
	@Override
	public void onDismiss() {
	
		if (!dismissHandled && dismissListener != null){
			dismissListener.onDismiss();
		}		
	}
	
	/**
	 * Shows one arrow and makes the other INVISIBLE rather than GONE, so that the other arrow
	 * keeps its space. The left margin centers the arrow on requestedX; for example, requestedX
	 * 200 with a 40 px arrow gives a margin of 180.
	 */
	public final void setArrowPosition(int iArrow, int requestedX) {
		if(iArrow == R.id.arrow_up){
			arrowUp.setVisibility(View.VISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
			int arrowWidth = arrowUp.getMeasuredWidth();
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();
			param.leftMargin = requestedX - arrowWidth / 2;
		}
		else{
			arrowDown.setVisibility(View.VISIBLE);
			arrowUp.setVisibility(View.INVISIBLE);
			int arrowWidth = arrowUp.getMeasuredWidth();
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowDown.getLayoutParams();
			param.leftMargin = requestedX - arrowWidth / 2;
		}
	}
	
	
	// align modes: 1 left, 2 right, 3 center, 4 reflect, 5 by arrow position
	public final void applyAnimation(int screenWidth, int requestedX, boolean onTop) {
		// In mode 5, the screen is split into quarters. With a width of 1080, an arrowPos up to
		// 270 animates from the left, one below 810 from the center, and any larger value from the
		// right.
		int arrowPos = requestedX - arrowUp.getMeasuredWidth()/2;
		switch (alignMode) {
		case 1:
			popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Left:R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Right:R.style.Animations_PopDownMenu_Right);
			break;
		case 3:
			popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Center:R.style.Animations_PopDownMenu_Center);
			break;
		case 4:
			popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Reflect:R.style.Animations_PopDownMenu_Reflect);
			break;
		case 5:
			if (arrowPos <= screenWidth/4){
				popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Left:R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < screenWidth/4*3){
				popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Center:R.style.Animations_PopDownMenu_Center);
				
			} else {
				popupWindow.setAnimationStyle(onTop?R.style.Animations_PopUpMenu_Right:R.style.Animations_PopDownMenu_Right);
			}
			break;
		}

	}
	
	/**
	 * The x, y, width and height values describe the anchor in window coordinates. Resetting
	 * dismissHandled here lets a popup that was shown again report outside dismissals again.
	 */
	public void showAt(int x, int y, int width, int height, View parent) {
		show();
		dismissHandled = false;
		int requestedX = 0;
		int dyUpwards = 0;
		final Rect anchor = new Rect(x, y, x + width, y + height);

		// measure the popup to decide whether it fits
		// above or below the anchor view.
		rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = rootView.getMeasuredHeight();
		
		if (cachedWidth == 0){
			cachedWidth = rootView.getMeasuredWidth();
		}
		
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		// automatically get X coord of popup (top left)
		if ((anchor.left + cachedWidth) > screenWidth) {
			// if too far right, shift left by the popup width minus the anchor width
			requestedX = anchor.left - (cachedWidth - width);			
			if (requestedX < 0){
				requestedX = 0;
			}
		} else {
			// An anchor wider than the popup centers the popup under it instead.
			if (width > cachedWidth) {
				requestedX = anchor.centerX() - (cachedWidth / 2);				
			} else {
				// otherwise start at anchor left, it may still be off right
				requestedX = anchor.left;
			}
		}
		
		// The anchor's center measured from the popup's left edge, which is where the arrow should
		// point.
		int arrowPos = anchor.centerX() - requestedX;

		int dyBottom = screenHeight - anchor.bottom;
		int dyTop = anchor.top;

		/*
		 * determine whether we have enough room on top for
		 * the whole menu using 1/4 of the screen height as a threshold
		 */
		boolean onTop = (dyTop > screenHeight / 4) ? true : false;

		if (onTop) {
			// When the content is too tall, the popup top sits 15 px from the window top and the
			// rows are clipped to the remaining dyTop - 15 px.
			if (rootHeight > dyTop) {
				// if we can't fit into the height available use whatever is
				// available
				dyUpwards = 15;
				tracksContainer.getLayoutParams().height = dyTop - dyUpwards;
			} else {
				// otherwise leave space for the arrow
				dyUpwards = dyTop - rootHeight;
			}
		} else {
			// below the anchor the popup starts at the anchor's bottom
			dyUpwards = anchor.bottom;
			// Below the anchor, the rows are clipped to the space between the anchor bottom and
			// the screen bottom.
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams param = tracksContainer.getLayoutParams();
				param.height = dyBottom;
			} 
		}

		setArrowPosition(onTop?R.id.arrow_down: R.id.arrow_up, arrowPos);
		// Receives the anchor center rather than arrowPos, because applyAnimation subtracts half
		// the arrow width on its own.
		applyAnimation(screenWidth, anchor.centerX(), onTop ? true : false);
		// With NO_GRAVITY, requestedX and dyUpwards are used as the popup's top-left offset in the
		// parent's window.
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, requestedX, dyUpwards);
	}

	public ListItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * Finds the header views inside the given row. The info text comes from the data set's notes
	 * through buildDisplayValue, and the title is the category of the section that holds the
	 * item's key. Nothing is filled when the row has no title_text view.
	 */
	public void bindHeader(long feature_id , String layout_name, View view ) {
		String titleStr = null;
		String infoStr = null;
		titleText = (TextView) view.findViewById(R.id.title_text);
		infoText = (TextView) view.findViewById(R.id.info_text);
		attribImage = (ImageView) view.findViewById(R.id.attrib_img);
			
		if(titleText != null){
			DatabaseManager dbManager = DatabaseManager.getInstance(context);
			DataSetItem dataSetItem = dbManager.getDataSetItemById(feature_id);

			String attrib_name = dbManager.getDataSetById(dataSetItem.getDataSetId()).getNotes();

			infoStr = Utils.buildDisplayValue(context,attrib_name);

			Date updated_date = null;
			// The modification date is used only when the info text is empty; see setHeaderText.
			updated_date = dbManager.getModifiedDateForItem(feature_id);    		    		
			String layout = dbManager.getDataSetItemById(feature_id).getKey();
			if(layout != null){
				String configName = dbManager.getSectionTitleForItem(layout);
				titleStr = dbManager.getSectionByName(configName).getCategory();
			}else{
				titleStr = null;
			}
		
			setHeaderText(infoStr, updated_date, titleStr);

		}		
	}

	/**
	 * Falls back to the unnamed string, a dash and the date in the device's short date format when
	 * infoStr is null or empty; the date part is empty when no date is given. The last assigned
	 * header views receive the text.
	 */
	public final void setHeaderText(String infoStr , Date updated_date, String titleStr) {
		Date d = null;
	String formatted = "";
	

	if (infoStr != null && !infoStr.equals("")) {

		infoStr = infoStr.trim();
	} else {
		d = updated_date;
		if (d != null) {
			formatted = DateFormat.getDateFormat(context).format(d);
		}

		infoStr = context.getString(R.string.unnamed) + "-" + formatted;
	}

	TypedValue tpValue = new TypedValue();
	SpannableString str = new SpannableString(infoStr);
	// if the string contains a newline, set style to highlight it from date
	if (infoStr.contains("\n")) {
		activity.getTheme().resolveAttribute(R.attr.primaryTextColor, tpValue, true);
		str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(tpValue.resourceId)),
				0, infoStr.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		activity.getTheme().resolveAttribute(R.attr.secondaryTextColor, tpValue, true);
		str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(tpValue.resourceId)),
				infoStr.indexOf("\n"), infoStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	} else {
		activity.getTheme().resolveAttribute(R.attr.primaryTextColor, tpValue, true);
		str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(tpValue.resourceId)), 0, infoStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
infoText.setText(str, TextView.BufferType.SPANNABLE);
	// An empty or null title leaves the title view's existing text unchanged.
	if (titleStr != null && !titleStr.equals("")) {

		String titleStrName = titleStr;
		SpannableString titleSpan = new SpannableString(titleStrName);
		activity.getTheme().resolveAttribute(R.attr.primaryTextColor, tpValue, true);
		titleSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(tpValue.resourceId)),
				0, titleStrName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Draws the title at 1.2 times the normal size and in bold, on top of the primary color.
		titleSpan.setSpan(new RelativeSizeSpan((float) 1.2), 0,
				titleStrName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
				titleStrName.length(), 0);

		titleText.setText(titleSpan, TextView.BufferType.SPANNABLE);

	}

	}
	
	
	
}
