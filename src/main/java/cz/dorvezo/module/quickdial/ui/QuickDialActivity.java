/*
 * Shows the user's quick-dial entries either as a grid of buttons sized to fit the screen or as a
 * list the user can reorder by dragging, and keeps both views in step. Both views read one shared
 * item list loaded through QuickDialUtil. Adding an item (from the edit activity's result),
 * deleting one or finishing a drag changes that list, saves it and calls refresh to redraw both
 * views. init reloads the list and rebuilds the grid, and setEditMode is called after it to
 * reapply edit state. onCreate must run first, because it creates the adapter and the views that
 * init and refresh use.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.content.Tracking;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.components.QuickDialListView;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.lang.reflect.Constructor;
import java.util.List;

public final class QuickDialActivity extends SoftphoneActivity implements SettingsObserver,
        DragController.OnDragListener {

    /**
     * When true, onStart and onStop skip the screen-appear and screen-disappear tracking calls.
     */
    public static boolean sSuppressScreenAppearTracking = true;

    private static final int SCROLL_BY = 5;
    /**
     * Each of these margins is one hundredth of SCREEN_HEIGHT; the horizontal margin is also taken
     * from the height. With a height of 800 this gives 8 px.
     */
    private static final int TABLE_MARGIN_V = SCREEN_HEIGHT / 100;
    private static final int TABLE_MARGIN_H = SCREEN_HEIGHT / 100;
    private static final int ITEM_GAP_H_MIN = SCREEN_HEIGHT / 100;
    private static final int ITEM_GAP_V_MIN = 0;
    private static final int ITEM_MIN_SIZE = 60; // Default quick dial button size when the theme has no button image
    /**
     * Share of each grid item's height kept for the name text, so the button image fills the other
     * 65%.
     */
    private static final int HEIGHT_NAME_PERCENT_ITEM = 35;

    public static final class Mode {
        public static final String TABLE = "buttons";
        public static final String LIST = "list";
    }

    /**
     * Holds one of the Mode strings; onCreate restores it from lastUsedQDMode, and the options
     * menu changes and saves it.
     */
    private String mModeViewShow = Mode.TABLE;
    /**
     * Survives every init call; setEditMode reapplies it after each rebuild.
     */
    private boolean mIsEditable = false;

    private LinearLayout mContainsTableView;
    private LinearLayout mTableView;
    private QuickDialTableAdapter mTableAdapter;
    /**
     * The single list shared by the grid adapter and the list view; it is null until the first
     * load.
     */
    private List<QuickDialItem> mListItems;
    /**
     * Height of the list's "add" row, also used in the top threshold for auto-scrolling in
     * onDragging.
     */
    private int mAddViewHeight;

    // List view things
    private DragLayer mDragLayer;
    private DragLayer mListDragLayer;
    private View mViewAddItemForList;
    private TextView mViewEmptyForList;
    private View mViewContainList;
    private QuickDialListView mListView;
    private DragController mDragController = null;
    private DragScrollView mDragScrollView = null;

    /**
     * Time in milliseconds of the last ACTION_DOWN on the grid, set back to 0 on ACTION_UP or
     * ACTION_CANCEL.
     */
    private long mTimeTouched = 0;

    /**
     * Routes a delete through onActivityResult with RESULT_FIRST_USER, so index must be the item's
     * slot id.
     */
    public void clearEntry(int index) {
        onActivityResult(index, Activity.RESULT_FIRST_USER, null);
    }

    /**
     * The request code is the slot index, because the add click listener starts the edit activity
     * with the slot as its request code. RESULT_OK adds or replaces an item, and RESULT_FIRST_USER
     * removes one. Any other result, such as a cancel, returns before anything is saved. Both
     * handled branches end by saving the list and calling refresh.
     */
    @Override
    protected void onActivityResult(int index, int resultCode, Intent data) {
        // Loads the list here if a result arrives before init has loaded it.
        if (mListItems == null) {
            mListItems = QuickDialUtil.load(this);
        }
        switch (resultCode) {
            case Activity.RESULT_OK: // add
                if (data == null) {
                    return;
                }

                QuickDialItem quickDialItem = QuickDialItem.getFromIntent(data);
                // Missing or invalid items are dropped without saving.
                if (quickDialItem == null || !quickDialItem.isValid()) {
                    return;
                }

                quickDialItem.setBitmapAvatar(QuickDialUtil.loadPhoto(this,
                        quickDialItem.getId()));
                QuickDialUtil.addOrReplaceInList(mListItems, quickDialItem);

            break;
            case Activity.RESULT_FIRST_USER: // delete
                QuickDialUtil.removeId(mListItems, index);
                mTableAdapter.resetViewAt(index);

            break;
            default:
                return;
        }
        QuickDialUtil.save(this, mListItems);
        refresh();
    }

    /**
     * Reloads from storage each time, so any edits not yet saved are replaced by what is stored.
     */
    private void init() {
        mListItems = QuickDialUtil.load(this);
        initTableView();
        initListView();
    }

    private void initTableView() {
        // init runs on every resume and settings change, so old cells must be removed first or the
        // grid would grow with each call.
        mTableView.removeAllViews();
        mTableAdapter.clear();
        calculateAndSetupTable();
        mTableAdapter.setListItems(mListItems);

        mDragLayer.applyDragView(mTableView);
    }

    private void initListView() {
        mListView.setListData(mListItems);
        mListView.fillData();
    }

    /**
     * Redraws from the current mListItems without reloading, so every change must be made to that
     * list before this is called.
     */
    private void refresh() {
        // Table View
        mTableAdapter.notifyDataSetChanged();
        mTableAdapter.updateListeners();
        mContainsTableView.invalidate(); //Don't need to invalidate children

        // List View
        mListView.fillData();
        mListView.invalidate();
        // Empty View
        mViewEmptyForList.setVisibility((mListItems.isEmpty()) ? View.VISIBLE
                : View.GONE);
        // Shows the drag layer only while the empty view carries no tag; this does not depend on
        // the item count.
        mListDragLayer.setVisibility((mViewEmptyForList.getTag() == null)
                ? View.VISIBLE : View.GONE);
        // The "add" row appears only in edit mode.
        mViewAddItemForList.setVisibility((mIsEditable) ? View.VISIBLE :
                View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        /*
         * Log POV when start
         */
        if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking){
            Tracking tracking = SoftphoneApplication.sAppContext.tracking();
            if(tracking != null) {
                tracking.trackScreenAppear(getName());
            }
        }

        // init runs here only if the list has never been loaded; onResume calls init on its own as
        // well.
        if (mListItems == null) {
            init();
            setEditMode(mIsEditable);
        }
    }

    @Override
    protected void onStop() {
        /*
         * Log POV when stop
         */
        if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking){
            Tracking tracking = SoftphoneApplication.sAppContext.tracking();
            if(tracking != null) {
                tracking.trackScreenDisappear(getName());
            }
        }
        super.onStop();
    }


    /**
     * Registers this activity as a settings observer, and onDestroy removes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.addSettingsObserver(this);

        setContentView(R.layout.quick_dial_table);
        mContainsTableView = (LinearLayout) findViewById(R.id.quick_dial);

        // Create table view
        mTableView = new LinearLayout(this);
        mTableView.setOrientation(LinearLayout.VERTICAL);

        // The adapter class comes from Settings and must have a public constructor taking a
        // Context. Any failure is rethrown unchecked, so the activity cannot start without an
        // adapter.
        try {
            Constructor<? extends QuickDialTableAdapter> constructor = Settings.quickDialTableAdapter.getConstructor(Context.class);
            mTableAdapter = constructor.newInstance(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        layoutParamsTable.topMargin = TABLE_MARGIN_V;
        layoutParamsTable.leftMargin = TABLE_MARGIN_H;
        mContainsTableView.addView(mTableView, layoutParamsTable);
        mDragLayer = (DragLayer) findViewById(R.id.quick_drag_layer);
        // The grid uses the adapter's own drag controller, while the list uses the separate
        // controller created below.
        mDragLayer.setDragController(mTableAdapter.getDragController());

        // Create list view
        mViewContainList = findViewById(R.id.quick_dial_list);
        mListView = (QuickDialListView) findViewById(R.id.quick_dial_listview);
        mListView.setDragMode(false);

        // Init list view with drag support
        mDragScrollView = (DragScrollView) findViewById(R.id.quick_dial_list_scroll_view);
        mDragScrollView.setClickable(false);
        mDragController = new DragController(this);
        // An alpha of 0xD0 is 208 out of 255.
        mDragController.setAlphaBg(0xD0);
        mDragController.setDrawBg(false);
        mDragController.setDragListener(this);
        mListDragLayer = (DragLayer) findViewById(R.id.quick_dial_list_drag_layer);
        mListDragLayer.setDragController(mDragController);
        mListView.setDragController(mDragController);

        mViewEmptyForList = (TextView) findViewById(R.id.empty);

        ((TextView) findViewById(R.id.text_add)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        mViewEmptyForList.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        mViewAddItemForList = findViewById(R.id.layout_add);
        ((ImageView) findViewById(R.id.add)).
                setImageDrawable(Assets.Images.generalAdd.asDrawable());
        // The chained assignment also stores the row height in mAddViewHeight for onDragging.
        mViewAddItemForList.getLayoutParams().height =
                mAddViewHeight = Util.getRowHeight();

        mViewAddItemForList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free slot also serves as the request code, so onActivityResult receives it
                // as the index.
                int slot = QuickDialUtil.getFirstFreeSlot(mListItems);
                Intent intent = new Intent(QuickDialActivity.this,
                        Settings.quickDialEditActivity);
                new QuickDialItem(slot).putToIntent(intent);
                startActivityForResult(intent, slot);
            }
        });


        // Restore the last used view mode
        mModeViewShow = SoftphoneApplication.sAppContext.lastUsedQDMode.get();
        switchModeView(mModeViewShow);
    }

    @Override
    protected void onResume() {
        // Reloads and rebuilds on every resume, which picks up changes saved while the activity
        // was hidden.
        init();
        setEditMode(mIsEditable);
        super.onResume();
    }

    /**
     * A string matching neither Mode value hides both containers.
     */
    private void switchModeView(String show) {
        mDragLayer.setVisibility((show.equals(Mode.TABLE)) ? View.VISIBLE : View.GONE);
        mViewContainList.setVisibility((show.equals(Mode.LIST)) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoftphoneApplication.removeSettingsObserver(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown. The toggle item's id is its string resource,
        // and onOptionsItemSelected matches on that id.
        menu.clear();
        if (mModeViewShow.equals(Mode.TABLE)) {
            menu.add(Menu.NONE, R.string.list_view, Menu.NONE, R.string.list_view);
        } else {
            menu.add(Menu.NONE, R.string.buttons, Menu.NONE, R.string.buttons);
        }

        getMenuInflater().inflate(
                (mIsEditable) ? R.menu.quick_dial_table_edit_mode : R.menu.quick_dial_table, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        if (R.string.buttons == item.getItemId()
                || R.string.list_view == item.getItemId()) {
            // The chosen mode is stored through lastUsedQDMode, so onCreate restores it next time.
            mModeViewShow = (R.string.buttons == item.getItemId())
                    ? Mode.TABLE : Mode.LIST;
            switchModeView(mModeViewShow);
            SoftphoneApplication.sAppContext.lastUsedQDMode.set(mModeViewShow);
        } else if (R.id.menu_edit == item.getItemId()
                || R.id.menu_cancel_edit == item.getItemId()) {
            setEditMode(R.id.menu_edit == item.getItemId());
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected boolean onBackLongPressed() {
        maybeExitApp();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back press is consumed without finishing the activity; it only switches to the home
        // tab when the parent is the main tab activity.
        if (getParent().getClass().equals(Settings.getMainTabActivity())) {
            ((MainTabActivity) getParent()).setTabHome();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Starting to track the key lets a long press be reported, which reaches
                // onBackLongPressed.
                event.startTracking();
                break;

            case KeyEvent.KEYCODE_CALL:
                // The call key dials the focused grid item only when the grid has focus; otherwise
                // control drops into the default case.
                View focusedTableView = getCurrentFocus();
                if (mTableView.hasFocus() && null != focusedTableView) {
                    QuickDialItem item = (QuickDialItem) focusedTableView.getTag(R.key.row_data);
                    if (item != null) {
                        SoftphoneApplication.sInstance.dial(
                                this,
                                QuickdialCallEntry.createFromCallee(item.getCallee()),
                                DialActionSet.dialActionSetForSingleTap());
                    }
                    break;
                }
                // No focused table item: fall through to the default handling
            default:
                processed = super.onKeyDown(keyCode, event);
                break;
        }

        return processed;
    }

    @Override
    public void onSettingsChanged() {
        // mTableView is null until onCreate builds it, so a settings change before then is
        // ignored.
        if (mTableView != null) {
            init();
            setEditMode(mIsEditable);
        }
    }

    /**
     * The adapter or list view may not exist yet; in that case only the flag is stored, and the
     * next init/setEditMode pair applies it.
     */
    private void setEditMode(boolean isEditMode) {
        mIsEditable = isEditMode;
        if (mTableAdapter != null && mListView != null) {
            mTableAdapter.setEditable(isEditMode);
            mListView.setDragMode(isEditMode);

            //Need to refresh
            mListView.fillData();
            refresh();
        }
    }

    /**
     * n items need n*item + (n-1)*gap of space, so n = (available + gap) / (item + gap). For
     * example, 464 px, an 8 px gap and 100 px items give 472/108 = 4, using 424 px. The sum of gap
     * and item must be non-zero.
     */
    private int getNumberOfItems(int sizeMinSpace, int sizeMinItem,
            int sizeAvailable) {
        int sizeMinForAnItem = sizeMinSpace + sizeMinItem;
        return (sizeAvailable + sizeMinSpace) / sizeMinForAnItem;
    }

    /**
     * Spreads the items so the first starts at 0 and the last ends at the available edge, giving a
     * stride of (available - item) / (count - 1). For example, 464 px with 4 items of 100 gives a
     * stride of 121 and a gap of 21. With one item or none, the gap is never applied, because only
     * cells after the first get a margin and the hit test multiplies the gap by index 0.
     */
    private int getItemGap(int itemsCount, int itemSize, int sizeRealAvailable) {
        int sizeRealForAnItem = 0;
        if (itemsCount > 1) {
            sizeRealForAnItem = (sizeRealAvailable - itemSize) / (itemsCount - 1);
        } else {
            sizeRealForAnItem = (sizeRealAvailable - itemSize);
        }
        return sizeRealForAnItem - itemSize;
    }

    private void calculateAndSetupTable() {
        int notificationBarHeight = Util.getNotificationBarHeight(this);
        // The table takes 87% of the screen height, minus one or two vertical margins as Settings
        // chooses and minus the notification bar.
        int widthTable = SCREEN_WIDTH - TABLE_MARGIN_H * 2;
        int heightTable = ((SCREEN_HEIGHT * 87) / 100) - ((Settings.quickDialTableMarginBottom) ? 2 : 1) * TABLE_MARGIN_V -
                notificationBarHeight;

        Bitmap qdImgButton = ThemeManager.getQuickDialButton();
        int widthButton = (qdImgButton == null) ? ITEM_MIN_SIZE : qdImgButton.getWidth();
        int heightButton = (qdImgButton == null) ? ITEM_MIN_SIZE : qdImgButton.getHeight();
        // The button image takes the item height minus the part reserved for the name
        heightButton = (heightButton * 100) / (100 - HEIGHT_NAME_PERCENT_ITEM);

        final int maxItemsH = getNumberOfItems(ITEM_GAP_H_MIN, widthButton, widthTable);
        final int maxItemsV = getNumberOfItems(ITEM_GAP_V_MIN, heightButton, heightTable);
        final int itemGapRealH = getItemGap(maxItemsH, widthButton, widthTable);
        // Without centering, rows are packed with no vertical gap.
        final int itemGapRealV = (Settings.quickDialTableVerticalAlignCenter) ?
                getItemGap(maxItemsV, heightButton, heightTable) : 0;
        final int itemWidthFinal = widthButton;
        final int itemHeightFinal = heightButton;

        // This works out to 9% of the item height: 100 px gives 9 px for the name and (9*5)/6 = 7
        // px for the label.
        int textSize = ((heightButton * 27) / 3) / 100;
        for (int indexViewRow = 0; indexViewRow < maxItemsV; indexViewRow++) {
            LinearLayout rowView = new LinearLayout(this);
            for (int indexViewCol = 0; indexViewCol < maxItemsH; indexViewCol++) {
                View itemView = getLayoutInflater().inflate(R.layout.quick_dial_item, null);

                // Set appropriate text size
                TextView tvName = ((TextView) itemView.findViewById(R.id.name));
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                TextView tvLabel = ((TextView) itemView.findViewById(R.id.label));
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize * 5) / 6);

                // Set LayoutParams
                LinearLayout.LayoutParams layoutParamsItem =
                        new LinearLayout.LayoutParams(widthButton, heightButton);
                if (0 != indexViewCol) {
                    layoutParamsItem.leftMargin = itemGapRealH;
                }
                if (0 != indexViewRow) {
                    layoutParamsItem.topMargin = itemGapRealV;
                }

                // Cells are created row by row, so the cell at row i and column j sits at adapter
                // position i*maxItemsH + j, the same index the touch handler computes.
                itemView.setId(mTableAdapter.size());
                mTableAdapter.add(itemView);
                rowView.addView(itemView, layoutParamsItem);
            }
            mTableView.addView(rowView);
        }

        // Register touch listener.
        // Always returns true, so this view consumes every touch event it receives. A button event
        // fires only on ACTION_UP at least one long-press timeout after ACTION_DOWN.
        mTableView.setOnTouchListener(new View.OnTouchListener() {

            // Hit-tests the touch position relative to mTableView using the same stride of item
            // plus gap that the layout uses. A touch in a gap matches no cell, and a touch on a
            // shared edge can match two cells.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int eventAction = event.getAction();
                if (eventAction == MotionEvent.ACTION_DOWN) {
                    mTimeTouched = System.currentTimeMillis();
                }
                // Only handle the action up event and touch event is long enough.
                if (eventAction == MotionEvent.ACTION_UP
                        && System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getLongPressTimeout()) {
                    float x = event.getX(), y = event.getY();
                    int beginH, beginV;
                    for (int i = 0; i < maxItemsV; ++i) {
                        for (int j = 0; j < maxItemsH; ++j) {
                            beginV = i * (itemHeightFinal + itemGapRealV);
                            beginH = j * (itemWidthFinal + itemGapRealH);
                            if (beginV <= y && y <= (beginV + itemHeightFinal)
                                    && beginH <= x && x <= (beginH + itemWidthFinal)) {
                                mTableAdapter.handleButtonEvent(mTableAdapter.get(i * maxItemsH + j));
                            }
                        }
                    }
                }
                if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                    mTimeTouched = 0;
                }
                return true;
            }
        });
        mTableAdapter.updateRecycleRect(notificationBarHeight);
    }

    @Override
    public String getName() {
        return "Quick Dial - Table";
    }

    // List implementation
    // Delegation for edit mode
    @Override
    public void setScrollableRootView(boolean scrollable) {
        mDragScrollView.setScrollable(scrollable);
        mDragScrollView.setClickable(scrollable);
    }

    // Implement for OnDragListener
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
        QuickDialItem item = (QuickDialItem) info;
        // Update childrenView
        mListView.updateChildViewInDragStart(item);
    }

    /**
     * Scrolls the list 5 px per drag event near either edge. For a screen 800 px high with a 60 px
     * "add" row, it scrolls up when y < 104 + 60 + 30 = 194 and down when y > 770.
     */
    @Override
    public void onDragging(int x, int y) {
        mListView.updateChildViewInDragging(x, y);

        if (y < SCREEN_HEIGHT * 13 / 100 + mAddViewHeight + 30) {
            mDragScrollView.scrollBy(0, -SCROLL_BY);
        }

        if (y > SCREEN_HEIGHT - 30) {
            mDragScrollView.scrollBy(0, SCROLL_BY);
        }
    }

    @Override
    public void onDragEnd(Object info) {
        // Enable root view's scroll.
        setScrollableRootView(true);
        QuickDialItem item = (QuickDialItem) info;
        // If the list rejects the drop, the move is undone; otherwise the reordered shared list is
        // saved.
        if (!mListView.updateChildViewInDragEnd(item)) {
            mListView.undoDrag(item);
        } else {
            QuickDialUtil.save(this, mListItems);
        }

        // Update status
        refresh();
    }
}
