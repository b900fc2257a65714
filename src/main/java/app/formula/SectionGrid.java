package app.formula;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.dataset.FieldState;
import app.dataset.FormController;
import app.entity.AttributeDefinition;
import app.entity.Property;
import app.ui.scroll.ScrollListener;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.views.ObservableHorizontalScrollView;
import com.welvavex.urbanforestry.views.ObservableScrollView;

import java.util.ArrayList;

/**
 * The SectionGrid class provides a base grid view of a section of the survey. Logically, it has a
 * toolbar, a section name label, and a compound view of 4 tables. We implemented some drawable
 * cript file to draw the table borders. It also set click listener(to set the current row),
 * and scroll listener (to make all the tables synchronized).
 */
public class SectionGrid implements ScrollListener {

    // Filled section and associated data from the outer view
    public Property section = null;
    public ArrayList<ArrayList<FieldState>> data = new ArrayList<>();
    public FormController store = null;
    public app.backup.FormController controller = null;
    public int columnsPerPage;
    // Java specific view related variables
    public Context context;
    public View rootView;
    public TableLayout headerTable;
    public TableLayout indexTable;
    public TableLayout gridTable;
    public LinearLayout hashHolder;
    public ObservableHorizontalScrollView headerScroll;
    public ObservableHorizontalScrollView bodyHorizontalScroll;
    public ObservableScrollView indexScroll;
    public ObservableScrollView bodyVerticalScroll;
    public TypedValue typedValue = new TypedValue();
    // Current view status holder
    public View selectedView = null;
    public int currentPage;
    public int selectedRow;
    // Click and scroll action listeners
    public GridActions listener = null;
    public long lastTapTime;
    // View element associated with tool bar
    public TextView pageLabel = null;
    public ImageButton addButton = null;
    public ImageButton deleteButton = null;
    public ImageButton previousButton = null;
    public ImageButton nextButton = null;
    public ImageButton toggleButton = null;

    public SectionGrid(Context context, Property section, ArrayList<ArrayList<FieldState>> data,
                       FormController store, app.backup.FormController controller,
                       int perPage, GridActions listener) {
        // Call the inflater
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.rootView = layoutInflater.inflate(R.layout.section_fragment_grid, null);
        // Bind the card's sub views
        gridTable = (TableLayout) rootView.findViewById(R.id.gridLayout);
        headerTable = (TableLayout) rootView.findViewById(R.id.gridHeader);
        indexTable = (TableLayout) rootView.findViewById(R.id.gridIndex);
        hashHolder = (LinearLayout) rootView.findViewById(R.id.gridHashHolder);
        // Update variables
        this.section = section;
        this.data = data;
        this.store = store;
        this.controller = controller;
        this.columnsPerPage = perPage;
        this.listener = listener;
        // Bind toolbar button handlers and other handlers
        bindToolbar();
        bindScrollViews();
    }

    /**
     * Build or destroy rows until the number of rows satisfied
     * the requirement for the page given
     */
    public final void rebuildRows() {
        // Update rows, we need to
        // 1. create new row for the number of row not fulfilled
        // 2. fill in the row data
        int start = (currentPage - 1) * columnsPerPage + 1;
        // These are the current page's rows, 1-based over the data. With 10 per page, page 2 and
        // 15 rows, start is 11, end is 15 and display is 5. With no data, start 1 and end 0 give
        // display 0.
        int end = Math.min(data.size(), columnsPerPage * currentPage);
        int display = end - start + 1;
        // The grid keeps one extra child at index 0, the invisible width row built by
        // rebuildTables, so a page of 5 rows needs 6 children and an empty page needs 1. Rows are
        // only added or dropped at the end. fillRow then rewrites every visible row, so which rows
        // survive does not matter.
        // Run a row number check
        int size = gridTable.getChildCount();
        // Change the row number of the table
        if (size < display + 1)
            while (gridTable.getChildCount() < display + 1) addDataRow();
        else if (size > display + 1)
            while (gridTable.getChildCount() > display + 1) removeRow(gridTable.getChildCount() - 1);
        // Bind the content for those rows
        for (int i = start; i <= end; i++) {
            fillRow(i);
        }
    }

    /**
     * Bind method for toolbar
     */
    public final void bindToolbar() {
        RelativeLayout holder = (RelativeLayout) rootView.findViewById(R.id.grid_toolbar);
        // Bind the view elements
        pageLabel = (TextView) holder.findViewById(R.id.tv_grid_pageNumber);
        addButton = (ImageButton) holder.findViewById(R.id.btn_grid_add);
        deleteButton = (ImageButton) holder.findViewById(R.id.btn_grid_delete);
        previousButton = (ImageButton) holder.findViewById(R.id.btn_grid_previous);
        nextButton = (ImageButton) holder.findViewById(R.id.btn_grid_next);
        toggleButton = (ImageButton) holder.findViewById(R.id.btn_grid_toggle);
        // Bind the event for buttons/pagers
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 50 ms of the previous one are dropped, and each dropped tap renews
                // the timestamp. A burst therefore adds only once, until the taps stop for 50 ms.
                if (isTappedRecently()) {
                    recordTapTime();
                    return;
                }
                listener.onAdd();
                recordTapTime();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrevious();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNext();
            }
        });
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToggle();
            }
        });
    }

    /**
     * Update button state based on data
     */
    public final void refreshToolbarState() {
        // getStatus() is matched against "true" and getDetail() against "R", both ignoring case. A
        // null detail counts as editable.
        boolean status = section.getStatus().equalsIgnoreCase("true");
        boolean isEditable = section.getDetail() == null
                || !section.getDetail().equalsIgnoreCase("R");
        updateButtons(currentPage, selectedRow, data.size(), status, section.getParentId(), isEditable);
    }

    /**
     * Bind scroll view elements
     */
    public final void bindScrollViews() {
        headerScroll = (ObservableHorizontalScrollView) rootView.findViewById(R.id.gridHeaderHolder);
        headerScroll.setScrollViewListener(this);
        bodyHorizontalScroll = (ObservableHorizontalScrollView) rootView.findViewById(R.id.gridHorizontalScroll);
        bodyHorizontalScroll.setScrollViewListener(this);
        indexScroll = (ObservableScrollView) rootView.findViewById(R.id.gridIndexHolder);
        indexScroll.setScrollViewListener(this);
        bodyVerticalScroll = (ObservableScrollView) rootView.findViewById(R.id.gridVerticalScroll);
        bodyVerticalScroll.setScrollViewListener(this);
    }

    /**
     * In a moment, change the page of grid view to a new page
     * @param newPage New page number
     */
    public void changePage(int newPage) {
        // A refused or unchanged page reports nothing. Otherwise the first row of the new page is
        // reported as selected.
        boolean changed = setCurrentPage(newPage, 1);
        if (!changed) return;
        int absIndex = toAbsoluteIndex(1);
        listener.onRowSelected(absIndex);
    }

    /**
     * Store the last query's time, in order to remove the duplicate click of add button and move page
     * or jump to page of the grid view
     */
    public final void recordTapTime() {
        lastTapTime = System.currentTimeMillis();
    }

    /**
     * If a view's layout has been update, we need to adjust the width of header
     * @param thisView Current view in the data area
     */
    public final void addWidthSyncListener(final View thisView) {
        thisView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only width changes trigger a sync, so relayouts that change only height leave
                // the header alone.
                boolean changed = (right - left) != (oldRight - oldLeft);
                if (changed) syncColumnWidth(thisView);
            }
        });
    }

    /**
     * If a view's layout has been update, we need to adjust the height of index per row
     * @param thisView Current view in the data area
     */
    public final void addHeightSyncListener(final View thisView) {
        thisView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only height changes trigger a sync.
                boolean changed = (bottom - top) != (oldBottom - oldTop);
                if (changed) syncRowHeight(thisView);
            }
        });
    }

    /**
     * Inner class to handle the on click event for each row
     */
    public class RowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The clicked view is a cell, so its parent row's position in the grid gives the
            // page-relative row.
            TableRow parent = (TableRow) view.getParent();
            int gridRow = gridTable.indexOfChild(parent);
            int dataRow = toAbsoluteIndex(gridRow);
            listener.onRowSelected(dataRow);
        }
    }

    /**
     * Make certain row the "selected" row
     * @param absoluteRow Row index to be selected
     */
    public void selectRow(int absoluteRow) {
        highlightRow(absoluteRow, 3);
    }

    /**
     * In the new requirement, the reason of "selection" changed to also move page.
     * So in that case, we separate out the page change event and the selection event.
     * @param absoluteRow Row to be selected
     * @param source Where the selection comes from; 3 skips the refresh of an unchanged page
     */
    public final void highlightRow(int absoluteRow, int source) {
        // Negative rows are ignored. Row 0 still moves to page 1 but leaves no row highlighted,
        // since only rows above 0 are painted.
        if (absoluteRow < 0) return;
        // Change the selected row, if that row is on the other page, change the page
        selectedRow = absoluteRow;
        // Moving to the row's page already rebuilds the rows and toolbar inside setCurrentPage.
        boolean pageChanged = setCurrentPage(pageCount(absoluteRow), 2);
        // Source 3, from selectRow, leaves an unchanged page as it is. Every other source rebuilds
        // it.
        if (!pageChanged && source != 3) {
            // For the page that has been changed, everything is automatically finished
            // However for a page unchanged, set the page will do nothing, so we just need to
            // continue to call the rebuildRows() here
            rebuildRows();
            refreshToolbarState();
        }
        // De-highlight current row
        if (selectedView != null) {
            selectedView.setBackgroundColor(0x00000000);
            selectedView = null;
            selectedRow = -1;
        }
        selectedRow = absoluteRow;
        // highlight the new row
        if (absoluteRow > 0) {
            int visibleRow = rowInPage(absoluteRow);
            View row = gridTable.getChildAt(visibleRow);
            row.setBackgroundColor(context.getResources().getColor(R.color.theme_color));
            // Alpha 0x40 makes the theme colour about a quarter opaque over the cell.
            row.getBackground().setAlpha(0x40);
            selectedView = row;
        }
    }

    /**
     * Compute the absolute row index
     * @param gridRow Row index select on this viewed page
     * @return Real row index within the container
     */
    public final int toAbsoluteIndex(int gridRow) {
        // Inverse of rowInPage on the current page: on page 3 with 10 per page, grid row 4 becomes
        // data row 24.
        return (currentPage - 1) * columnsPerPage + gridRow;
    }

    /**
     * Change the target page to this page number
     * @param nowPage Target page index
     * @return A logic flag whether current editing page has been changed
     */
    public final boolean setCurrentPage(int nowPage, int source) {
        // The same page returns false, so callers such as highlightRow rebuild the rows
        // themselves.
        if (nowPage == currentPage) return false;
        // Potential out of range
        int total = data.size();
        // Pages above pageCount(total) are refused and leave the grid untouched. With 25 rows at
        // 10 per page, page 4 is rejected.
        if (nowPage < 0 || nowPage > pageCount(total)) return false;
        // Assign and refresh
        currentPage = nowPage;
        refreshToolbarState();
        rebuildRows();
        return true;
    }

    /**
     * Return current page number
     * @return current page number
     */
    public int getPage() {
        return currentPage;
    }

    /**
     * Select a row and scroll it to the middle of the grid
     * @param absoluteRow Row index in the data store
     */
    public void scrollToRow(int absoluteRow) {
        highlightRow(absoluteRow, 1);
        int gridRow = rowInPage(absoluteRow);
        final TableRow goal = (TableRow) gridTable.getChildAt(gridRow);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The post runs the scroll later on the main thread instead of during this call.
                // The target centres the row: top 400, bottom 460 and a 300 px viewport give a
                // scroll of 280.
                bodyVerticalScroll.smoothScrollTo(0, (goal.getTop() + goal.getBottom() - bodyVerticalScroll.getHeight()) / 2);
            }
        });
    }

    /**
     * Refresh to the page that row is located
     * @param absoluteRow Row index in the data store
     */
    public void jumpToRow(int anchorMode, int absoluteRow) {
        highlightRow(absoluteRow, 2);
        int gridRow = rowInPage(absoluteRow);
        // Grid row 0 is the width row and comes only from data row 0, so it is not scrolled to.
        if (gridRow > 0) {
            final View goal = gridTable.getChildAt(gridRow);
            Handler timer = new Handler();
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    bodyVerticalScroll.smoothScrollTo(0, (goal.getTop() + goal.getBottom() - bodyVerticalScroll.getHeight()) / 2);
                }
            };
            timer.post(task);
        }
    }

    /**
     * When a row has been deleted, adjust the table by itself
     * @param index Which row to be removed, on the original view
     */
    public final void removeRow(int index) {
        // The index table mirrors the grid row for row, and its rows differ only in the number
        // fillRow writes. Its last row is dropped whatever index is, which keeps both tables the
        // same length.
        indexTable.removeViewAt(indexTable.getChildCount() - 1);
        gridTable.removeViewAt(index);
    }

    /**
     * Based on the input (1,2,3,...), put rows in the data grid table. Return the index/numbering
     * row for later update for preview card autosize purpose
     * @return The row in the index table
     */
    public final TableRow addDataRow() {
        // 1. Add the holder row to the index table
        addIndexRow();
        // 2. Get attribute lists
        ArrayList<AttributeDefinition> attributes = store.getControlsInGroup(section);
        // 3. Fill in the contents
        TableRow dataRow = new TableRow(context);
        // Add for adjusting the row height
        addHeightSyncListener(dataRow);
        // Add a thin invisible line here
        TextView hash = createCell(true);
        // The hash cell occupies child 0 in every data row, so attribute i sits at child i + 1 and
        // lines up with the header's leading cell.
        hash.setVisibility(View.INVISIBLE);
        dataRow.addView(hash);
        for (int i = 0; i < attributes.size(); i++) {
            AttributeDefinition attributeDefinition = attributes.get(i);
            View view = createCell(false);
            // Assign the click listener for every row
            view.setTag(attributeDefinition.getName());
            view.setOnClickListener(new RowClickListener());
            // Determine if it is visible
            if (attributeDefinition.getFooter().equalsIgnoreCase("true")
                    && attributeDefinition.getHint().equalsIgnoreCase("true")) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            // Bring up the view to render
            dataRow.addView(view);
        }
        // Offer the row to the table
        gridTable.addView(dataRow);
        return dataRow;
    }

    /**
     * Do necessary details info filling job for this range of the page, if needed
     * @param row Row number to be filled
     */
    public final void fillRow(int row) {
        // Rows are 1-based here, while data is indexed from 0.
        ArrayList<FieldState> rowData = data.get(row - 1 /* Page logic, 1 -> size */);
        // The cell count follows the row's data, not the attribute list.
        for (int j = 0; j < rowData.size(); j++) {
            fillCell(row, j);
        }
        // Update the index row number at the same time, with auto rotation against page
        updateRowNumbers(row);
    }

    /**
     * Filling a single cell into the table
     * @param row Row number to be filled, be aware that a row number has nothing to do with page number
     * @param col Column number to be filled, be aware that a column number has nothing to do with page number
     */
    public void fillCell(int row, int col) {
        bindCell(row, col);
    }

    /**
     * Bind the cell's content on view with the field
     * @param row row index in data set
     * @param col column index in data set
     */
    public final void bindCell(int row, int col) {
        // Check the necessity to add/bind
        if (pageCount(row) != currentPage) return;
        // Page switch logic, check if row needs inserting again
        int inPage = rowInPage(row);
        // The row/view may not be created if grid does not fill row
        TableRow thisRow = (TableRow) gridTable.getChildAt(inPage);
        // The grid may hold fewer children than rowInPage expects until rebuildRows has grown it.
        if (thisRow == null) return;
        // The +1 skips the hash cell at child 0.
        View thisCell = thisRow.getChildAt(col + 1);
        FieldState field = data.get(row - 1).get(col);
        bindCellText(thisCell, field);
    }

    /**
     * Bind the text of a cell, showing the display value for list types
     * @param view View element of a row
     * @param field Data field associate with a row-column pair
     */
    public final void bindCellText(View view, FieldState field) {
        TextView textView = (TextView) view;
        // The default value is shown first. For list attributes flagged by isAddIdToDisplayValue
        // it is replaced by the controller's value.
        textView.setText(field.getDefaultValue());

        AttributeDefinition attributeDefinition = store.findControlByKey(field.getName());
        if (attributeDefinition.isAddIdToDisplayValue()
                && (attributeDefinition.getType().equalsIgnoreCase("LookupList")
                || attributeDefinition.getType().equalsIgnoreCase("MultiSelectList"))) {
            String value = controller.getValue(field);
            textView.setText(value);
        }
    }

    /**
     * Generate a table cell that is associate with index row
     */
    public final void addIndexRow() {
        TableRow indexRow = new TableRow(context);
        View holder = createCell(true);
        indexRow.addView(holder);
        indexTable.addView(indexRow);
    }

    /**
     * Write the row number into the index cell and the first grid cell of that row
     *
     * @param row Row index in the data
     */
    public final void updateRowNumbers(int row) {
        int inPage = rowInPage(row);
        TextView textView = (TextView) ((TableRow) indexTable.getChildAt(inPage)).getChildAt(0);
        // The hidden hash cell gets the same number as the index cell, so the grid's first column
        // is as wide as the index column.
        textView.setText(Integer.toString(row));
        textView = (TextView) ((TableRow) gridTable.getChildAt(inPage)).getChildAt(0);
        textView.setText(Integer.toString(row));
    }

    /**
     * Rebuild the table's content, clear and rebuild it, because we might have a change of section
     */
    public final void rebuildTables() {
        // 1. Retrieve list of sub-controls
        ArrayList<AttributeDefinition> attributes = store.getControlsInGroup(section);
        // 2. Clear the hash label and reconstruct it
        hashHolder.removeAllViews();
        // hashHolder holds the corner cell. syncColumnWidth and syncRowHeight size it from grid
        // row 0, column 0.
        View hash = createCell(true);
        hashHolder.addView(hash);
        // 3. Remove all children of header view
        headerTable.removeAllViews();
        // 4. Create new header row
        TableRow headerRow = new TableRow(context);
        // The leading header cell matches the hash cell, so header child n and grid child n are
        // the same column. syncColumnWidth depends on this.
        View left = createCell(true);
        headerRow.addView(left);
        for (AttributeDefinition controlRow : attributes) {
            View cellHeader = createCell(true);
            // Show only the visible columns
            boolean visible = controlRow.getFooter().equalsIgnoreCase("true")
                    && controlRow.getHint().equalsIgnoreCase("true");
            if (visible) {
                cellHeader.setVisibility(View.VISIBLE);
            } else {
                cellHeader.setVisibility(View.GONE);
            }
            ((TextView) cellHeader).setText(controlRow.getDataType());
            headerRow.addView(cellHeader);
        }
        headerTable.addView(headerRow);
        // 5. Remove from index table
        indexTable.removeAllViews();
        // One index row for the grid's width row keeps index and grid children at equal positions,
        // which syncRowHeight uses.
        addIndexRow();
        // 6. Remove from grid table
        gridTable.removeAllViews();
        // Create width filling views
        // 6.1 Add updated hash view at the first row
        TableRow dataRow = new TableRow(context);
        View dataView = createCell(true);
        // Set up some adjust listener
        addHeightSyncListener(dataRow);
        // Width listeners go only on this row. In a TableLayout a column's width is shared by all
        // rows, so watching row 0 is enough.
        addWidthSyncListener(dataView);
        // Note that we need make this to be invisible,
        // which is just to fill the width according to response to visibility width display
        dataView.setVisibility(View.INVISIBLE);
        dataRow.addView(dataView);
        for (AttributeDefinition controlRow : attributes) {
            TextView cellData = createCell(true);
            // Show only the visible columns
            boolean visible = controlRow.getFooter().equalsIgnoreCase("true")
                    && controlRow.getHint().equalsIgnoreCase("true");
            if (visible) {
                cellData.setVisibility(View.VISIBLE);
            } else {
                cellData.setVisibility(View.GONE);
            }
            // Header captions also fill this hidden row, so a column is never narrower than its
            // header text.
            cellData.setText(controlRow.getDataType());
            // Do the same as add row, to support check on this width.
            cellData.setTag(controlRow.getName());
            addWidthSyncListener(cellData);
            dataRow.addView(cellData);
        }
        // Make it invisible to prevent drawing of table back cover
        dataRow.setVisibility(View.INVISIBLE);
        gridTable.addView(dataRow);
    }

    /**
     * Set the data for the card view, refresh the page.
     *
     * @param data new data passed in
     */
    public void setData(ArrayList<ArrayList<FieldState>> data, int selected) {
        this.data = data;
        rebuildTables();
        highlightRow(selected, 4);
    }

    /**
     * Calculate a row in a page according to page number. Need to prevent 0 -> 0
     * @param row Row number in the data
     * @return Row number in the page
     */
    public final int rowInPage(int row) {
        // Maps a 1-based data row to its grid child. With 10 per page, row 21 gives 1 and row 20
        // gives 10, not 0, because child 0 is the width row. Row 0 stays 0.
        int gridRow = row % columnsPerPage;
        gridRow = row > 0 && gridRow == 0 ? columnsPerPage : gridRow;
        return gridRow;
    }

    /**
     * Calculate page count for current data size
     * @param size Size of card needed
     * @return Page number needed
     */
    public final int pageCount(int size) {
        // This also serves as "page of a row". 25 rows at 10 per page give 3 pages, and row 20
        // lies on page 2. Zero or negative input yields 1, so an empty section still shows page 1.
        if (size > 0)
            return (int) Math.ceil((float) size / columnsPerPage);
        return 1;
    }

    /**
     * Update the prev/next button when current page changed
     *
     * @param page Current page number
     * @param row Current row selected
     * @param total Total size of the data
     * @param isPublished Current section by default display status
     * @param parentSet Limit on the number of rows of this section, if any
     * @param editable Current grid view's edit access
     */
    public final void updateButtons(int page, int row, int total, boolean isPublished, String parentSet, boolean editable) {
        // Update the page number first
        updatePageLabel(page, pageCount(total));
        // Add button logic, leave it enabled for some access
        boolean addEnabled = true;
        // Case a, The view permission
        if (!editable) addEnabled = false;
        // Case b, the row limit (if a section has a limit, no row can be added once it is reached)
        int parentValue = -1;
        // parentSet is a row limit written as an integer string, and a non-numeric value throws
        // NumberFormatException. Null, 0 or a negative number means no limit.
        if (parentSet != null) parentValue = Integer.parseInt(parentSet);
        // With a limit of 5, adding stops once 5 rows exist.
        if (parentValue > 0 && total >= parentValue)
            addEnabled = false;
        // Set the state of add button
        if (addEnabled) {
            addButton.setEnabled(true);
            addButton.setColorFilter(context.getResources().getColor(R.color.theme_color));
        } else {
            addButton.setEnabled(false);
            addButton.setColorFilter(context.getResources().getColor(R.color.done_button_default_color));
        }
        // Prev button
        if (page <= 1) {
            previousButton.setEnabled(false);
            previousButton.setColorFilter(context.getResources().getColor(R.color.done_button_default_color));
        } else {
            previousButton.setEnabled(true);
            previousButton.setColorFilter(context.getResources().getColor(R.color.theme_color));
        }
        // Next button
        if (page >= pageCount(total)) {
            nextButton.setEnabled(false);
            nextButton.setColorFilter(context.getResources().getColor(R.color.done_button_default_color));
        } else {
            nextButton.setEnabled(true);
            nextButton.setColorFilter(context.getResources().getColor(R.color.theme_color));
        }
        // Delete button
        boolean deleteState = true;
        if (!editable) deleteState = false;
        // Delete stays off for read-only sections, for an empty grid with no selection, and for
        // the only row of an unpublished section.
        if (total == 0 && row == 0) deleteState = false;
        if (total == 1 && row == 1 && !isPublished) deleteState = false;
        if (deleteState) {
            deleteButton.setEnabled(true);
            deleteButton.setColorFilter(context.getResources().getColor(R.color.theme_color));
        } else {
            deleteButton.setEnabled(false);
            deleteButton.setColorFilter(context.getResources().getColor(R.color.done_button_default_color));
        }
        // Toggle button
        toggleButton.setEnabled(true);
        toggleButton.setColorFilter(context.getResources().getColor(R.color.theme_color));
    }

    /**
     * Operate page number
     * @param cur Current page number
     * @param total Total page number needed
     */
    public final void updatePageLabel(int cur, int total) {
        // The label reads like "2/3", then a line break, then the pages string.
        pageLabel.setText(cur + "/" + total + "\r\n" + context.getString(R.string.pages));
    }

    /**
     * If a view's layout has been update, we need to adjust the width of header
     * @param view Current view in the data area
     */
    public final void syncColumnWidth(final View view) {
        int column = ((TableRow) view.getParent()).indexOfChild(view);
        TableRow headerRow = (TableRow) headerTable.getChildAt(0);
        final View headerColumn = headerRow.getChildAt(column);
        // This is deferred to the next global layout, when the data cell has been measured. The
        // listener removes itself, so it runs once per change.
        headerColumn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerColumn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                headerColumn.getLayoutParams().width = view.getMeasuredWidth();
                headerColumn.requestLayout();
            }
        });
        // Different treatment to the hash holder
        if (column == 0) {
            // Column 0 also sets the width of the corner cell above the index.
            final TextView hash = (TextView) hashHolder.getChildAt(0);
            hash.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    hash.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hash.getLayoutParams().width = view.getMeasuredWidth();
                    hash.requestLayout();
                }
            });
        }
    }

    /**
     * If a view's layout has been update, we need to adjust the height of index per row
     * @param view Current view in the data area
     */
    public final void syncRowHeight(final View view) {
        // Grid and index tables keep the same child positions, so the grid index picks the index
        // row.
        int row = gridTable.indexOfChild(view);
        TableRow indexRow = (TableRow) indexTable.getChildAt(row);
        final View indexTableCell = indexRow.getChildAt(0);
        indexTableCell.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                indexTableCell.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                indexTableCell.getLayoutParams().height = view.getMeasuredHeight();
                indexTableCell.requestLayout();
            }
        });
        // Different treatment of the hash holder
        if (row == 0) {
            // Row 0 also sets the corner cell's height.
            final TextView hash = (TextView) hashHolder.getChildAt(0);
            hash.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    hash.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hash.getLayoutParams().height = view.getMeasuredHeight();
                    hash.requestLayout();
                }
            });
        }
    }

    /**
     * @param full Whether the cell text is shown bold italic
     */
    public final TextView createCell(boolean full) {
        TextView view = new TextView(context);
        view.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        // Cells are capped at 60% of the screen width and two lines, ellipsized at the end.
        int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.6);
        view.setMaxWidth(maxWidth);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.LEFT);
        // typedValue is a shared field, reused for both theme attributes.
        context.getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
        view.setTextColor(context.getResources().getColor(typedValue.resourceId));
        if (full) view.setTypeface(view.getTypeface(), Typeface.BOLD_ITALIC);
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.table_cell));
        // This cast requires table_cell to inflate as a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        // Note, this may not need to be changed, we can specify on the drawable file.
        context.getTheme().resolveAttribute(R.attr.secondaryTextColor, typedValue, true);
        drawable.setStroke(0x02, context.getResources().getColor(typedValue.resourceId));
        return view;
    }

    /**
     * If a tap has been occurred recently, we need to ignore it for preventing duplicated clicking
     * anything
     * @return Whether it is a tap response to the last query
     */
    public final boolean isTappedRecently() {
        // The window is 50 ms from the time set by recordTapTime.
        return System.currentTimeMillis() - lastTapTime < 50;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The interface class for grid view's actions
     */
    public interface GridActions {
        void onRowSelected(int absoluteRow);
        void onDelete();
        void onAdd();
        void onNext();
        void onPrevious();
        void onToggle();
    }

    /**
     * Keep the vertical scroll views synchronized
     */
    @Override
    public void onScrollChanged(ObservableScrollView who, int x, int y, int oldX, int oldY) {
        // Both vertical views follow whichever one moved. Scrolling the source to its own position
        // changes nothing.
        indexScroll.scrollTo(x, y);
        bodyVerticalScroll.scrollTo(x, y);
    }

    @Override
    public void onHorizontalScrollChanged(ObservableHorizontalScrollView source, int x, int y, int oldX, int oldY) {
        headerScroll.scrollTo(x, y);
        bodyHorizontalScroll.scrollTo(x, y);
    }

}
