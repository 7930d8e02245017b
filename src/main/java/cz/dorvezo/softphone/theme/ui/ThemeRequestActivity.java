/*
 * Runs the sign-in screen that turns a cloud ID, optionally with a user name and password, into a
 * stored provisioning and an installed theme. When provisioning.xml already exists in the private
 * data directory, it forwards straight to the main tab screen instead. The code can be typed,
 * scanned as a QR code (results arrive as a broadcast to QrReceiver), or read from an NFC tag;
 * both scan paths go through checkQRCallback, which fills the fields and calls onSubmit. onSubmit
 * picks embedded or network provisioning, and DownloadTask then fetches provisioning, account data
 * and theme in the background. Results come back through the shared mError, mTitle and
 * mProvisioning fields, which the dialog callbacks read to show failures.
 */
package cz.dorvezo.softphone.theme.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PointerQueue;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity that lives only until provisioning is in place: it finishes itself when already
 * provisioned, after a successful download, and from some failure paths.
 */
public class ThemeRequestActivity extends Activity {
    public static final String TAG = "CloudPhone " + ThemeRequestActivity.class.getSimpleName();

    /**
     * Request code for the scanner activity; scan results reach this class as a SCANNED_QR_CODE
     * broadcast to QrReceiver rather than through onActivityResult, which is not overridden here.
     */
    private static final int QRCODE_REQUEST_CODE = 1234;
    private static final String ASSETS_DIR = "cloudphone_design/";
    /**
     * Prefix for the cz.dorvezo.content.URL asset scheme; image names such as "edittext.9.png" are
     * appended to it.
     */
    private static final String FULL_ASSETS_DIR = "asset:" + ASSETS_DIR;
    private static final String INITIAL_SCREEN_DIR = "asset:" + "/plists/initialscreen.xml";

    /**
     * Ids passed to showDialog and built in onCreateDialog; they share one id space with
     * DIALOG_ERROR_PROVISIONING below.
     */
    public final static int DIALOG_EMPTY_CODE = 1;
	public final static int DIALOG_INVALID_NAME = 2;
    public final static int DIALOG_NETWORK_CONNECTION_FAILED = 5;
    private final static int DIALOG_NETWORK_CONNECTION_FAILED_QUIT = 6;

    /**
     * 1007 is a dialog id, while 1001 to 1006 are only result codes returned by
     * DownloadTask.doInBackground and compared in onPostExecute; none of them is passed to
     * showDialog.
     */
    private static final int DIALOG_ERROR_PROVISIONING = 1007;
    private static final int DOWNLOAD_SUCCESS = 1001;
    private static final int ERROR_DOWNLOAD_FAILED = 1002;
    private static final int ERROR_PARSING_FILE = 1003;
    private static final int ERROR_NO_ACCOUNT_INFO = 1004;
    private static final int ERROR_DOWNLOAD_THEME_FAILED = 1005;
    private static final int ERROR_SAVE_FAILED = 1006;

    /**
     * Chunk size for every stream copy in this class: the embedded provisioning read, HTTP
     * downloads and the bundled theme copy.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Private directory from getDir; a provisioning.xml inside it is what onCreate takes as
     * already provisioned.
     */
    public static final String DATA_DIR = "data";
    public static final String PROVISIONING_XML = "provisioning.xml";

    private EditText mUserNameField;
    private EditText mPasswordField;
    private Button mSubmit;
    private View mScanQRCode;

    private boolean mCameraAvailable = true;
    private File mDataDirectory;

    /**
     * Raw wl_bgColor value from the initial-screen XML, passed to convertAlphaColor; null or empty
     * means the background image is used alone.
     */
    String backgroundColor;

    private QrReceiver mQrReceiver = new QrReceiver();
    /**
     * Scheme names accepted before the first colon of a scanned code; setCorrectQR fills this
     * before the receiver is registered.
     */
    private ArrayList<String> mCorrectQrSchemas;

    private MediaPlayer mMediaPlayer;
    /**
     * Set by onSubmit just before downloadProvisioning; DownloadTask reads it to choose bundled
     * assets or network downloads for provisioning and theme.
     */
    private boolean mUseLocalProvisioning;

    /**
     * Null until DownloadTask loads provisioning; downloadProvisioning uses null versus non-null
     * to pick which no-network dialog appears.
     */
    private XML mProvisioning;
    /**
     * Title and message for DIALOG_ERROR_PROVISIONING; mError is also written from DownloadTask's
     * background thread, and both are read by onCreateDialog and onPrepareDialog.
     */
    private String mTitle;
    private String mError;

    /**
     * Main tab screen intent, started either at once from onCreate or after a successful download,
     * with FLAG_ACTIVITY_NEW_TASK added in onCreate.
     */
    private Intent mProvisionedActivity;

    private TextView nfcText;

    /**
     * Cloud ID from the initial-screen XML; when set, the typed text no longer supplies the cloud
     * ID, and onSubmit checks the embedded provisioning's activationCode against it when that
     * asset exists.
     */
    private String mHardcodedCloudId;

    /**
     * True when the initial-screen XML has allowEmptyProvisioning equal to "1"; keeps the submit
     * button enabled while the user name field is empty.
     */
    private boolean mAllowEmptyProvisioning;

    private TextView scanQrText;

    /************************
     * COLOR SHADING METHODS
     ************************/

    /**
     * Converts rrggbbaa color to aarrggbb
     * @param colorHex hexadecimal representation of a color
     * @return color
     */
    private int convertAlphaColor (String colorHex) {
        int color;

        // Only strings longer than seven chars are reordered: "#11223380" moves its last pair to
        // the front as "#80112233", Android's #aarrggbb order.
        if (colorHex.length() > 7) {
            try {
                StringBuffer colorBuff = new StringBuffer();
                colorBuff.append("#").append(colorHex.substring(7, colorHex.length())).append(colorHex.substring(1, 7));
                String converted = colorBuff.toString();
                color = Color.parseColor(converted);
            } catch (Exception exc) {
                // If the reordered text fails to parse, the input is parsed unchanged, so an
                // exception from this second parse still reaches the caller.
                color = Color.parseColor(colorHex);
            }
        } else {
            color = Color.parseColor(colorHex);
        }

        return color;
    }

    /**
     * State sets are matched in the order added, so pressed-and-enabled must precede enabled, and
     * the empty set added last catches the disabled button.
     */
    private Drawable  createStateListDrawable(String normal,
            String pressed,
            String disabled)
            {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, new cz.dorvezo.content.URL(FULL_ASSETS_DIR+pressed).asDrawable());
        drawable.addState(new int[] {android.R.attr.state_enabled}, new cz.dorvezo.content.URL(FULL_ASSETS_DIR+normal).asDrawable());
        drawable.addState(new int[0], new cz.dorvezo.content.URL(FULL_ASSETS_DIR+disabled).asDrawable());

        return drawable;
            }

    /*****************
     * END
     ****************/

    protected String getCloudId() {
        // Called from onSubmit and again from DownloadTask.doInBackground, so each provisioning
        // URL is built from whatever the field holds at the time of the call.
        Editable text = mUserNameField.getText();
        String cloudId = text.toString().trim();
        if (!TextUtils.isEmpty(mHardcodedCloudId)) {
            // The hardcoded cloud ID is always used; only a trailing asterisk (*)
            // entered in the field is carried over to it.
            cloudId = mHardcodedCloudId;
            if (text.toString().trim().endsWith("*")) {
                cloudId += "*";
            }
        } else {
            if (TextUtils.isEmpty(cloudId)) {
                return "";
            }
            // Limit 2 splits only at the first '@', so later '@' signs stay in the cloud part:
            // "a@b@c" splits into "a" and "b@c".
            String[] parts = cloudId.split("@", 2);
            if (parts.length == 0) {
                return "";
            }

            // Last part is the cloud ID: the text after the first '@', or the whole text when
            // there is none, so "alice@acme" gives "acme" and "acme" stays "acme".
            cloudId = parts[parts.length - 1];
            cloudId = URL.decode(cloudId);
        }
        return cloudId;
    }

    /**
     * Splits the same field as getCloudId: "alice@acme" gives "alice"; a bare "acme" gives ""
     * unless a hardcoded cloud ID is set, in which case the whole text is the user name.
     */
    protected String getUsername() {
        String ret = mUserNameField.getText().toString().trim();
        if (TextUtils.isEmpty(ret)) {
            return "";
        }
        String[] parts = ret.split("@", 2);
        switch (parts.length) {
        case 1:
            if (TextUtils.isEmpty(mHardcodedCloudId)) {
                return "";
            } else {
                return URL.decode(parts[0]);
            }
        case 2:
            ret = parts[0];
            return URL.decode(ret);
        default:
            return "";
        }
    }

    /**
     * Trimmed, then URL-decoded; empty input returns "" without decoding, so callers can test
     * length() to see whether a password was entered.
     */
    protected String getPassword() {
        String ret = mPasswordField.getText().toString().trim();
        if (TextUtils.isEmpty(ret)) {
            return "";
        }
        ret = URL.decode(ret);
        return ret;
    }

    /**
     * Either forwards at once to the main tab screen or builds the sign-in form; the two branches
     * share only mDataDirectory and mProvisionedActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataDirectory =  this.getDir(DATA_DIR, Context.MODE_PRIVATE);

        mProvisionedActivity = new Intent(this, CloudphoneMainTabActivity.class);
        mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File provisioning = new File(mDataDirectory, PROVISIONING_XML);

        // A saved provisioning.xml skips the form entirely; the launch Uri is passed on so that
        // data which opened this screen still reaches the main screen.
        if (provisioning.exists()){
            finish();

            Uri data = getIntent().getData();
            if (data != null) {
                mProvisionedActivity.setData(data);
            }
            startActivity(mProvisionedActivity);
        }
        else {
            SoftphoneApplication.loadLibrary(this);

            setContentView(R.layout.theme_request);

            mCameraAvailable = QRCodeActivity.isCameraAvailable();

            mUserNameField = (EditText)findViewById(R.id.username);
            // The visible-password variation combined with NO_SUGGESTIONS keeps the keyboard from
            // suggesting or autocorrecting words in the cloud ID.
            mUserNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mPasswordField = (EditText)findViewById(R.id.password);

            mSubmit = (Button)findViewById(R.id.submit);

            scanQrText = (TextView)findViewById(R.id.scan_qr_text);

            nfcText = (TextView)findViewById(R.id.nfctext);

            cz.dorvezo.content.URL url = new cz.dorvezo.content.URL(FULL_ASSETS_DIR+"edittext.9.png");
            Drawable background = url.asDrawable();
            Util.setBackgroundDrawable(mUserNameField, background);
            Util.setBackgroundDrawable(mPasswordField, background);

            // Padding is set after the backgrounds because a nine-patch background replaces the
            // view's padding with its own; 10 dp at density 2.0 becomes 20 px.
            final float scale = getResources().getDisplayMetrics().density;
            int padding10dp = (int) (10 * scale);
            mUserNameField.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);
            mPasswordField.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);

            Util.setBackgroundDrawable(mSubmit,createStateListDrawable(
                    "button_signin.9.png",//normal state
                    "button_signin_pressed.9.png",//pressed state
                    "button_signin_disabled.9.png"//disabled state
                    ));

            // The accepted schemes are set before the receiver is registered, so any scan that
            // arrives already has them; onDestroy unregisters the receiver.
            setAssetDrawableBackgroundLogo(ASSETS_DIR+"login_logo.png", R.id.cloud_logo, this);
            setCorrectQR();
            registerQRReceiver();

            mSubmit = (Button)findViewById(R.id.submit);

            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //hide keyboard
                    InputMethodManager imm = (InputMethodManager) ThemeRequestActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mUserNameField.getWindowToken(), 0);

                    ThemeRequestActivity.this.onSubmit();
                }
            });

            mScanQRCode = findViewById(R.id.scan_qr_code);
            ThemeRequestActivity.setAssetDrawable(ASSETS_DIR+"qr.png", R.id.scan_qr_code, this);
            mScanQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner's result is not read here: it comes back as a SCANNED_QR_CODE
                    // broadcast handled by QrReceiver.
                    startActivityForResult(new Intent(ThemeRequestActivity.this, QRCodeActivity.class), QRCODE_REQUEST_CODE);
                }
            });

            if (!mCameraAvailable) {
                mScanQRCode.setVisibility(View.GONE);
            }

            //Disable submit button if user name is empty, unless empty provisioning is allowed
            mUserNameField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mSubmit.setEnabled(s.length() != 0 || mAllowEmptyProvisioning);

                }
            });

            // Hides the NFC row when the device has no adapter; readInitialScreen also hides it
            // when no nfcText is configured.
            if(NfcAdapter.getDefaultAdapter(this)==null){
                View nfc = findViewById(R.id.nfclayout);
                if (nfc!=null) nfc.setVisibility(View.GONE);
            }

            // Must run before the next line because it loads mAllowEmptyProvisioning; the field
            // starts empty, so submit begins enabled only when empty provisioning is allowed.
            readInitialScreen();
            mSubmit.setEnabled(mAllowEmptyProvisioning);

        }
    }

    /**
     * Applies the optional initial-screen XML; if the file is absent the layout keeps its
     * defaults. Any exception part-way is only printed, leaving every later setting, including
     * mHardcodedCloudId and mAllowEmptyProvisioning, at its previous value.
     */
    private void readInitialScreen() {
        try {
            final URL url = new URL(INITIAL_SCREEN_DIR);
            final XML xml = url.asXML();
            if (xml == null)
                return;

            final String titleText = xml.getChildValue("cloudIdText");
            if (!TextUtils.isEmpty(titleText)) {
                mUserNameField.setHint(titleText);
            }

            final String titleButton = xml.getChildValue("cloudButtonText");
            if (!TextUtils.isEmpty(titleButton)) {
                mSubmit.setText(titleButton);
            }

            final String titleQr = xml.getChildValue("qrButtonText");
            if (!TextUtils.isEmpty(titleQr)) {
                scanQrText.setText(titleQr);
            }


            final String textQrColor = xml.getChildValue("qrButtonTextColor");
            if (!TextUtils.isEmpty(textQrColor)) {

                scanQrText.setTextColor(convertAlphaColor(textQrColor));
            }


            backgroundColor = xml.getChildValue("wl_bgColor");

            final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.login_layout);

            //drawable background
            final cz.dorvezo.content.URL urlBackground = new cz.dorvezo.content.URL(FULL_ASSETS_DIR+"cloudBgImage.png");
            final Drawable drawableBackground =  urlBackground.asDrawable();
            // With both a color and an image, the image is layered over the color; with no color,
            // the image is used alone; with a color but no image, the color is used alone.
            if (!TextUtils.isEmpty(backgroundColor) && drawableBackground!=null) {
                final ColorDrawable colorDrawable = new ColorDrawable(convertAlphaColor(backgroundColor));
                // LayerDrawable paints in array order, so the solid color goes down first and
                // shows through transparent parts of the image.
                final LayerDrawable layeredBackground = new LayerDrawable(new Drawable[]{
                        colorDrawable,
                        drawableBackground
                });
                Util.setBackgroundDrawable(relativeLayout, layeredBackground);
            }
            else if (TextUtils.isEmpty(backgroundColor)) {
                Util.setBackgroundDrawable(relativeLayout, drawableBackground);
            }
            else{
                final ColorDrawable colorDrawable = new ColorDrawable(convertAlphaColor(backgroundColor));
                Util.setBackgroundDrawable(relativeLayout, colorDrawable);
            }

            //nfc stuff
            final String nfcText = xml.getChildValue("nfcText");

            // An empty nfcText hides the NFC row even on devices that have an adapter.
            if (TextUtils.isEmpty(nfcText)) {
                final LinearLayout linearLayoutNfc = (LinearLayout) findViewById(R.id.nfclayout);
                linearLayoutNfc.setVisibility(View.GONE);
            }
            else {
                this.nfcText.setText(nfcText);
            }

            mHardcodedCloudId = xml.getChildValue("cloudId");
            mAllowEmptyProvisioning = TextUtils.equals(xml.getChildValue("allowEmptyProvisioning"), "1");

            //Links
            final XML cloudlinksXML = xml.getChild("cloudLinks");

            if (cloudlinksXML != null) {
                XML[] childrenCloudLinks =  cloudlinksXML.getChildren();
                if (childrenCloudLinks != null) {
                    // Only two link views exist; child i of cloudLinks fills links[i], so the
                    // first child goes to link1 and the second to link2.
                    TextView[] links = {(TextView) findViewById(R.id.link1), (TextView) findViewById(R.id.link2)};
                    for (int i = 0; i < childrenCloudLinks.length; i++) {

                        String titleLink = childrenCloudLinks[i].getChildValue("title");
                        String urlLink = childrenCloudLinks[i].getChildValue("url");
                        // Text is set only when both title and url are present, but the color,
                        // movement method and visibility below apply to the view either way.
                        if (!TextUtils.isEmpty(titleLink) && !TextUtils.isEmpty(urlLink)) {
                            links[i].setText(Html.fromHtml("<a href=" + urlLink + ">" + titleLink + "</a> "));
                        }

                        //links color
                        final String colorLink = childrenCloudLinks[i].getChildValue("textColor");

                        if (!TextUtils.isEmpty(colorLink)) {
                            links[i].setLinkTextColor(convertAlphaColor(colorLink));
                        }


                        // LinkMovementMethod makes the anchor tappable; the Html.fromHtml text
                        // alone is only styled, not clickable.
                        links[i].setMovementMethod(LinkMovementMethod.getInstance());
                        links[i].setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the bundled provisioning asset fully into memory, decodes it as UTF-8 and parses it;
     * returns null if the asset cannot be opened or read, or if decoding or parsing fails.
     */
    private XML getLocalProvisioning() {
        InputStream is;
        final String embeddedProvisioning = "Provisioning/embeddedProvisioning.xml";
        try {
            is = getAssets().open(embeddedProvisioning);
        } catch (IOException e) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte buffer[] = new byte[BUFFER_SIZE];
        int size;
        try {
            while ((size = is.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        final String s;
        try {
            s = output.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
        XML local = null;
        try {
            local = XML.parse(s);
        } catch (Exception e) {
        }
        return local;
    }


    /**
     * Validates the cloud ID, chooses local or network provisioning, then starts the download; the
     * local path is taken only when a hardcoded cloud ID is set and the embedded asset loads.
     */
    protected void onSubmit() {
        if (TextUtils.isEmpty(getCloudId())) {
            showDialog(DIALOG_EMPTY_CODE);
        }
        else {
            if (!TextUtils.isEmpty(mHardcodedCloudId)) {
                final XML local = getLocalProvisioning();
                if (local != null) {
                    String activationCode = null;
                    final XML prefKeys = local.getChild("prefKeys");
                    final XML childrenProps[] = prefKeys.getChildren();
                    // The first prefKeys child whose name attribute is "activationCode" supplies
                    // the code, taken from its default attribute.
                    if (childrenProps != null && childrenProps.length != 0) {
                        for (int i = 0; i < childrenProps.length; i++) {
                            final XML propertyXML = childrenProps[i];
                            final String propertyName = propertyXML.getAttribute("name");
                            if (propertyName != null && propertyName.equals("activationCode")) {
                                activationCode = propertyXML.getAttribute("default");
                                break;
                            }

                        }
                    }
                    // A mismatch, or a missing activationCode entry, closes the screen with a
                    // toast instead of falling back to the network.
                    if (activationCode != null && (TextUtils.isEmpty(mHardcodedCloudId) || activationCode.equals(mHardcodedCloudId))) {
                        mUseLocalProvisioning = true;
                    } else {
                        Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } else {
                    // A hardcoded cloud ID without the embedded asset still provisions over the
                    // network, for that ID.
                    mUseLocalProvisioning = false;
                }
            } else {
                mUseLocalProvisioning = false;
            }
            downloadProvisioning();
        }
    }


    /**
     * Clears the previous error before a new attempt and starts DownloadTask only when the active
     * network reports CONNECTED; a new task is created on each call because an AsyncTask can run
     * only once.
     */
    protected void downloadProvisioning() {
        mError = null;
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getState()==NetworkInfo.State.CONNECTED) {
            new DownloadTask().execute();
        } else {
            // If an earlier attempt already loaded provisioning, the quit variant is shown
            // instead, and both its OK button and cancelling it finish the activity.
            showDialog( mProvisioning==null?DIALOG_NETWORK_CONNECTION_FAILED:DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
        }
    }

    @Override
    protected void onDestroy() {

        // Releases the last player created by playSound.
        if (mMediaPlayer!=null)
            mMediaPlayer.release();

        try {
            // unregisterReceiver throws IllegalArgumentException when nothing was registered,
            // which is the case when onCreate forwarded straight to the main screen; that
            // exception is swallowed here.
            unregisterReceiver(mQrReceiver);
        }
        catch(RuntimeException ex){

        }

        super.onDestroy();
    }

    /**
     * showDialog creates each dialog once per id and then reuses it, so the error dialog's title
     * and message are refreshed here from mTitle and mError before every showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch(id) {
        case DIALOG_ERROR_PROVISIONING:
            AndroidUtil.log(TAG, "Message: " + mError);
            ((AlertDialog)dialog).setTitle(mTitle);
            ((AlertDialog)dialog).setMessage(mError);
            break;
        default:

            super.onPrepareDialog(id, dialog);
            break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_EMPTY_CODE:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.please_fill_all)
            .setTitle(getResources().getString(android.R.string.dialog_alert_title))
            .setNeutralButton(getResources().getString(R.string.ok), null)
            .create();
            break;
        case DIALOG_INVALID_NAME:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.invalid_name)
            .setTitle(getResources().getString(android.R.string.dialog_alert_title))
            .setNeutralButton(getResources().getString(R.string.ok), null)
            .create();
            break;


        case DIALOG_NETWORK_CONNECTION_FAILED:
            // The network-failure case reuses the shared call-error dialog from Util with the main
            // screen's network-failure id.
            dialog = Util.createCallErrorDialog(MainTabActivity.DIALOG_CALL_FAILED_NETWORK, this);
            break;

        case DIALOG_NETWORK_CONNECTION_FAILED_QUIT:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.no_network_connection)
            .setTitle(R.string.error)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    finish();
                }
            })
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            })
            .create();
            break;

        case DIALOG_ERROR_PROVISIONING:
            // Title and message set here are used only for the first showing; onPrepareDialog
            // updates them on later ones.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(mError)
            .setTitle(mTitle)
            .setNeutralButton(getResources().getString(R.string.ok), null)
            .create();
            break;
        }
        return dialog;
    }

    /**
     * Shows an asset image in a view. A LinearLayout gets it as its background; any other view is
     * cast to ImageView and sized as a square a third of the screen width, e.g. 360 by 360 px on a
     * 1080 px wide screen. A missing view is ignored, and context must be an Activity.
     */
    public static void setAssetDrawable(String drawable, int elementId, Context context)
    {
        final URL url = new URL("asset:" + drawable);
        final Drawable background = url.asDrawable();

        final Activity activity = (Activity) context;
        final View elem = activity.findViewById(elementId);
        if(elem != null) {

            if (elem instanceof LinearLayout){
                Util.setBackgroundDrawable(elem, background);
            }
            else{

                final ImageView img = (ImageView)elem;

                img.setImageDrawable(background);
                final DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                final int screenW = dm.widthPixels;
                img.getLayoutParams().height = screenW/3;
                img.getLayoutParams().width = screenW/3;
            }
        }
    }

    /**
     * Like setAssetDrawable, but the ImageView keeps its layout size; adjustViewBounds with
     * CENTER_INSIDE fits the logo without cropping or changing its aspect ratio.
     */
    public static void setAssetDrawableBackgroundLogo(String drawable, int elementId, Context context)
    {
        final cz.dorvezo.content.URL url = new cz.dorvezo.content.URL("asset:" + drawable);
        final Drawable background = url.asDrawable();

        final Activity activity = (Activity) context;
        final View elem = activity.findViewById(elementId);
        if(elem != null) {

            if (elem instanceof LinearLayout){
                Util.setBackgroundDrawable(elem, background);
            }
            else{
                final ImageView img = (ImageView)elem;
                img.setImageDrawable(background);
                img.setAdjustViewBounds(true);
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                img.refreshDrawableState();
            }
        }
    }

    // correct codes for scanning
    private void setCorrectQR() {
        mCorrectQrSchemas = new ArrayList<String>();
        // Both names are compared with the text before the first colon in checkQRCallback: exactly
        // for QR codes, by containment for NFC.
        mCorrectQrSchemas.add(new String("cloudsoftcode"));
        mCorrectQrSchemas.add(new String("csc"));
    }
    // register QR scan receiver
    private void registerQRReceiver() {
        // Passing the permission means only senders holding
        // QRCodeActivity.QR_VERIFICATION_PERMISSION can deliver this broadcast.
        IntentFilter intentFilter = new IntentFilter("SCANNED_QR_CODE");
        registerReceiver(mQrReceiver, intentFilter, QRCodeActivity.QR_VERIFICATION_PERMISSION, null);
    }

    /**
     * Releases any earlier player before creating the next one, so at most one MediaPlayer is held
     * at a time.
     */
    private void playSound(int resId) {
        if (mMediaPlayer!=null) mMediaPlayer.release();
        mMediaPlayer = MediaPlayer.create(this, resId);
        mMediaPlayer.start();
    }

    /**
     * Tries each scanned string in order and acts on the first usable one. A string with no colon
     * is used whole; otherwise its scheme must match exactly for QR, or contain a known name for
     * NFC (softControl true), so "xcsc" passes. Returns false with an error toast and sound when
     * none qualifies.
     */
    private boolean checkQRCallback(ArrayList<String> qrContents, boolean softControl) {
        int positionOfColon;
        String contentWithoutPrefix = null;

        for (String content : qrContents) {
            // Only the first colon separates scheme from payload; any later colon stays in the
            // payload for the credential split below.
            positionOfColon = content.indexOf(':');
            String schema;

            if (positionOfColon != -1) {

                schema = content.substring(0, positionOfColon);
                for (String correctSchema : mCorrectQrSchemas) {
                    if (softControl) {
                        //nfc
                        if (schema.contains(correctSchema)){
                            contentWithoutPrefix =  content.substring(positionOfColon + 1);
                            break;
                        }
                    }
                    else {
                        if (schema.equals(correctSchema)) {
                            contentWithoutPrefix =  content.substring(positionOfColon + 1);
                            break;
                        }
                    }
                }
            }
            else {
                contentWithoutPrefix = content;
            }

            if(contentWithoutPrefix != null) {

                int posColon, posAt;

                posColon = contentWithoutPrefix.indexOf(':');
                posAt = contentWithoutPrefix.indexOf('@');
                String username;
                // password
                if ((posColon != -1) && (posAt != -1) && (posColon <= posAt)) {

                    username = contentWithoutPrefix.substring(0, posColon) + contentWithoutPrefix.substring(posAt);
                    // A payload like "alice:secret@" leaves "alice@", so the trailing '@' is
                    // dropped to give "alice".
                    if (username.endsWith("@")) {
                        username = username.substring(0, username.length() - 1);
                    }
                    // Fields are set before onSubmit because getCloudId, getUsername and
                    // getPassword read their values back from them.
                    mUserNameField.setText(username);
                    mPasswordField.setText(contentWithoutPrefix.substring(posColon + 1, posAt));
                    onSubmit();

                }
                else {
                    // Without credentials the whole payload goes into the field, and getCloudId
                    // still splits any '@' in it into user name and cloud ID.
                    mUserNameField.setText(contentWithoutPrefix);
                    onSubmit();

                }

                // The ack sound plays after onSubmit, which may already have started a download or
                // shown a dialog.
                playSound(R.raw.qr_ack);
                return true;
            }
        }

        // unsuccessful
        Toast.makeText(ThemeRequestActivity.this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
        playSound(R.raw.qr_error);
        return false;
    }

    /**
     * Receives scan results, feeds them to checkQRCallback with strict scheme matching, and
     * replies with a "qrcode" broadcast that says whether a code was accepted.
     */
    private class QrReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("SCANNED_QR_CODE")) {

                Bundle intentExtra = intent.getExtras();
                // The list sits in a nested Bundle stored under the action name itself.
                Bundle data = intentExtra.getBundle(action);
                ArrayList<String> qrContents = data.getStringArrayList("qrcodes");

                //softkey contorl=false
                boolean found = checkQRCallback(qrContents, false);
                // build and send response
                Intent response = new Intent();
                response.setAction("qrcode");
                response.putExtra("qrcode", found);

                // Sent as an ordered broadcast, with this receiver passed as its final result
                // receiver.
                context.sendOrderedBroadcast(response, null, this, null, Activity.RESULT_OK, null, null);
            }
        }
    }

    /**
     * Runs provisioning off the main thread in four steps: provisioning XML, account data, theme,
     * then saving. Each download drives mProgressDialog, while mParsingDialog spins for the whole
     * task; onPostExecute or onCancelled dismisses both.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressBar mProgressBar;
        private TextView mPercentView;
        private TextView mDownloadedView;

        public Dialog mProgressDialog;
        public ProgressDialog mParsingDialog;

        /**
         * Length of the download in progress: reset to 0 at its start, set from Content-Length,
         * and -1 when the server sends none; onProgressUpdate compares progress against it.
         */
        private int mFileLength = 0;
        /**
         * Last-Modified of the latest download in milliseconds, 0 when the header is absent; used
         * as the provisioning timestamp.
         */
        private long mFileModified = 0;

        /**
         * Downloads urlString into file. Returns null when at least the announced length arrived,
         * "" when cancelled short of that, or an error text otherwise. Callers treat any non-null
         * value as failure and log only non-empty ones.
         */
        private String downloadFile(String urlString, File file) {
            mFileLength = 0;
            publishProgress(0);
            long total = 0;
            InputStream in = null;
            String error = null;
            FileOutputStream outputStream = null;

            try {

                // connecting
                java.net.URL url = new java.net.URL(urlString);
                AndroidUtil.log(TAG, "Downloading " + urlString);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setInstanceFollowRedirects(true);
                String userAgent = String.format(AndroidUtil.getApplicationName() + "/%s (build %d)", AndroidUtil.getApplicationVersion(), AndroidUtil.getApplicationBuild());
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept-Encoding", "identity"); // disable gzip
                connection.setRequestMethod("GET");
                connection.connect();

                // handle redirects
                int response = connection.getResponseCode();
                // Only 300 to 303 and 307 with an https: Location are followed, recursively into
                // the same file; any other status of 300 or more, including a redirect to http:,
                // returns an error text.
                if (response >= 300) {
                    String location;
                    if ((response >= 300 && response <= 303)
                            || response == 307) {
                        location = connection.getHeaderField("Location");
                        if (location != null) {
                            if (location.startsWith("https:")) {
                                return downloadFile(location, file);
                            }
                        }
                    }

                    if (response == 404) {
                        return getResources().getString(R.string.download_not_found);
                    } else {
                        return String.format(getResources().getString(R.string.download_bad_code), response);
                    }
                }

                // saving
                in = connection.getInputStream();
                // getContentLength is -1 when unknown, and then the total >= mFileLength check
                // below passes for any byte count.
                mFileLength = connection.getContentLength();
                mFileModified = connection.getLastModified();

                outputStream = new FileOutputStream(file);

                publishProgress(0);
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                // Each chunk is published as the running total; isCancelled is polled after each
                // write, so a cancel stops within one buffer.
                while ( ( count = in.read(data) ) > 0 )
                {
                    total += count;
                    outputStream.write(data, 0, count);
                    publishProgress((int)total);
                    if (isCancelled())
                        break;
                }

                // Fewer bytes than announced, e.g. 800 of 1000 after a cancel or an early end,
                // falls through to the final return.
                if (total >= mFileLength){
                    return null;
                }
                AndroidUtil.log(TAG, "downloaded=" + total + ", mFileLength=" + mFileLength);

            } catch (MalformedURLException e) {
                error = e.toString();

            } catch (ProtocolException e) {
                error = e.toString();

            } catch (FileNotFoundException e) {
                error = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.toString();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {}
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (IOException e) {}
            }

            // Reached after exceptions and short downloads; when no exception set error, the
            // generic download-error string is returned.
            return (isCancelled() ? "" : (error == null ? getResources().getString(R.string.download_file_error) : error));
        }

        /**
         * Runs on the main thread before the background work: the download dialog is built but not
         * shown (onProgressUpdate shows it), while the indeterminate loading dialog appears at
         * once.
         */
        @Override
        protected void onPreExecute() {

            LayoutInflater i = getLayoutInflater();
            View progressLayout = i.inflate(R.layout.theme_download, null);

            mProgressBar = (ProgressBar)progressLayout.findViewById(R.id.status);
            mPercentView = (TextView)progressLayout.findViewById(R.id.percent);
            mDownloadedView = (TextView)progressLayout.findViewById(R.id.downloaded);


            AlertDialog.Builder builder = new AlertDialog.Builder(ThemeRequestActivity.this);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(false) does not interrupt the thread; downloadFile sees the cancel
                    // through isCancelled between chunks.
                    cancel(false);

                }
            });
            builder.setTitle(R.string.downloading);
            builder.setCancelable(true);
            mProgressDialog = builder.setView(progressLayout).create();

            mParsingDialog = ProgressDialog.show(
                    ThemeRequestActivity.this,
                    null,
                    AndroidUtil.getResourceString(R.string.loading),
                    true,
                    true,
                    null);

        }

        /**
         * Returns DOWNLOAD_SUCCESS or one of the ERROR_* codes, setting mError where a message is
         * known. Every XML object goes into q, and q.release() in the finally runs on every exit,
         * early returns included.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            final PointerQueue q = new PointerQueue();
            try {

                long provisioningTimestamp = 0;

                if (!mUseLocalProvisioning) {

                    // Download provisioning
                    setProgressDialogTitle(R.string.downloading);
                    // Temporary copy deleted by the finally below whether or not parsing succeeds;
                    // the parsed result is kept in mProvisioning.
                    final File file = new File(mDataDirectory, "provisioning2.xml");
                    try {
                        mError = downloadFile(CloudphoneAppContext.provisioningUrlFromCode(getCloudId()), file);
                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG, "Failed to download provisioning: " + mError);
                            }
                            return ERROR_DOWNLOAD_FAILED;
                        }

                        mProvisioning = q.add(XML.load(file.getAbsolutePath()));
                        // Last-Modified is in milliseconds; dividing by 1000 gives seconds, e.g.
                        // 12345000 ms becomes 12345.
                        provisioningTimestamp = (mFileModified/1000);
                    } finally {
                        file.delete();
                    }
                }
                else {
                    mProvisioning = q.add(getLocalProvisioning());
                    // Embedded provisioning has no server time, so the current time in seconds
                    // stands in as its timestamp.
                    provisioningTimestamp = (System.currentTimeMillis()/1000);
                }

                // A failed parse and a rejection by processProvisioning both end as
                // ERROR_PARSING_FILE.
                if (mProvisioning == null || !CloudphoneAppContext.processProvisioning(getCloudId(), mProvisioning)) {
                    AndroidUtil.log(TAG, "Failed to parse or process provisioning");
                    mError = AndroidUtil.getResourceString(R.string.download_xml_error);
                    return ERROR_PARSING_FILE;
                }

                // Download account information
                final File file = new File(mDataDirectory, "initProv.xml");

                // With an initialProvisioningUrl child, account data is downloaded from a URL
                // built from it and the typed credentials; without one, an account document is
                // built locally only if a user name or password was entered.
                final XML initialProvisioningUrl = mProvisioning.getChild("initialProvisioningUrl");

                if (initialProvisioningUrl != null) {
                    try {
                        setProgressDialogTitle(R.string.downloading_settings);
                        String url = initialProvisioningUrl.getValue();
                        url = CloudphoneAppContext.buildInitialProvisioningUrl(url, getCloudId(), getUsername(), getPassword());
                        mError = downloadFile(url, file);
                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG, "Failed to download initial provisioning: " + mError);
                            }
                            file.delete();
                            return ERROR_DOWNLOAD_FAILED;
                        }

                        // On success initProv.xml is left in place, unlike the provisioning and
                        // theme temporaries.
                        final XML account = q.add(XML.load(file.getAbsolutePath()));
                        // The root must be named "account"; otherwise the message shown is the raw
                        // file text when it did not parse, or its message child when it did.
                        if (account==null || !account.getName().equals("account")) {
                            if (account==null) {
                                mError = ConversionUtil.toString(new FileInputStream(file));
                            } else {
                                mError = account.getChildValue("message");
                            }
                            // Messages longer than 256 chars keep their first 255 and go through
                            // the ellipsis format string.
                            if (mError != null && mError.length()>256) {
                                mError = String.format(AndroidUtil.getResourceString(R.string.ellipsis), mError.substring(0, 255));
                            }
                            return ERROR_NO_ACCOUNT_INFO;
                        }

                    } catch (Throwable t) {
                        file.delete();
                        throw t;
                    }
                } else if (getUsername().length() + getPassword().length() > 0) {
                    // When there is no initialProvisioningURL, the cloudID field might still contain username
                    final XML account = q.add(XML.create("account"));
                    if (getUsername().length() > 0) {
                        account.createChild("username", getUsername());
                    }
                    if (getPassword().length() > 0) {
                        account.createChild("password", getPassword());
                    }
                    if (!account.save(file.getAbsolutePath())) {
                        AndroidUtil.log(TAG, "Failed to parse or process provisioning");
                        mError = AndroidUtil.getResourceString(R.string.download_xml_error);
                        return ERROR_PARSING_FILE;
                    }
                }

                // Download theme
                final File fileTheme = new File(mDataDirectory, "theme.zip");

                try {

                    if (mUseLocalProvisioning) {
                        try {
                            // The bundled theme is chosen by CloudphoneAppContext.getResolution
                            // and copied to theme.zip, so both paths hand ThemeManager a file
                            // path.
                            String themeAssetFilename = "theme-" + CloudphoneAppContext.getResolution() + ".zip";
                            InputStream in = getAssets().open(themeAssetFilename);

                            OutputStream out
                            = new FileOutputStream(fileTheme);

                            byte[] buffer = new byte[BUFFER_SIZE];
                            for (int read = 0; (read = in.read(buffer)) != -1; )
                            {
                                out.write(buffer, 0, read);
                            }

                            in.close();
                            out.flush();
                            out.close();
                        }
                        catch (Exception e) {
                            AndroidUtil.log(TAG, "Failed to download theme: " + mError);
                            return ERROR_DOWNLOAD_THEME_FAILED;
                        }
                    }
                    else{
                        setProgressDialogTitle(R.string.downloading_theme);
                        mError = downloadFile(CloudphoneAppContext.themeUrlFromCode(getCloudId()), fileTheme);
                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG, "Failed to download theme: " + mError);
                            }
                            return ERROR_DOWNLOAD_THEME_FAILED;
                        }
                    }

                    // Theme registration is passed to AndroidUtil.runAsMainThread; a null theme id
                    // raises RuntimeException inside that Runnable.
                    AndroidUtil.runAsMainThread(new Runnable() {
                        @Override
                        public void run() {
                            final String themeId = ThemeManager.addTheme(fileTheme.getAbsolutePath());
                            if (themeId == null) {
                                throw new RuntimeException("Cannot add theme");
                            }
                        }
                    });
                } finally {
                    fileTheme.delete();
                }

                // Saving runs last, after the theme step, with the timestamp chosen for local or
                // downloaded provisioning above.
                if (!CloudphoneAppContext.saveProvisioning(mProvisioning, provisioningTimestamp)) {
                    AndroidUtil.log(TAG, "Failed to save provisioning");
                    return ERROR_SAVE_FAILED;
                }
            } catch (Throwable t) {
                AndroidUtil.log(TAG, "Exception in provisioning:");
                t.printStackTrace();
                return ERROR_PARSING_FILE;
            } finally {
                q.release();
            }

            return DOWNLOAD_SUCCESS;
        }

        /**
         * Runs on the main thread. A value at or above mFileLength hides the download dialog,
         * which with an unknown length of -1 is every value; otherwise the dialog is shown and
         * updated.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (!isCancelled()) {
                if (progress[0]>=mFileLength) {
                    mProgressDialog.dismiss();
                    return;
                }

                mProgressDialog.show();

                mProgressBar.setIndeterminate(mFileLength == 0);
                // Example: 1024 of 2048 bytes gives 50, shown as "50 %" and "1024 B/2 KiB".
                int progressPercent = mFileLength==0 ? 0 : progress[0] * 100 / mFileLength;
                mProgressBar.setProgress(progressPercent);

                mPercentView.setText(mFileLength==0?"":progressPercent+" %");
                mDownloadedView.setText(
                        byteCountToDisplaySize(progress[0]) +
                        (mFileLength==0 ? "" :
                            "/"+byteCountToDisplaySize(mFileLength)));
            }
        }

        /**
         * Called from doInBackground, so the title change is posted to the main thread.
         */
        protected void setProgressDialogTitle(final int title) {
            AndroidUtil.runAsMainThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setTitle(title);
                }
            });
        }

        @Override
        protected void onCancelled() {
            // Also called from onPostExecute on failure; removing any provisioning.xml keeps the
            // next onCreate from treating the device as provisioned.
            File file = new File(mDataDirectory, PROVISIONING_XML);
            if (file.exists()) {
                file.delete();
            }
            mProgressDialog.dismiss();
            mParsingDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On success the main tab screen starts before this activity finishes.
            if (result==DOWNLOAD_SUCCESS){
                CloudphoneAppContext.onProvisioned();
                startActivity(mProvisionedActivity);
                mProgressDialog.dismiss();
                mParsingDialog.dismiss();
                finish();
            }
            else {
                // Failure first reuses onCancelled's cleanup, then sets a title and message by
                // result code for DIALOG_ERROR_PROVISIONING, which onPrepareDialog reads on every
                // showing.
                onCancelled();
                if (result == ERROR_DOWNLOAD_FAILED) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.download_file_error));
                    mTitle = getResources().getString(R.string.download_failed);
                } else if (result == ERROR_NO_ACCOUNT_INFO) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.download_file_account_error));
                    mTitle = getResources().getString(R.string.no_account_information);
                } else if (result == ERROR_DOWNLOAD_THEME_FAILED) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.failed_to_download_theme));
                    mTitle = getResources().getString(R.string.download_failed);
                } else if (result == ERROR_PARSING_FILE) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.download_xml_error));
                    mTitle = getResources().getString(R.string.parsing_failed);
                } else if (result == ERROR_SAVE_FAILED) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.failed_to_save_downloaded_file));
                    mTitle = getResources().getString(R.string.failed_to_save_file);
                }

                showDialog(DIALOG_ERROR_PROVISIONING);
            }
        }

        /**
         * Switches unit at twice each size: below 2048 bytes in B, then KiB below 2 MiB, MiB below
         * 2 GiB, then GiB, with at most two decimals rounded half up. For example, 5000 gives
         * "4.88 KiB" and 3000000 gives "2.86 MiB".
         */
        public String byteCountToDisplaySize(long size) {
            final long kib = 1024;
            final long mib = kib * 1024;
            final long gib = mib * 1024;

            String ret;
            final int cap = (int)(kib * 2);
            if (size < cap) {
                //small than two kib
                ret = size + " B";
            } else if (size < mib * 2) {
                //register as kib display
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                double ans = size / 1024.0;
                //half adjust
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                ret = decimalFormat.format((float) ans) + " KiB";
            } else if (size < gib * 2) {
                //register as mib display
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                double ans = size / (1024.0 * 1024.0);
                //half adjust
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                ret = decimalFormat.format((float) ans) + " MiB";
            } else {
                //register as gib display
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                double ans = size / (1024.0 * 1024.0 * 1024.0);
                //half adjust
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                ret = decimalFormat.format((float) ans) + " GiB";
            }

            return ret;
        }
    }

    /*****************
     * NFC
     ****************/

    @Override
    public void onResume() {
        // Handles a tag that launched or was delivered to this activity; onNewIntent stores later
        // intents so this check sees them.
        super.onResume();
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            processIntent(intent);
            // a tag is taken once, not again on each later resume
            intent.setAction(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only stores the intent; onResume, which runs after it, does the processing.
        setIntent(intent);
    }

    /**
     * Collects NDEF record payloads as strings in the platform default charset: below Jelly Bean
     * every record, from Jelly Bean on only records whose MIME type is text/plain. They go through
     * checkQRCallback with loose scheme matching; when no payload is collected nothing happens,
     * not even the error toast.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void processIntent(Intent intent) {
        final ArrayList<String> nfcContents = new ArrayList<String>();
        final Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        for (Parcelable msg : rawMsgs) {
            NdefMessage ndef = (NdefMessage) msg;
            NdefRecord[] records = ndef.getRecords();
            for (NdefRecord record : records) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    nfcContents.add(new String(record.getPayload()));
                else {
                    if ("text/plain".equals(record.toMimeType())) {
                        nfcContents.add(new String(record.getPayload()));
                    }
                }
            }
        }
        if (!nfcContents.isEmpty()) {
            checkQRCallback(nfcContents, true);
        }

    }


}
