/*
 * Shows three tabs of diagnostic text (device and build details, the library's SIP log, and the
 * tail of logcat) and lets the user clear or share them. onCreate inflates the layout, runs
 * initControls and then setupTabs. initControls wires the buttons and starts refresh, an AsyncTask
 * that fills mTexts in the background and copies them into mTabs on the UI thread. Because
 * onPostExecute is delivered to the main thread only after onCreate returns, mTabs is already
 * filled when the texts arrive. Sharing writes getFullText to a cache file, exposes it through a
 * FileProvider content URI and opens a chooser with extra entries that lead to
 * ShareSaveSipLogActivity.
 */
package cz.dorvezo.module.settings.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipLogActivity extends SoftphoneActivity
{

	// PUBLIC -------------------------------------------------------------------------------------------------------------------

	public static final String MIME_TYPE = "text/plain";
	public static final String SUBJECT = "SIP Log";
	/**
	 * Intent extra key under which the chooser entries pass SEND_LOG_TO_DORVEZO or SAVE_SIP_LOG to
	 * ShareSaveSipLogActivity.
	 */
	public static final String ACTION_STATE = "action_state";
	public static final int SEND_LOG_TO_DORVEZO = 2;
	public static final int SAVE_SIP_LOG = 4;
	/**
	 * Placed between the three tab texts in getFullText.
	 */
	public static final String SEPARATOR = "\n------------------------------------------------------------\n";

	/**
	 * Get the file in the cache directory to which the log is written for sharing.
	 */
	public static File getFile()
	{
		// getCacheDir can return null, and the share button then shows SHARE_CACHE_DIALOG instead
		// of writing.
		File dir = AndroidUtil.getContext().getCacheDir();
		if (dir == null)
			return null;
		dir = new File(dir, "log");
		// The result is ignored: mkdir returns false when the directory already exists, which is
		// the normal case after the first share.
		dir.mkdir();
		return new File(dir, "sip.log");
	}

	/**
	 * Get a content URI for the file.
	 */
	public static Uri getContentUri(File file)
	{
		// The authority is the application id plus ".files"; FileProvider throws
		// IllegalArgumentException unless it matches a declared provider whose paths cover the
		// file.
		return FileProvider.getUriForFile(AndroidUtil.getContext(), AndroidUtil.getApplicationId() + ".files", file);
	}

	/**
	 * Dialog ids for showDialog: one when no cache directory is available, one when writing the
	 * file fails.
	 */
	private static final int SHARE_CACHE_DIALOG = 1;
	private static final int SHARE_ERROR_DIALOG = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must be set first because initControls and setupTabs look up views in it.
		setContentView(R.layout.sip_log);

		initControls();
		setupTabs();

		// This must run after setupTabs, which is what fills mTabs.
		for(TextView tab : mTabs) {
			tab.setHorizontallyScrolling(true);
			tab.setMovementMethod(new ScrollingMovementMethod());
		}
	}

	private void initControls()
	{
		// Stored in a static field that the share button reads as the EXTRA_EMAIL recipient.
		EMAIL = getString(R.string.email_support);


		mLoadingDialog = new ProgressDialog(SipLogActivity.this);
		mLoadingDialog.setTitle(getString(R.string.sip_log_loading_title));
		mLoadingDialog.setMessage(getString(R.string.sip_log_loading));
		mLoadingDialog.setIndeterminate(true);
		mLoadingDialog.setCancelable(true);
		// Cancelling the loading dialog closes the whole activity, so the tabs are never shown
		// half-filled.
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				finish();
			}
		});

		Button clear = (Button) findViewById(R.id.clear_sip_log);
		clear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// Clears the device log buffer so the logcat tab starts empty; the library log
					// is cleared next, and refresh then reloads all three tabs.
					Runtime.getRuntime().exec("/system/bin/logcat -c");
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				Instance.Log.clear();
				refresh();
			}
		});

        Button share = (Button) findViewById(R.id.sip_log_share);
        share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                File file = getFile();
                if(file == null)
                    showDialog(SHARE_CACHE_DIALOG);
                else
                {
                    try
                    {
                        // createNewFile does nothing when the file exists; the FileOutputStream
                        // truncates it either way.
                        file.createNewFile();
                        file.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(file);
                        try
                        {
                            // Writes the texts as they were after the last completed refresh,
                            // encoded as UTF-8.
                            fos.write(getFullText().getBytes("UTF-8"));
                        } finally
                        {
                            fos.close();
                        }
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                        // Any failure while creating or writing the file ends the share here, and
                        // no chooser is opened.
                        showDialog(SHARE_ERROR_DIALOG);
                        return;
                    }

                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(MIME_TYPE);
                    send.putExtra(Intent.EXTRA_EMAIL, new String[] { EMAIL });
                    send.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
                    Uri path = getContentUri(file);
                    send.putExtra(Intent.EXTRA_STREAM, path);
                    // The flag travels inside the chooser intent, so read access is also granted
                    // explicitly to every package that can handle the send intent.
                    send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    List<ResolveInfo> resInfoList = getPackageManager()
                            .queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Stays null when showDorvezo is off, which selects the one-entry
                    // initial-intents array below.
                    Intent dorvezoShareIntent = null;
                    // The "send to Dorvezo" entry is only added when showDorvezo is set; "save"
                    // is always offered.
                    if (SoftphoneApplication.sAppContext.showDorvezo.get()) {
                        Intent dorvezoIntent = new Intent(SipLogActivity.this, ShareSaveSipLogActivity.class);
                        dorvezoIntent.putExtra(ACTION_STATE, SEND_LOG_TO_DORVEZO);
                        dorvezoShareIntent =
                                new LabeledIntent(dorvezoIntent, getPackageName(), getString(R.string.send_to_dorvezo),
                                        cz.dorvezo.gui.softphone.R.drawable.icon);
                    }

                    Intent saveIntent = new Intent(SipLogActivity.this, ShareSaveSipLogActivity.class);
                    saveIntent.putExtra(ACTION_STATE, SAVE_SIP_LOG);
                    Intent saveSipLogShareIntent =
                            new LabeledIntent(saveIntent, getPackageName(), getString(R.string.save_dot), cz.dorvezo.gui.softphone.R.drawable.icon);

                    // Initial intents from EXTRA_INITIAL_INTENTS are listed ahead of the apps that
                    // resolve the send intent.
                    Intent shareChooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    shareChooserIntent.putExtra(Intent.EXTRA_INTENT, send);
                    shareChooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.sip_log_share));
                    shareChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (dorvezoShareIntent != null ?
                            new Intent[] {dorvezoShareIntent, saveSipLogShareIntent} : new Intent[] {saveSipLogShareIntent}));

                    startActivity(shareChooserIntent);
                }
            }
        });

		// First load of the tab texts, which also shows the loading dialog.
		refresh();
	}

	public String getFullText()
	{
		// For example, texts "A", "B" and "C" become "A" + SEPARATOR + "B" + SEPARATOR + "C", with
		// no separator at either end.
		return TextUtils.join(SEPARATOR, mTexts);
	}

	/**
	 * Upper bound on logcat lines kept for the third tab.
	 */
	private static final int LOGCAT_MAX_LINES = 4096;
	/**
	 * With -d, logcat dumps the current buffer and exits, so reading its output ends at EOF.
	 * threadtime adds the date, time, pid and tid to each line.
	 */
	private static final String LOGCAT_COMMAND = "/system/bin/logcat -d -v threadtime";

	private static String EMAIL;

	public void refresh()
	{
		// Parameters by index: 0 app version, 1 build number, 2 unique id, 3 current library log.
		// They are gathered on the UI thread when execute is called.
		new AsyncTask<String, Void, Void>()
		{
			@Override
			protected void onPreExecute()
			{
				// Shown before the background work starts and dismissed in onPostExecute.
				mLoadingDialog.show();
				super.onPreExecute();
			};

			@Override
			protected Void doInBackground(String... params)
			{
				StringBuilder sb;

				// DEVICE
				sb = new StringBuilder();
				sb.append("Package:   ").append(SipLogActivity.this.getPackageName()).append("\n");
				sb.append("Version:   ").append(params[0]).append(" (build ").append(params[1]).append(")\n");
				sb.append("Commit:    ").append(getString(cz.dorvezo.gui.softphone.R.string.git_commit_hash)).append("\n");
				sb.append("Library:   ").append(Instance.library).append(" ").append(SDK.version).append(SDK.debug ? " (debug)" : "").append("\n");
				sb.append("Device:    ").append(Build.MODEL).append(" (").append(Build.BRAND).append(" ").append(Build.DEVICE).append(")\n");
				sb.append("UID:       ").append(params[2]).append("\n");
				sb.append("Firmware:  ").append(Build.FINGERPRINT).append("\n");
				sb.append("Android:   ").append(Build.VERSION.RELEASE).append(" (API ").append(String.valueOf(Build.VERSION.SDK_INT)).append(")").append("\n");
				sb.append("JVM:       ").append(System.getProperty("java.vm.name")).append(" ").append(System.getProperty("java.vm.version")).append("\n");
				sb.append("Kernel:    ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(" ").append(System.getProperty("os.arch")).append("\n");
				// The second ABI is appended only when it differs, e.g. "armeabi-v7a/armeabi".
				sb.append("CPU ABI:   ").append(Build.CPU_ABI).append(Build.CPU_ABI.equals(Build.CPU_ABI2) ? "" : "/" + Build.CPU_ABI2);

				// mTexts is written on the background thread and read only in onPostExecute, which
				// runs after doInBackground returns.
				mTexts[0] = sb.toString();

				// LOG
				mTexts[1] = params[3];

				// LOGCAT
				try {
					// Runs logcat as a child process and reads its standard output line by line.
					Process p = Runtime.getRuntime().exec(LOGCAT_COMMAND);
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(p.getInputStream()));

					// Grab full Logcat Output
					String line;
					List<String> fullLog = new ArrayList<String>();
					while( (line = bufferedReader.readLine()) != null)
					{
						fullLog.add(line);
					}
					bufferedReader.close();
					p.destroy();

                    // Filter out the excessive number of rows
					if(fullLog.size() > LOGCAT_MAX_LINES)
					{
						// Keeps the newest lines: 5000 lines become indexes 904 to 4999, exactly
						// 4096 lines.
						fullLog = fullLog.subList(fullLog.size() - LOGCAT_MAX_LINES, fullLog.size()); // Keep only the most recent lines
					}
					sb = new StringBuilder();
					Iterator<String> it = fullLog.iterator();
					// Joins with "\n" between lines, so there is no trailing newline.
					if(it.hasNext()) sb.append(it.next());
					while(it.hasNext())
					{
						sb.append("\n").append(it.next());
					}
					mTexts[2] = sb.toString();

					// An empty dump gets placeholder text instead of a blank tab.
					if (TextUtils.isEmpty(mTexts[2])) {
						mTexts[2] = "There are no rows in logcat";
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any failure running or reading logcat is shown as text in the logcat tab.
					mTexts[2] = "Error: " + e.getMessage();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// mTabs and mTexts both hold three entries in the same order, so each index pairs
				// a tab with its text.
				for(int i = 0; i < mTabs.length; i++)
				{
					SipLogActivity.this.mTabs[i].setText(mTexts[i]);
				}
				mLoadingDialog.dismiss();

				super.onPostExecute(result);
			};
		}.execute(
				AndroidUtil.getApplicationVersion(),
				String.valueOf(AndroidUtil.getApplicationBuild()),
				Instance.System.getUniqueId(),
				Instance.Log.get());
	}

	@Override
	public String getName()
	{
		return "SipLog";
	}

	// PRIVATE ------------------------------------------------------------------------------------------------------------------

	private TextView[] mTabs = new TextView[3];
	/**
	 * Index 0 is device details, 1 is the SIP log and 2 is logcat, matching the tab order in
	 * setupTabs.
	 */
	private String[] mTexts = new String[3];
	private TabHost mTabHost;
	private ProgressDialog mLoadingDialog;

	/**
	 * Indicators must be Buttons because the tab-change listener casts every TabWidget child to
	 * Button.
	 */
	private Button createTabIndicator(int id)
	{
		Button ret = new Button(this);
		ret.setText(getString(id));
		ret.setGravity(Gravity.CENTER);
		return ret;
	}

	private void setupTabs()
	{
		mTabHost = (TabHost)findViewById(R.id.TabHost01);
		// setup is required before addTab when the TabHost is found with findViewById rather than
		// hosted by a TabActivity.
		mTabHost.setup();

		// Tab 1
		mTabs[0] = (TextView) findViewById(R.id.device);
		mTabHost.addTab(mTabHost.newTabSpec("Device")
				.setContent(R.id.device)
				.setIndicator(createTabIndicator(R.string.log_device_title)));

		// Tab 2
		mTabs[1] = (TextView) findViewById(R.id.siplog);
		mTabHost.addTab(mTabHost.newTabSpec("SipLog")
				.setContent(R.id.siplog)
				.setIndicator(createTabIndicator(R.string.log_sip_title)));

		// Tab 3
		mTabs[2] = (TextView) findViewById(R.id.logcat);
		mTabHost.addTab(mTabHost.newTabSpec("LogCat")
				.setContent(R.id.logcat)
				.setIndicator(createTabIndicator(R.string.log_logcat_title)));

		// Bolds the indicator of the selected tab and sets every other indicator to normal.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				TabWidget tabWidget = mTabHost.getTabWidget();
				int currentTab = mTabHost.getCurrentTab();
				for(int i = 0; i < tabWidget.getChildCount(); i++)
				{
					Button b = (Button) tabWidget.getChildAt(i);
					b.setTypeface(null, currentTab == i ? Typeface.BOLD : Typeface.NORMAL);
				}
			}
		});

		// The first addTab selected tab 0, so switching to the SIP log tab counts as a change and
		// fires the listener, which bolds its indicator at startup.
		mTabHost.setCurrentTab(1);
	}

}
