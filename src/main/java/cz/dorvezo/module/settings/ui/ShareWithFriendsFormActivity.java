/*
 * Handles the share rows of a preferences form: a review row opens the app's market page, a mail
 * row opens a chooser for a prefilled plain-text message, and a Facebook row posts a default
 * message to the user's wall. For Facebook, it first restores a saved access token and expiry from
 * private shared preferences. When that session is not valid, it authorizes, saves the new token
 * on success and then posts. The post itself runs in an AsyncTask. onActivityResult forwards
 * results to the Facebook object so that authorization can complete.
 */
package cz.dorvezo.module.settings.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.settings.preferences.ui.PreferencesFormActivity;
import cz.dorvezo.softphone.settings.Settings;

import java.io.IOException;

public class ShareWithFriendsFormActivity extends PreferencesFormActivity
{
  /**
   * Created anew on each Facebook row tap and null until then, which is why onActivityResult
   * checks it.
   */
  private Facebook mFacebook;

  /**
   * Shared-preferences file name and keys under which the token and its expiry are kept.
   */
  private static final String FACEBOOK_KEY = "FACEBOOK_KEY";
  private static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
  private static final String FACEBOOK_EXPIRES = "FACEBOOK_EXPIRES";
  private static final String[] FACEBOOK_PERMISSIONS = new String[] {"publish_stream"};

  public void postToWall(String msg) throws IOException
  {
    Bundle parameters = new Bundle();
    // The request goes through PostOnFacebookTask, so this method returns before the post
    // completes.
    parameters.putString("message", msg);

         // Optional - links below the message in the post
    if(Settings.shareWithFriendsFacebookURL!=null)
        parameters.putString("link", Settings.shareWithFriendsFacebookURL);

    PostOnFacebookTask task = new PostOnFacebookTask();
    task.execute(parameters);
  }

  public void loginAndPostToWall()
  {
      // Uses request code 0; the outcome comes back through onActivityResult and authorizeCallback
      // into LoginDialogListener.
      mFacebook.authorize(this, FACEBOOK_PERMISSIONS, 0, new LoginDialogListener());
  }

  class LoginDialogListener implements Facebook.DialogListener
  {
    public void onComplete(Bundle values)
    {
      // The token is stored before posting so a later tap can skip the login while the session
      // stays valid.
      saveFacebookPreferences(mFacebook);
      try
      {
        postToWall(getResources().getString(R.string.default_facebook_post));
      }
      catch (Exception e)
      {
        logFacebookPostError(e);
      }
    }

    /**
     * Each failure or cancel callback shows a toast and closes the form.
     */
    public void onFacebookError(FacebookError error)
    {
      showToast(getResources().getString(R.string.facebook_authentication_failed));
      finish();
    }

    public void onError(DialogError e)
    {
      showToast(getResources().getString(R.string.facebook_authentication_failed));
      finish();
    }

    public void onCancel()
    {
      showToast(getResources().getString(R.string.facebook_authentication_cancelled));
      finish();
    }
  }

  private class PostOnFacebookTask extends AsyncTask<Bundle, Void, String>
  {
    private String resultedString;

    @Override
    protected String doInBackground(Bundle... params)
    {
      try
      {
        // Posts the message bundle to the user's feed; any exception becomes a null result.
        resultedString = mFacebook.request("/me/feed", params[0], "POST");
      }
      catch(Exception e)
      {
        resultedString = null;
      }

      return resultedString;
    }

    @Override
    protected void onPostExecute(String result)
    {
      super.onPostExecute(result);
      // Only success gives feedback; a null result shows nothing.
      if (result != null)
        showToast(getResources().getString(R.string.message_written_to_facebook_wall));
    }
  }

  public boolean saveFacebookPreferences(Facebook facebook)
  {
    // commit writes synchronously and returns whether the values were stored.
    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE).edit();
    editor.putString(FACEBOOK_TOKEN, facebook.getAccessToken());
    editor.putLong(FACEBOOK_EXPIRES, facebook.getAccessExpires());
    return editor.commit();
  }

  public boolean loadFacebookPreferences(Facebook facebook)
  {
    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(FACEBOOK_KEY, Context.MODE_PRIVATE);
    // Missing keys give a null token and an expiry of 0, leaving isSessionValid to report whether
    // a login is needed.
    facebook.setAccessToken(sharedPreferences.getString(FACEBOOK_TOKEN, null));
    facebook.setAccessExpires(sharedPreferences.getLong(FACEBOOK_EXPIRES, 0));

    return facebook.isSessionValid();
  }

  private void logFacebookPostError(Exception e)
  {
    showToast(getResources().getString(R.string.facebook_post_error));
    JNI.log2("Facebook error " + e.toString());
  }

  @Override
  protected boolean handleExtraSubtypes(String field)
  {
    // Stays false for the three handled rows; only an unrecognized field name returns true to the
    // caller.
    boolean result = false;
    Intent intent = new Intent();

    if (field.equals("Review"))
    {
        String my_package = getPackageName();
        intent.setAction(Intent.ACTION_VIEW);
        // Market URI built from this app's package name; when no activity can open it, the
        // exception is caught and a toast is shown.
        intent.setData(Uri.parse("market://details?id=" + my_package));

        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
          Toast.makeText(this, R.string.cannot_start_google_play, Toast.LENGTH_LONG).show();
        }
    }
    else if (field.equals("ShareMail"))
    {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The recipient list holds one empty string; the body is an HTML string resource rendered
        // with Html.fromHtml.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.share_mail_value)));

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
    }
    else if (field.equals("Facebook"))
    {
      // Without an app id no Facebook object is created, so mFacebook keeps its previous value.
      if(Settings.facebookAppId==null)
    {
        Toast.makeText(this, R.string.no_facebook_app_id, Toast.LENGTH_LONG).show();
    }
    else
    {
          try
        {
          mFacebook = new Facebook(Settings.facebookAppId);
          loadFacebookPreferences(mFacebook);

          // Validity is checked again here to choose between the login path and posting directly.
          if(!mFacebook.isSessionValid())
            loginAndPostToWall();
          else
            postToWall(getResources().getString(R.string.default_facebook_post));

          }
          catch (Exception e)
        {
          logFacebookPostError(e);
          }
    }
    }
    else
    {
      result = true;
    }
    return result;
  }

  private void showToast(final String message)
  {
      // Uses the application context, so the toast still shows when the callers finish the
      // activity right after.
      Context context = getApplicationContext();
      Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
      toast.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // mFacebook is null unless the Facebook row has been used in this activity instance.
    if(mFacebook!=null)
      mFacebook.authorizeCallback(requestCode, resultCode, data);
  }
}
