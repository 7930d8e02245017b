/*
 * Builds a settings form whose priority lists can be reordered by drag and drop between an enabled
 * list and its complement, the disabled list. createMainView loads the form root, lays out its
 * elements in a table, appends the OK/Cancel row and a hidden progress bar, and places everything
 * in a DragLayer driven by one DragController. decorateMainView then wraps that layer in a
 * DragScrollView. createPriorityListInfo builds one list view per priority list element, and the
 * enabled element must be built before its complement, because the complement reads the key that
 * the enabled element stores. The drag callbacks try the enabled list first and then the disabled
 * list, which a form may lack.
 */
package cz.dorvezo.module.settings.ui;

import static cz.dorvezo.module.settings.ui.PlistConstants.COMPLEMENT;
import static cz.dorvezo.module.settings.ui.PlistConstants.GROUP;
import static cz.dorvezo.module.settings.ui.PlistConstants.MINCOUNT;
import static cz.dorvezo.module.settings.ui.PlistConstants.PARAMS;
import static cz.dorvezo.module.settings.ui.PlistConstants.PREFERENCESPECIFIERS;
import static cz.dorvezo.module.settings.ui.PlistConstants.PRIORITYLISTDATA;
import static cz.dorvezo.module.settings.ui.PlistConstants.TITLES;
import static cz.dorvezo.module.settings.ui.PlistConstants.VALUES;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * Settings activity with drag and drop priority lists.
 */
public abstract class PriorityListFormActivity extends PlistSettingsActivity 
	implements DragController.OnDragListener {
	/**
	 * Margins are in density-independent units and are converted to pixels when the padding is
	 * set; 5 at density 2.0 gives 10 px at the top and bottom.
	 */
	private static final int MARGIN_DRAG_LAYER_TOP = 5;
	private static final int MARGIN_DRAG_LAYER_LEFT = 0;
	private static final int MARGIN_DRAG_LAYER_RIGHT = 0;
	private static final int MARGIN_DRAG_LAYER_BOTTOM = 5;

	/**
	 * The list views are assigned in createPriorityListInfo, the controller and layer in
	 * createMainView, and the scroll view in decorateMainView; the drag callbacks read all of
	 * them.
	 */
	private DragController mDragController = null;
	private DragScrollView mScrollView = null;
	private DragLayer mDragLayer = null;
	private PriorityListFormView mEnabledListView = null;
	private PriorityListFormView mDisabledListView = null;
	
	/** The key of the enabled priority list. */
	private String mPriorityListAccountKey = null; 
	
	/**
	 * The scroll view is kept so that setScrollableRootView can switch scrolling and clicking
	 * later; it starts non-clickable.
	 */
	@Override
	protected View decorateMainView(View mainView) {
		mScrollView = new DragScrollView(this);
		mScrollView.addView(mainView);
		mScrollView.setBackgroundColor(Color.WHITE);
		mScrollView.setClickable(false);
		return mScrollView;
	}
	
	@Override
	protected View createMainView() {
		// When loadForm gives null, nothing is built and null is returned as the main view.
		mFormRoot = loadForm();
		View mainView = null;
		if (mFormRoot != null) {
			// clear all elements and objects
			clearAllElements();
			// create table view which stores all elements
			TableLayout formLayout = new TableLayout(this);
			// get array of elements to load
			FormElement[] elementArray = (FormElement[]) mFormRoot.get(PREFERENCESPECIFIERS);
			// Without a specifier array the form holds only the OK/Cancel row (if any) and the
			// progress bar.
			if (elementArray != null) {
				FormElement params = (FormElement) mFormRoot.get(PARAMS);
				// create array of objects from array of elements
				loadPreferenceSpecifiers(formLayout, elementArray, params);
				// reevaluate all conditions for files, activities and nodes
				reevaluateConditions();
			}
			PlistSettingsActivity.ElementRecord okCancelButtonsRecord = createOkCancelButtonElement();
			if (okCancelButtonsRecord != null) {
				appendToForm(okCancelButtonsRecord, formLayout);
			}
			// create progress bar which shows loading progress
			mProgressBar = new ProgressBar(this);
			// the progressbar is not visible by default
			mProgressBar.setVisibility(View.INVISIBLE);
			// put progressBar to LinearLayoutProgressBar
			LinearLayout linearLayoutProgressBar = new LinearLayout(this);
			linearLayoutProgressBar.setGravity(Gravity.CENTER);
			linearLayoutProgressBar.addView(mProgressBar);
			mDragLayer = new DragLayer(this);
			// add formLayout to mDragLayer to create drag and drop view
			mDragLayer.addView(formLayout);
			mDragLayer.addView(linearLayoutProgressBar);
			// Density converts the dp margins above to pixels; the int cast truncates, so 5 dp at
			// 1.5 gives 7 px.
			float density = getResources().getDisplayMetrics().density;
			mDragLayer.setPadding((int)(MARGIN_DRAG_LAYER_LEFT * density), 
					(int)(MARGIN_DRAG_LAYER_TOP * density), (int)(MARGIN_DRAG_LAYER_RIGHT * density),
					(int)(MARGIN_DRAG_LAYER_BOTTOM * density));
			// create drag controller
			mDragController = new DragController(this);
			mDragController.setAlphaBg(208);
			mDragController.setDrawBg(false);
			mDragController.setDragListener(this);
			// One controller is shared by the layer and both list views, so every drag reports to
			// this activity's listener callbacks.
			mDragLayer.setDragController(mDragController);
			mDragLayer.applyDragView(formLayout);
			// A list view stays null unless createPriorityListInfo built it earlier; a null view
			// is skipped.
			if (mEnabledListView != null) {
				mEnabledListView.setDragController(mDragController);
			}
			if (mDisabledListView != null) {
				mDisabledListView.setDragController(mDragController);
			}
			mainView = mDragLayer;
		}
		return mainView;
	}
	
	/**
	 * A missing Values array becomes empty, so fillPriorityLists always has a length to compare
	 * against the titles.
	 */
	protected String[] getPriorityListValues(FormElement  formElement) {
		String[] result = formElement.getStringArray(VALUES);
		if (result == null) {
			result = new String[0]; 
		}
		return result;
	}
	
	/**
	 * A missing Titles array becomes empty; if both arrays are missing, the result is an empty
	 * list instead of an error.
	 */
	protected String[] getPriorityListTitles(FormElement formElement) {
		String[] result = formElement.getStringArray(TITLES);
		if (result == null) {
			result = new String[0]; 
		}
		return result;
	}
	
	/**
	 * Check if the item is locked and must stay in the disabled list.
	 * This method should be overriden by developers.
	 * @param data 
	 * 			The data from PriorityList.
	 * @return true if the item is locked else false.
	 */
	public boolean isItemLocked(String data) {
		// The default locks nothing, so checkLockedValues moves items only when a subclass
		// overrides this.
		return false;
	}
	
	/**
	 * Pairs values[i] with titles[i]; for example, 3 values and 2 titles throw AssertionError
	 * instead of leaving a null entry.
	 */
	private KeyValue<String>[] fillPriorityLists(String[] values, String[] titles) {
		if (values.length != titles.length) {
			throw new AssertionError("Invalid priority list data - the title and "
					+ "value array must contain the same number of elements"); 
		}
		// Java cannot create a generic array directly, so a raw KeyValue array is created and
		// treated as KeyValue<String>.
		@SuppressWarnings("unchecked")
		KeyValue<String>[] ret = new KeyValue[values.length];
		for (int i = 0; i < values.length; ++i) {
			ret[i] = new KeyValue<String>(values[i], titles[i]);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when params or its PriorityListData entry is missing, the element has no Group,
	 * the named group is absent, or any of these has the wrong type.
	 */
	@Override
	protected final PriorityListFormView createPriorityListInfo(FormElement formElement, FormElement params) {
		FormElement priorityListData;
		try {
			priorityListData = params == null ? null : (FormElement)params.get(PRIORITYLISTDATA);
			if (priorityListData == null) {
				return null;
			}
		} catch (ClassCastException e) {
			return null;
		}
		// Group names the entry in PriorityListData whose Values and Titles supply this list's
		// items.
		String accountKeyString = formElement.getString(GROUP);
		if (accountKeyString == null) {
			return null;
		}
		
		FormElement priorityList = null;
		try {
			priorityList = (FormElement)priorityListData.get(accountKeyString);
			if (priorityList == null) {
				return null;
			}
		} catch (ClassCastException e) {
			return null;
		}
		
		String key = formElement.getKey();
		// Complement set to true makes this element the disabled list.
		boolean isComplement= formElement.getBoolean(COMPLEMENT, false);
		
		String[] values = getPriorityListValues(priorityList);
		String[] titles = getPriorityListTitles(priorityList);
		KeyValue<String>[] priorityListInfoData = fillPriorityLists(values, titles);
		
		String enabledString;
		// The enabled element stores its own key and loads the saved value. The complement element
		// derives its value from the enabled list's saved value via Util.getComplementValues, so
		// it relies on mPriorityListAccountKey already being set.
		if (!isComplement) {
			mPriorityListAccountKey = key;
			enabledString = loadFormValue(mPriorityListAccountKey);
		} else {
			String currentPriorityListData = loadFormValue(mPriorityListAccountKey);
			enabledString = Util.getComplementValues(values, currentPriorityListData);
		}
		String minCountValue = formElement.getString(MINCOUNT);
		
		boolean hasLockedItems = false;
		int minCount = 0;
		// A missing or non-numeric MinCount is logged and leaves minCount at 0, so hasLockedItems
		// is false; "2" gives true.
		try {
			minCount = Integer.parseInt(minCountValue);
			hasLockedItems = minCount > 0;
		} catch (NumberFormatException nfe) {
			JNI.log2("Error: fillPriorityListInfo, MinCount = " + minCountValue);
		}
		
		PriorityListFormView priorityListInfo = new PriorityListFormView(
				this, key, priorityListInfoData, hasLockedItems, formElement);
		priorityListInfo.setValue(enabledString);
		
		if (!isComplement) {
			mEnabledListView = priorityListInfo;
			mEnabledListView.setEnabledType(true);
		} else {
			mDisabledListView = priorityListInfo;
			mDisabledListView.setEnabledType(false);
		}
		
		priorityListInfo.fillData();
		// This runs after each list is built, but it has an effect only once both lists exist.
		checkLockedValues();
		return priorityListInfo;
	}

	/**
	 * Moves locked items from the enabled list to the disabled list.
	 */
	private void checkLockedValues() {
		if (mEnabledListView == null || mDisabledListView == null) {
			return;
		}
		List<KeyValue<String>> listData = mEnabledListView.getListData();
		boolean refresh = false; 
		// After a removal, i is decremented so the item that shifted into slot i is checked next.
		// Each locked item is inserted at index 0, so locked a and b arrive in the disabled list
		// as b, a.
		for (int i = 0; i < listData.size(); i++) {
			KeyValue<String> item = listData.get(i);
			if (isItemLocked(item.getValue())) {
				mDisabledListView.add(0, item);
				mEnabledListView.remove(i);
				i--;
				refresh = true;
			}
		}
		// The lists are redrawn only if an item moved.
		if (refresh) {
			mEnabledListView.fillData();
			mDisabledListView.fillData();
		}
	}
	
	@Override
	public void setScrollableRootView(boolean isScrollable) {
		// onDragEnd calls this with true to restore scrolling and clicking on the root view.
		mScrollView.setScrollable(isScrollable);
		mScrollView.setClickable(isScrollable);
	}

	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {
		// The enabled list is tried first; the disabled list is asked only when the enabled list
		// returns false.
		if (!mEnabledListView.updateChildViewInDragStart((KeyValue<String>) info) && mDisabledListView != null) {
			mDisabledListView.updateChildViewInDragStart((KeyValue<String>) info);
		}
	}

	@Override
	public void onDragging(int x, int y) {
		// Both lists receive the position, since the drop target may be either one. A form may
		// have the enabled list alone.
		mEnabledListView.updateChildViewInDragging(x, y);
		if (mDisabledListView != null)
			mDisabledListView.updateChildViewInDragging(x, y);
	}

	@Override
	public void onDragEnd(Object info) {
		setScrollableRootView(true);
		KeyValue<String> item = (KeyValue<String>) info;
		// The drop is tried on the enabled list, then on the disabled list. If neither accepts it,
		// the drag is undone, trying the enabled list before the disabled one.
		if (!mEnabledListView.updateChildViewInDragEnd(item)) {
			if (mDisabledListView == null || !mDisabledListView.updateChildViewInDragEnd(item)) {
				if (!mEnabledListView.undoDrag(item) && mDisabledListView != null) {
					mDisabledListView.undoDrag(item);
				}
			}
		}
		// Both lists are refilled after every drag, whatever the outcome.
		mEnabledListView.fillData();
		if (mDisabledListView != null)
			mDisabledListView.fillData();
	}
}
