/*
 * Lets the user either send the log text of the last running SipLogActivity to the configured HTTP
 * endpoint or write it to a file, chosen by the "action_state" intent extra. onCreate shows a
 * prompt dialog. The send prompt's listener passes the typed description to an AsyncTask that
 * posts it with the log. The save prompt's listener writes the file directly in its click handler.
 * Each outcome opens a result dialog whose dismissal finishes the activity, and cancelling a
 * prompt also finishes it, so the activity lasts only as long as its dialog chain. mFilename is
 * shared between the save listener and the save result dialogs.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShareSaveSipLogActivity extends Activity
{
  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog.
   */
  private static final int SEND_DIALOG = 1;
  private static final int SAVE_DIALOG = 2;
  private static final int POST_OK_DIALOG = 3;
  private static final int POST_ERROR_DIALOG = 4;

  private static final int SAVE_DONE_DIALOG = 7;
  private static final int SAVE_ERROR_DIALOG = 8;

  /**
   * Path typed in the save prompt; it is set before the file is written so the done and error
   * dialogs can format it into their messages.
   */
  private String mFilename;

  private String getFullText()
  {
    // getLast is queried by class and its result cast, so a SipLogActivity must be registered with
    // RunningActivities whenever the log text is needed.
    return ((SipLogActivity)RunningActivities.instance().getLast(SipLogActivity.class)).getFullText();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The extra defaults to 0; if it matches neither SipLogActivity constant, neither prompt is
    // shown.
    if (getIntent().getIntExtra("action_state", 0) == SipLogActivity.SEND_LOG_TO_DORVEZO)
    {
      showDialog(SEND_DIALOG);
    }
    else if (getIntent().getIntExtra("action_state", 0) == SipLogActivity.SAVE_SIP_LOG)
    {
      showDialog(SAVE_DIALOG);
    }
  }

  /**
   * Sends texts[0], the body built by postSipLog, off the main thread; the result is true only
   * when the server answers with status 200.
   */
  private class ShareLogTask extends AsyncTask<String, Void, Boolean>
  {
    private ProgressDialog mDialog;
    private String userAgent;

    protected void onPreExecute()
    {
      // The user agent is read in onPreExecute, which runs on the UI thread before doInBackground,
      // and is kept for the request header.
      userAgent = SoftphoneApplication.sAppContext.userAgent.get();

      mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
      mDialog.setMessage(getString(R.string.post_log_sending));
      mDialog.setIndeterminate(true);
      // The dialog cannot be cancelled while the request is in flight; onPostExecute dismisses it.
      mDialog.setCancelable(false);
      mDialog.show();
      super.onPreExecute();
    };


    protected void onPostExecute(Boolean result)
    {
      super.onPostExecute(result);
      mDialog.dismiss();
      // The result dialog's dismiss listener then finishes the activity.
      showDialog(result ? POST_OK_DIALOG : POST_ERROR_DIALOG);
    }

    @Override
    protected Boolean doInBackground(String... texts)
    {
      try
      {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(Settings.SIP_LOG_URL);

        post.addHeader("Content-Type", "text/plain");
        post.addHeader("User-Agent", userAgent);

        post.setEntity(new StringEntity(texts[0], "UTF-8"));
        // Any status other than 200, including other 2xx codes, counts as failure; an exception
        // anywhere in the request also returns false.
        int stat = client.execute(post).getStatusLine().getStatusCode();
        client.getConnectionManager().shutdown();
        AndroidUtil.log("PostSipLog", "Response code: " + stat);

        return stat == 200;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
  }

  public void postSipLog(String description)
  {
    ShareLogTask logTask = new ShareLogTask();
    // The body is the description, a newline, a line of dashes, a newline, then the full log; for
    // example, a description "no audio" is followed by the separator and then the log text.
    logTask.execute(new String[]
    {description + "\n------------------------------------------------------------\n" + getFullText()});
  }

  /**
   * Attached to every result dialog, so closing one ends the activity.
   */
  DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
  {
    @Override
    public void onDismiss(DialogInterface dialog)
    {
      finish();
    }
  };

  /**
   * Back key or outside touch on a prompt ends the activity.
   */
  DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      finish();
    }
  };

  /**
   * The prompts' Cancel button ends the activity.
   */
  DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      finish();
    }
  };


  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case SEND_DIALOG:
      // The listener owns the EditText used as the dialog view, so onClick reads exactly what was
      // typed in this prompt.
      SendLogListener sendLogListener = new SendLogListener();
      return new AlertDialog.Builder(this)
        .setTitle(R.string.description)
        .setMessage(R.string.please_enter_description)
        .setPositiveButton(getResources().getString(R.string.send), sendLogListener)
        .setNegativeButton(getResources().getString(R.string.cancel), mOnClickListener)
        .setView(sendLogListener.edit)
        .setOnCancelListener(mCancelListener)
        .create();
    case SAVE_DIALOG:
      SaveListener saveListener = new SaveListener();
      return new AlertDialog.Builder(this)
        .setTitle(R.string.save)
        .setMessage(R.string.please_enter_filename)
        .setPositiveButton(getResources().getString(R.string.save), saveListener)
        .setNegativeButton(getResources().getString(R.string.cancel), mOnClickListener)
      .setView(saveListener.edit)
      .setOnCancelListener(mCancelListener)
      .create();
    // The OK button has a null listener, but AlertDialog buttons dismiss the dialog by default,
    // which triggers mDismissListener.
    case POST_OK_DIALOG:
      AlertDialog postOkDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.post_log_success_title)
        .setMessage(R.string.post_log_success)
        .setPositiveButton(getResources().getString(R.string.ok), null)
        .create();
      postOkDialog.setOnDismissListener(mDismissListener);
      return postOkDialog;
    case POST_ERROR_DIALOG:
       AlertDialog postErrorDialog = new AlertDialog.Builder(this)
         .setTitle(R.string.post_log_failed_title)
         .setMessage(R.string.post_log_failed)
         .setPositiveButton(getResources().getString(R.string.ok), null)
         .create();
       postErrorDialog.setOnDismissListener(mDismissListener);
       return postErrorDialog;
    case SAVE_DONE_DIALOG:
      // mFilename is read when the dialog is built, after SaveListener has set it.
      AlertDialog saveDoneDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.saved)
        .setMessage(String.format(getString(R.string.save_log_done), mFilename))
        .setPositiveButton(getResources().getString(R.string.ok), null)
        .create();
      saveDoneDialog.setOnDismissListener(mDismissListener);
      return saveDoneDialog;
    case SAVE_ERROR_DIALOG:
      AlertDialog saveErrorDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.error)
          .setMessage(String.format(getString(R.string.save_log_error), mFilename))
          .setPositiveButton(getResources().getString(R.string.ok), null)
          .create();
      saveErrorDialog.setOnDismissListener(mDismissListener);
      return saveErrorDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  public class SendLogListener implements DialogInterface.OnClickListener
  {
    /**
     * Created with the activity as context and placed into the dialog by onCreateDialog.
     */
    public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

    public void onClick(DialogInterface dialog, int whichButton)
    {
      // The prompt has no dismiss listener, so dismissing it does not finish the activity; the
      // result dialog shown after the post does.
      dialog.dismiss();
      postSipLog(edit.getText().toString());
    }
  }

  public class SaveListener implements DialogInterface.OnClickListener
  {
    public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

    SaveListener()
    {
      // Prefills the path of sip.log in the external storage root.
      edit.setText(Environment.getExternalStorageDirectory().getPath() + "/sip.log");
    }

    public void onClick(DialogInterface dialog, int whichButton)
    {
      mFilename = edit.getText().toString();
      try
      {
        // createNewFile just returns false for an existing file; FileOutputStream then truncates
        // it, so an existing file is overwritten.
        File file = new File(mFilename);
        file.createNewFile();
        OutputStream out = new FileOutputStream(file);
        try
        {
          // The finally block closes the stream even when the write fails; the exception then
          // reaches the catch and shows the error dialog.
          out.write(getFullText().getBytes("UTF-8"));
        }
        finally
        {
          out.close();
        }
        showDialog(SAVE_DONE_DIALOG);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        showDialog(SAVE_ERROR_DIALOG);
      }
    }
  }
}
