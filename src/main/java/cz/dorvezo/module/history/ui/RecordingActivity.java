/*
 * Plays back, shares and copies a WAV recording whose path arrives in an intent extra. onCreate
 * asks the native layer for the data size, byte rate and channel count, derives the duration, and
 * wires the open, mail, copy, play and seek controls. Playback runs in native code. A Timer polls
 * it once a second and posts each update to the UI thread through a Handler, which moves the seek
 * bar and position text and resets the controls when playback ends. The seek bar works in percent
 * of the data, so setPosition and the play button turn a percentage into a byte offset, and
 * copying goes through a chain of dialogs built in onCreateDialog.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends SoftphoneActivity
{
    /**
     * Intent extra key holding the path of the WAV file to show; without it onCreate shows the
     * layout but wires no control.
     */
    public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int SAVE_DIALOG = 1;
    private static final int COPY_OK_DIALOG = 2;
    private static final int COPY_ERROR_DIALOG = 3;
    /**
     * Shown as a toast when playback starts while the music stream volume is zero.
     */
    private static final String PLAY_BACK_VOLUME_MESSAGE = "Volume is too low.";
    
    private String mWavFile;
    /**
     * Size of the WAV data in bytes as reported by the native layer; every percent and time
     * conversion scales or divides by this.
     */
    private int mBytes;
    /**
     * Duration in milliseconds derived from mBytes and the byte rate, e.g. 160000 bytes at 16000
     * bytes per second gives 10000.
     */
    private int mMs;
    private Button mPlayButton;
    private int mChannels;
    private SeekBar mSeekBar;
    /**
     * A cancelled Timer cannot schedule again, so every place that cancels it also replaces it
     * with a new one before the next startPlaybackGui.
     */
    private Timer mTimer;
    /**
     * Tracks whether this screen considers the file playing; set by the play button and cleared by
     * the polling task once native playback stops.
     */
    private boolean mIsPlaying;
    /**
     * Created on the UI thread in onCreate so that timer ticks can reach the views through it.
     */
    private Handler mHandler;
    
    /**
     * Updates the position label for a seek bar percentage and, during playback, moves native
     * playback to the matching byte offset. With mMs 10000 and mBytes 160000, 25 percent shows
     * 2500 ms and seeks to byte 40000. When not playing only the label changes, and the next play
     * click starts from the seek bar's progress instead.
     */
    private void setPosition(int percent)
    {
        setTextViewString(R.id.recording_position, Util
                .getHumanReadableTime(mMs * percent / 100));
        if (mIsPlaying)
        {
            // Computed in long, as mBytes * percent overflows int for data sizes above about 21 MB;
            // the offset is in bytes of WAV data.
            JNI.setCurrentPlaybackPosition((int) ((long) mBytes * percent / 100));
        }
    }
    
    /**
     * Switches the button to stop, warns about a muted stream, and starts the once-a-second poll;
     * the caller must already have started native playback or found it running.
     */
    private void startPlaybackGui()
    {
        mPlayButton.setText(R.string.stop);
        
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0)
        {
            Toast.makeText(this, PLAY_BACK_VOLUME_MESSAGE, Toast.LENGTH_SHORT).show();
        }
        TimerTask tt = new TimerTask()
        {
            @Override
            public void run()
            {
                // Timer tasks run on a background thread, so the view work is posted to the
                // Handler.
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        // Once the activity is finishing, polling stops without touching the
                        // views.
                        if (isFinishing())
                        {
                            mTimer.cancel();
                            mTimer = new Timer();
                        }
                        else
                        {
                            // The native position is scaled by the channel count so it compares
                            // with mBytes; with mBytes 160000, a pos of 80000 puts the bar at 50
                            // and the label at half of mMs.
                            int pos = JNI.getCurrentPlaybackPosition() * mChannels;
                            mSeekBar.setProgress((int) ((long) pos * 100 / mBytes));
                            setTextViewString(R.id.recording_position, Util
                                    .getHumanReadableTime((long) pos * mMs / mBytes));
                            // Reaching the end of the data stops native playback, so the check
                            // below sees it stopped and resets the controls on the same tick.
                            if (pos >= mBytes)
                            {
                                JNI.stopPlayback();
                                mSeekBar.setProgress(0);
                            }
                            // Also catches playback that ended by itself or was stopped elsewhere,
                            // returning the button to play and the bar to the start.
                            if (!JNI.isPlaybackFile())
                            {
                                mIsPlaying = false;
                                
                                String play = getText(R.string.play).toString();
                                mPlayButton.setText(play);
                                
                                mTimer.cancel();
                                mTimer = new Timer();
                                
                                mSeekBar.setProgress(0);
                            }
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then one every second.
        mTimer.schedule(tt, 0, 1000);
    }
    
    @Override
    public void onBackPressed()
    {        
        // Playback is native and would otherwise keep running after this screen closes.
        JNI.stopPlayback();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The timer's thread (also the fresh one made while finishing) would outlive the activity.
        if (mTimer != null)
            mTimer.cancel();
        super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        View mainView = getLayoutInflater().inflate(R.layout.recording, null);
        setContentView(mainView);
        TextUtil.applyTextSize(mainView, TEXT_SMALL_SIZE);
        
        mWavFile = getIntent().getStringExtra(EXTRA_WAV_FILE);
        if (TextUtils.isEmpty(mWavFile))
            return;

        // [0] = data size in bytes, [1] = bytes per second, [2] = channels
        int[] wavInfo = JNI.getWavFileInfo(mWavFile);
        // An unreadable file closes the screen after telling the user which path failed.
        if (wavInfo == null)
        {
            Toast.makeText(this, getString(R.string.cannot_read) + " " + mWavFile, Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        else
        {
            Button openButton = (Button) findViewById(R.id.recording_open);
            Button mailButton = (Button) findViewById(R.id.recording_mail);
            Button copyButton = (Button) findViewById(R.id.recording_copy);
            
            openButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Each action re-checks that the file still exists and does nothing if it is
                    // gone.
                    File f = new File(mWavFile);
                    if (f.exists())
                    {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        Uri uri = Uri.parse("file://" + mWavFile);
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
                        intent.setDataAndType(uri, type);
                        startActivity(intent);
                    }
                }
            });

            mailButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    File f = new File(mWavFile);
                    if (f.exists())
                    {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("plain/text");
                        // Pre-fills the recipient with the last address stored in the application
                        // context.
                        emailIntent
                                .putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[] { SoftphoneApplication.sAppContext.lastEmailAddress
                                                .get() });
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                getString(R.string.recording_email_subject));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                getString(R.string.recording_email_subject));
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
                                .parse("file://" + mWavFile));

                        startActivity(Intent.createChooser(emailIntent,
                                getString(R.string.send_mail)));
                    }
                }
            });

            copyButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Removing the dialog first makes onCreateDialog run again, so the suggested
                    // file name is recomputed against what now exists on storage.
                    RecordingActivity.this.removeDialog(SAVE_DIALOG);
                    showDialog(SAVE_DIALOG);
                }
            });

            mHandler = new Handler();

            mBytes = wavInfo[0];
            mChannels = wavInfo[2];
            // Computed in long because mBytes * 1000 overflows int once the data exceeds about 2
            // MB.
            mMs = (int) ((long) mBytes * 1000 / wavInfo[1]);

            // A zero duration, e.g. empty data, leaves the play and seek controls without
            // listeners.
            if (mMs > 0)
            {
                setTextViewString(R.id.recording_duration, Util.getHumanReadableTime(mMs));
                setPosition(0);

                mTimer = new Timer();
                mPlayButton = (Button) findViewById(R.id.recording_play);
                // If native playback is already running when the screen opens, the GUI resumes in
                // the playing state.
                mIsPlaying = JNI.isPlaybackFile();
                if (mIsPlaying)
                {
                    mPlayButton.setText(R.string.stop);
                    startPlaybackGui();
                }

                mPlayButton.setOnClickListener(new View.OnClickListener()
                {    
                    public void onClick(View v)
                    {
                        // Stopping cancels polling but leaves the bar where it was, so the next
                        // play starts from there.
                        if (mIsPlaying)
                        {
                            JNI.stopPlayback();
                            mPlayButton.setText(R.string.play);
                            mIsPlaying = false;
                            mTimer.cancel();
                            mTimer = new Timer();
                        }
                        else
                        {
                            // Starts from the seek bar's percentage as a byte offset, e.g.
                            // progress 50 of 160000 bytes starts at byte 80000.
                            JNI.playWavFile(mWavFile, (int) ((long) mBytes * mSeekBar.getProgress() / 100));
                            mIsPlaying = true;
                            startPlaybackGui();
                        }
                    }
                });
                mSeekBar = (SeekBar) findViewById(R.id.recording_seeker);
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The polling task also calls setProgress; only user drags may seek, or
                        // every tick would re-seek playback.
                        if (fromUser)
                            setPosition(progress);
                    }
                });
            }
        }
    }

	/**
	 * Reports false when a SecurityException blocks the check, so such a name counts as free.
	 */
	private static boolean exists(String filename)
	{
		File f = new File(filename);
		boolean result = false;
		try
		{
			result = f.exists();
		}
		catch (SecurityException e)
		{
		}
		return result;
	}

	/**
	 * Returns the first free path among dir/recording.wav, dir/recording1.wav, dir/recording2.wav
	 * and onward; the loop has no upper bound and stops at the first name that does not exist.
	 */
	private static String getDefaultFileName(String dir)
	{
		String file;
		String ext = ".wav";
		String base = "recording";

		file = dir + "/" + base + ext;
		if (exists(file))
		{
			for (int i = 1;; i++)
			{
				file = dir + "/" + base + i + ext;
				if (!exists(file))
				{
					break;
				}
			}
		}

		return file;
	}
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case SAVE_DIALOG:
            {
                LinearLayout contentView = new LinearLayout(this);
                contentView.setOrientation(LinearLayout.VERTICAL);

                TextView messageView = new TextView(this);
                messageView.setText(R.string.please_enter_filename);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
                contentView.addView(messageView);

                final EditText edSave = new EditText(this);
				// Suggests a name in the root of external storage; the user may edit it to any
				// path.
				String initialFileName = getDefaultFileName(Environment.getExternalStorageDirectory().getAbsolutePath());
                edSave.setText(initialFileName);
                edSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);					  
                contentView.addView(edSave);

                result = Util
                        .createAlertDialog(this, Integer.valueOf(R.string.copy), contentView, Integer
                                .valueOf(R.string.cancel), null, Integer.valueOf(R.string.save),
                                new android.content.DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // A return of 0 from Util.copy is treated as success, and
                                        // any other value shows the error dialog.
                                        if (Util.copy(mWavFile, edSave.getText().toString()) == 0)
                                        {
                                            showDialog(COPY_OK_DIALOG);
                                        }
                                        else
                                        {
                                            showDialog(COPY_ERROR_DIALOG);
                                        }
                                    }
                                });
                
                break;
            }
            case COPY_OK_DIALOG:
            {
                result = Util.createAlertDialog(this, Integer.valueOf(R.string.copy), Integer
                        .valueOf(R.string.file_copy_ok), null, null, Integer.valueOf(R.string.ok),
                        null);
                break;
            }
            case COPY_ERROR_DIALOG:
            {
                result = Util.createAlertDialog(this, Integer.valueOf(R.string.copy), Integer
                        .valueOf(R.string.file_copy_error), null, null, Integer
                        .valueOf(R.string.ok), null);
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }
        
    @Override
    public String getName()
    {
        return "Recording";
    }
}
