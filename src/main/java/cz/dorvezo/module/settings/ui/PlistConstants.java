package cz.dorvezo.module.settings.ui;

/**
 * Keys and type names read from a settings plist form. Entries in capitalized form ("Title",
 * "Value") and lower-case forms ("title", "value") are distinct keys, since plist dictionary
 * lookups are case-sensitive. The PS...Specifier, PriorityListInfo and AsyncImageHeader values
 * name element types found under TYPE. The remaining constants are property keys inside a form or
 * element dictionary. Changing any string breaks lookup of existing plist files that use the old
 * spelling, so these values must match the files exactly.
 */
public final class PlistConstants {

	/* *********************************************************
						Constants for plist type
	********************************************************* */
	
	/**
	 * Structure of form.
	 */
	public static final String PREFERENCESPECIFIERS = "PreferenceSpecifiers";
	
	/**
	 * The unique key of form. Used for storing values of fields.
	 */
	public static final String KEY = "Key";
	
	/**
	 * Name of element or form (in title bar).
	 */
	public static final String TITLE = "Title";
	
	/**
	 * Contains a value (string) of form. 
	 */
	public static final String VALUE = "Value";

	/**
	 * Shortcut for title.
	 */
	public static final String SMALL_TITLE = "title";
	
	/**
	 * Shortcut for value.
	 */
	public static final String SMALL_VALUE = "value";
	
	/**
	 * Type of field.
	 */
	public static final String TYPE = "Type";
	
	/**
	 * The file to load. 
	 */
	public static final String FILE = "File";

	/**
	 * The condition for element visibility.
	 */
	public static final String CONDITION = "Condition";
	
	/**
	 * If true then the condition of element is negated.
	 */
	public static final String NEGATE = "Negate";

	/**
	 * Condition AND. The Element is visible if all conditions are satisfied.
	 */
	public static final String AND = "And";

	/**
	 * Condition OR. The element is visible if at least one condition is satisfied.
	 */
	public static final String OR = "Or";
	
	/**
	 * The node specific condition.
	 */
	public static final String NODE = "Node";
	
	/**
	 * The activity specific condition.
	 */
	public static final String ACTIVITY = "Activity";

	/**
	 * The image url to load. 
	 */
	public static final String URL = "URL";

	/**
	 * Contains the loaded image or error string.
	 */
	public static final String IMAGE = "Image";
	
	/**
	 * The image theme.
	 */
	public static final String THEME_IMAGE = "ThemeImage";

	/**
	 * The name of factory method that should create IdentifierView.
	 */
	public static final String BUILD = "Build";
	
	/**
	 * The string with parameters.
	 * For example: (viewWidth, 10, 10)
	 */
	public static final String PARAMS = "Params";
	
	/**
	 * The header of the form element.
	 */
	public static final String HEADER = "Header";
	
	/**
	 * Title of header.
	 */
	public static final String HEADERINFO = "HeaderInfo";
	
	/**
	 * The footer of the form element.
	 */
	public static final String FOOTER = "Footer";
	
	/**
	 * The X-coordinate of direction of element.
	 */
	public static final String XOFFSET = "XOffset";

	/**
	 * The name of line complement.
	 */
	public static final String COMPLEMENT = "Complement";

	/**
	 * Array of possible values.
	 */
	public static final String VALUES = "Values";
	
	/**
	 * Array of titles of values.
	 */
	public static final String TITLES = "Titles";

	/**
	 * Priority property.
	 */
	public static final String PRIORITY = "Priority";

	/**
	 * Contains the data of priority lists.
	 */
	public static final String PRIORITYLISTDATA = "PriorityListData";

	/**
	 * Contains the minimum count of selected items.
	 */
	public static final String MINCOUNT = "MinCount";

	/**
	 * Group specifier for PriorityList.
	 */
	public static final String GROUP = "Group";

	/**
	 * Is the element active?
	 */
	public static final String ENABLED = "Enabled";

	/**
	 * Left button displayed on top bar.
	 */
	public static final String LEFT = "Left";
	
	/**
	 * Restful link.
	 */
	public static final String LINK = "Link";
	
	/**
	 * Right button displayed on top bar.
	 */
	public static final String RIGHT = "Right";

	/**
	 * The info about the account (username, password etc.)
	 * i.e.: Acc_defaultAccount
	 */
	public static final String KEYS = "Keys";
	
	/**
	 * If true the value is encrypted.
	 * if false the value is string.
	 */
	public static final String SECURE = "Secure";

	/**
	 * The orientation of the element.
	 */
	public static final String ALIGNMENT = "Alignment"; 

	/**
	 * Centers the element.
	 */
	public static final String CENTER = "Center";

	/**
	 * The placeholder value.
	 */
	public static final String PLACEHOLDER = "Placeholder";

	/** 
	 * The condition to decide whether async image header should be used.
	 */
	public static final String CHECK_BEFORE_SHOW = "checkBeforeShow";
	
	/** Reload the form if the condition is complied.
	 * If the condition complies, the form is reloaded.
	 */
	public static final String RELOAD_BEFORE_SHOW = "reloadBeforeShow";

	/**
	 * The object type for TextTitle object.
	 * The value of TextTitle object must be set manually.
	 */
	public static final String NEITHERTITLENORVALUE = "neitherTitleNorValue";
	
	/**
	 * Account delete property.
	 */
	public static final String DELETEACCOUNT = "deleteAccount";
	
	/**
	 * OnValue property for toggle switch.
	 */
	public static final String ONVALUE = "onValue";	

	/**
	 * OffValue property for toggle switch.
	 */
	public static final String OFFVALUE = "offValue";	
	
	/**
	 * OpenEmbedded property for child pane specifier.
	 */
	public static final String OPENEMBEDED = "openEmbedded";
	
	/**
	 * OpenInEmbeddedBrowser property.
	 */
	public static final String OPENINEMBEDEDBROWSER = "openInEmbeddedBrowser";
	
	/**
	 * Class property.
	 */
	public static final String CLASS = "Class";
	
	/**
	 * HotKey property.
	 */
	public static final String HOTKEY = "HotKey";
	
	/**
	 * Maximum height for ImageView
	 */
	public static final String MAXHEIGHT = "MaxHeight";
	
	/**
	 * Height for ImageView
	 */
	public static final String HEIGHT = "Height";
	
	/**
	 * Subtype of InputView field.
	 */
	public static final String SUBTYPE = "Subtype";
	
	/**
	 * Numberpad.
	 */
	public static final String NUMBERPAD = "NumberPad";
	
	/**
	 * Phonepad.
	 */
	public static final String PHONEPAD = "PhonePad";
	
	/**
	 * Keyboard type.
	 */
	public static final String KEYBOARDTYPE = "KeyboardType";
	
	/**
	 * Version of settings.plist.
	 */
	public static final String VERSION = "Version";
	
	/**
	 * Ok and Cancel button.
	 */
	public static final String PSOKCANCEL = "PSOKCancel";
	
	/**
	 * Input field.
	 */
	public static final String PSTEXTFIELDSPECIFIER = "PSTextFieldSpecifier";

	/**
	 * Title Value field.
	 */
	public static final String PSTEXTTITLESPECIFIER = "PSTextTitleSpecifier";
	
	/**
	 * Group with title.
	 */
	public static final String PSGROUPSPECIFIER = "PSGroupSpecifier";
	
	/** 
	 * Priority list.
	 */
	public static final String PRIORITYLISTINFO = "PriorityListInfo";
	
	/**
	 * Button.
	 */
	public static final String PSBUTTONSPECIFIER = "PSButtonSpecifier";

	/**
	 * Text view.
	 */
	public static final String PSTEXTSPECIFIER = "PSTextSpecifier";

	/**
	 * Multivalue field.
	 */
	public static final String PSMULTIVALUESPECIFIER = "PSMultiValueSpecifier";

	/**
	 * On/Off toggle switch.
	 */
	public static final String PSTOGGLESWITCHSPECIFIER = "PSToggleSwitchSpecifier";
	
	/**
	 * List of pages.
	 */
	public static final String PSCHILDPANESPECIFIER = "PSChildPaneSpecifier";

	/**
	 * List of checkable options.
	 */
	public static final String PSCUSTOMCHILDPANESPECIFIER = "PSCustomChildPaneSpecifier";
	
	/**
	 * View of values with labels.
	 */
	public static final String PSCUSTOMSPECIFIER = "PSCustomSpecifier"; 
	
	/**
	 * Android activity pane.
	 */
	public static final String PSANDROIDACTIVITYPANESPECIFIER = "PSAndroidActivityPaneSpecifier";
	
	/**
	 * Header with text and async image.
	 */
	public static final String ASYNCIMAGEHEADER = "AsyncImageHeader"; 
}
