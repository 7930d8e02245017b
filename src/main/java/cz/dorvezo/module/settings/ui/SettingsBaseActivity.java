package cz.dorvezo.module.settings.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Color;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;

import java.lang.reflect.Constructor;
import java.util.Stack;

/**
 * Base class for all the forms represented with alike vertical settings forms.
 *
 */
public abstract class SettingsBaseActivity extends SoftphoneActivity
{
  /**
   * Intent extra naming the page title; when it is missing or empty, no title view is created.
   */
  public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";

  protected static final int DIALOG_SDES_TRANSPORT_ERROR = 4;
  protected static final int DIALOG_SDES_TRANSPORT_WARNING = 3;
  protected static final int DIALOG_VALIDATION = 2;
  protected static final int DIALOG_DELETE = 1;
  protected static final int DIALOG_REALLY_EXIT = 5;

  /** control factory to use when creating the controls in the base class */
  protected ControlFactory mControlFactory;

  /**
   * Back saves and closes the form unless Settings.ignoreBackKeyInForm is set, in which case the
   * default back behaviour runs instead.
   */
  @Override
  public void onBackPressed()
  {
    if (Settings.ignoreBackKeyInForm)
      super.onBackPressed();
    else
      saveAndClose();
  }

  /**
   * The base class only finishes the activity. Subclasses with state to persist override this.
   */
  protected void saveAndClose()
  {
    finish();
  }

  /**
   * Subclasses that allow discarding changes must override this; calling the base version always
   * throws.
   */
  protected void closeWithoutSaving()
  {
    throw new RuntimeException("closeWithoutSaving not supported in " +
        "SettingsBaseActivity.");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      // The factory class configured in Settings must have a public constructor taking a Context.
      // If it does not, or the constructor throws, the catch falls back to the plain
      // ControlFactory.
      Constructor<? extends ControlFactory> constructor = Settings.controlFactory.getConstructor(Context.class);
      mControlFactory = constructor.newInstance(this);
    }
    catch(Exception e)
    {
      mControlFactory = new ControlFactory(this);
    }

    // The content view is built here in code, because every setContentView overload is final and
    // throws.
    LinearLayout mainView = new LinearLayout(this);
    mainView.setOrientation(LinearLayout.VERTICAL);
    mainView.setBackgroundColor(0xFFFFFFFF);
    // The title must be added before the main content so that it stays at the top of the vertical
    // layout and outside the scroll view.
    View w = createTitleView();
    if (w != null)
      mainView.addView(w);

    //  Construction and decoration of main form content as separate methods allows
    // subclass to built form content separate from the decoration
    View subView = createMainView();
    // A null main view leaves a white page with only the title and shows a toast; the activity is
    // not closed.
    if (subView == null)
    {
      Toast.makeText(this, R.string.cannot_load_correct_form, Toast.LENGTH_LONG).show();
    }
    else
    {
     // The padding scales with the screen. For example, a 480x800 screen gives 12 px on the left
     // and right and 8 px on the top and bottom.
     subView.setPadding(SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100,
                        SCREEN_WIDTH / 40, SCREEN_HEIGHT / 100);
     mainView.addView(decorateMainView(subView));
    }

    // This calls the superclass directly, because this class's own setContentView overloads always
    // throw.
    super.setContentView(mainView);
    // The result is RESULT_OK regardless of how the form is later closed, unless a subclass
    // changes it.
    setResult(RESULT_OK);
  }

  /**
   * Provides possibility to create button in the right side of page title.
   * @return instance of button or null if no such button is reqiured
   */
  protected View createPageTitleRightIconX()
  {
    return null;
  }

  /**
   * Should implement creation of main form content such as implemented in
   * subclasses
   */
  protected abstract View createMainView();

  /**
   * Creates a row holding a title view with the given caption
   */
  protected LinearLayout createChildRow(String title, boolean isTrackSelected)
  {
    // A null title becomes an empty row title rather than being passed to the factory.
    if(title == null)
      title = "";
    TextView titleView = mControlFactory.createRowTitleView(title);
    return createChildRow(titleView, isTrackSelected);
  }

  /**
   * Wraps the view in a vertical row. A null view yields an empty wrapper, and selection tracking
   * is then skipped.
   */
  protected LinearLayout createChildRow(View view, boolean isTrackSelected)
  {
    LinearLayout rowWrapper = new LinearLayout(this);
    rowWrapper.setOrientation(LinearLayout.VERTICAL);

    if(view != null)
    {
      rowWrapper.addView(view);
      if(isTrackSelected)
        trackSelection(view);
    }

    return rowWrapper;
  }

  /**
   * Traverse through sub tree defined by root locating all the TextViews and
   * sets their color to given one
   */
  private void applyTextColor(View contentView, int color)
  {
    //  Non recursive traverse through view subtree
    Stack<View> stack = new Stack<View>();
    // An explicit stack visits every descendant without recursion, so deep view trees cannot
    // overflow the call stack. The children of a ViewGroup are never recoloured as a group; only
    // leaf TextViews are.
    stack.push(contentView);
    while(stack.size() > 0)
    {
      View view = stack.pop();
      if(view instanceof ViewGroup)
      {
        ViewGroup group = (ViewGroup)view;
        int count = group.getChildCount();
        for(int iii = 0; iii < count; iii++)
          stack.push(group.getChildAt(iii));
      }
      else if(view instanceof TextView)
        ((TextView)view).setTextColor(color);
    }
  }

  /**
   * Makes touch on this view highlighted as is common for lists
   */
  private void trackSelection(View view)
  {
    if(view != null)
    {
      final LinearLayout row = new LinearLayout(this);

      //  Following is to have possibility to traverse to the row's parent in
      // outer layout
      ViewGroup parentView = row;
      // If the view is already attached, the new row takes its place at the same index with the
      // same layout params, so the surrounding order is kept. The touch listener then goes on that
      // former parent, not on the row.
      if(view.getParent() != null)
      {
        parentView = (ViewGroup)view.getParent();
        int viewIndex = parentView.indexOfChild(view);
        parentView.removeViewAt(viewIndex);
        parentView.addView(row, viewIndex, view.getLayoutParams());
      }

      //  Insert sub view and arrow like arrow image to row
      row.addView(view, new LinearLayout.LayoutParams(0, ControlFactory.TEXT_SUBTITLE_SIZE * 2, 4));
      ImageView highLightArrow = new ImageView(this);
      highLightArrow.setImageDrawable(Assets.Images.plistSectionArrow.asDrawable());
      highLightArrow.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
      row.addView(highLightArrow);

      // The listener returns false, so it never consumes the event. It only repaints, and clicks
      // on the view still reach their own handlers.
      parentView.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event)
        {
          switch(event.getAction())
          {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            {
              //  Highlight the row and its sub views
              row.setBackgroundColor(Color.makeColorLighter(ControlFactory.TEXT_TITLE_COLOR, 10));
              applyTextColor(row, 0xFFFFFFFF);
              break;
            }
            // Any other action, including UP and CANCEL, restores a white background and black
            // text.
            default:
            {
              row.setBackgroundColor(0xFFFFFFFF);
              applyTextColor(row, 0xFF000000);
            }
          }
          return false;
        }
      });
    }
  }

  /* Creates a toggle switch by layout trickery */
  protected LinearLayout createToggleSwitchRow(String title, CompoundButton checkBox)
  {
    TextView titleView = new TextView(this);
    titleView.setTextColor(0xFF000000);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
    titleView.setText(title);
    // The two weights share the row's width. For example, on 480x800 they are 480-80=400 for the
    // title and 80 for the switch, about 83% and 17%.
    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, SCREEN_WIDTH - SCREEN_HEIGHT / 10);
    textLayoutParams.rightMargin = 5;
    textLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

    LinearLayout containLayout = new LinearLayout(this);
    containLayout.addView(titleView, textLayoutParams);

    LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, SCREEN_HEIGHT / 10);
    checkboxLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    containLayout.addView(checkBox, checkboxLayoutParams);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    row.addView(containLayout, rowLayoutParams);

    return row;
  }

  /**
   * Overriddent to guard versions that will not buid main view in proper way
   */
  @Override
  public final void setContentView(int layoutResID)
  {
    // All setContentView overloads are final and throw, so subclasses must supply their content
    // through createMainView().
    throw new RuntimeException("Use createMainView() instead");
  }

  /**
   * @see android.app.Activity#setContentView(android.view.View)
   */
  @Override
  public final void setContentView(View view)
  {
    throw new RuntimeException("Use createMainView() instead");
  }

  /**
   * @see android.app.Activity#setContentView(android.view.View,
   *      android.view.ViewGroup.LayoutParams)
   */
  @Override
  public final void setContentView(View view, ViewGroup.LayoutParams params)
  {
    throw new RuntimeException("Use createMainView() instead");
  }

  public static String getTranslatedString(String xmlValue)
  {
    return Translator.translate(xmlValue);
  }

  /**
   * Provides possibility to customize whole form after its content is created.
   * Default implementation makes that it is embedded to some scroll view which
   * will make it possible to scroll the content in case it is too large for the
   * screen.
   */
  protected View decorateMainView(View contentView)
  {
      ScrollView scrollMainView = new ScrollView(this);
      scrollMainView.setBackgroundColor(0xFFFFFFFF);
      scrollMainView.addView(contentView);
      return scrollMainView;
  }

  /**
   * Overriddent to allow subclasses to change the way the title is constructed
   */
  protected View createTitleView()
  {
      String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
      // Returns null for a missing or empty title, in which case onCreate adds no title view.
      return !TextUtils.isEmpty(title) ? mControlFactory.createPageTitleView(title, null)
          : null;
  }

  /**
   * Opens the given URL either in the embedded browser or in an external viewer
   */
  protected void openWebPage(String url, boolean embedded)
  {
    Intent intent;
    // Both branches send the same VIEW intent with the URL. The embedded branch only pins it
    // explicitly to EmbededBrowserActivity.
    if (!embedded)
    {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
    }
    else
    {
      intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.setClass(this, EmbededBrowserActivity.class);
    }

    startActivity(intent);
  }
}
