/*
 * Scans barcodes from the camera preview with ZBar and reports each new decoded set as an ordered
 * broadcast restricted to QR_VERIFICATION_PERMISSION. A validation broadcast with action
 * QRCODE_RESULT and a true flag stops previewing. The next preview frame then stops the camera,
 * returns the joined decoded text as the activity result and finishes. The camera is opened in
 * onCreate and released in onPause, and onStop finishes the activity, so every scan session runs
 * in a fresh instance. The receiver lives from onCreate to onDestroy.
 */
package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity {

	/**
	 * A decoded set that differs from the last reported one is still dropped when it arrives 2000
	 * ms or less after the previous report.
	 */
	public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;
	public static final String QR_CODES = "qrcodes";
	public static final String QR_VERIFICATION_PERMISSION = "QR_VERIFICATION";
	public static final String QRCODE_RESULT = "qrcode";
	public static final String SCANNED_QR_CODE = "SCANNED_QR_CODE";
	private Camera mCamera;
	private ImageScanner mScanner;
	private String mText;

	/**
	 * Duplicate-suppression key: the list-string form of the last reported decoded values.
	 */
	private String mLastLoadedQrString = null;
	private long mTimeOfLastReportedCode = 0;
	
	private Context mContext;
	private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();

	/**
	 * Read by the preview callback and the autofocus runnable, and cleared by the validation
	 * receiver through setPreviewing.
	 */
	private volatile boolean mPreviewing = true;

	static {
		// Loaded once at class initialisation, before any scanner instance is created.
		System.loadLibrary("iconv");
	}
	
	private void setLightIcon(View v, boolean on)
	{
		// true selects the light_on asset, false the light_off asset.
		v.setBackgroundDrawable(new URL("asset:qr/light_" + (on ? "on" : "off")+ ".png").asDrawable());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrscanner);
		mContext = this;
		// Registered before the camera check, so the unregister in onDestroy is matched even when
		// onCreate finishes early.
		registerQRReceiver();
		mCamera = getCameraInstance();
		// The camera went away (taken by another app) since the scan control was shown.
		if (mCamera == null) {
			finish();
			return;
		}

		QRCodePreview preview = new QRCodePreview(this, mCamera, previewCb, autoFocusCB);

		/* Instance barcode scanner */
		mScanner = new ImageScanner();
		// Sets ZBar scan density 3 on both axes for symbology 0, the value covering all symbol
		// types.
		mScanner.setConfig(0, Config.X_DENSITY, 3);
		mScanner.setConfig(0, Config.Y_DENSITY, 3);

		LinearLayout cameraLayout = (LinearLayout) findViewById(R.id.cameraPreview);
		View torchbtn = findViewById(R.id.torch);

		if(mCamera.getParameters().getFlashMode() == null)
			torchbtn.setVisibility(View.INVISIBLE);
		else
		{

			// The icon shows what a tap will do: "on" while the torch is off. Each tap toggles
			// between torch and auto flash and flips the icon.
			setLightIcon(torchbtn,true);
			torchbtn.setBackgroundDrawable(new URL("asset:qr/light_on.png").asDrawable());
			torchbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						Camera.Parameters p = mCamera.getParameters();
						if(!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
						{
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							setLightIcon(v,false);
						}
						else
						{
							p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							setLightIcon(v,true);
						}
						try {
							mCamera.setParameters(p);
					} catch (Exception e) {
						// If the camera rejects the change, the icon is resynced from the camera's
						// actual flash mode.
						setLightIcon(v, !Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode()));
					}
				}
			});
		}
		cameraLayout.addView(preview);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mValidationReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is released whenever the activity pauses; it is never reopened on resume,
		// which is why onStop finishes the activity.
		releaseCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		finish();
	}

	/**
	 * Checks availability by opening the camera and releasing it straight away.
	 */
	public static boolean isCameraAvailable()
	{
		Camera c = getCameraInstance();
		if(c != null)
		{
			c.release();
			return true;
		}
		else
			return false;
	}
	/**
	 * Takes the first back-facing camera that opens, falling back to camera 0 if there is none.
	 * Any exception leaves null. If either preview side lies outside 400..800, it picks the
	 * supported size closest to 640x480 by |dw|+|dh|: for example, with a current 1280x720,
	 * 640x480 scores 0 and 800x600 scores 280, so 640x480 is chosen.
	 */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			int cameras = Camera.getNumberOfCameras();
			for(int i = 0; i < cameras; i++)
			{
				Camera.CameraInfo cInfo = new Camera.CameraInfo();
				
				Camera.getCameraInfo(i,cInfo);
				if(cInfo.facing != Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					continue;
				}
				
				c = Camera.open(i);
				if(c != null)
					break;
			}
			if(c == null && cameras > 0)
				c = Camera.open(0);
			
		} catch (Exception e) {
			// Cannot get camera or camera doesn't exists
		}

		if(c == null)
			return null;
		
		// Choose appropriate resolution.
		Camera.Parameters parms = c.getParameters();
		Camera.Size currentSize = parms.getPreviewSize();
		if(currentSize.width < 400 || currentSize.height < 400 || currentSize.width > 800 || currentSize.height > 800)
		{
			List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
			if(sizes != null && sizes.size() > 0)
			{
				// The starting 0 is never compared, because the null bestSize forces the first
				// size to be taken.
				int bestDifference = 0;
				Camera.Size bestSize = null;
				for(Camera.Size s : sizes)
				{
					int difference = Math.abs(s.width - 640) + Math.abs(s.height - 480);
					if(bestSize == null || difference < bestDifference)
					{
						bestDifference = difference;
						bestSize = s;
					}
				}
				parms.setPreviewSize(bestSize.width, bestSize.height);
				c.setParameters(parms);	
			}
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mText = "";
			// The callback is cleared before release so no frame reaches a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// NV21, the default preview format, begins with the width*height luminance plane,
			// which is what the greyscale Y800 image reads.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = mScanner.scanImage(barcode);

			// the scanner found and read a code
			if (result > 0) {
				SymbolSet codes = mScanner.getResults();

				ArrayList<String> ret = new ArrayList<String>();
				for(Symbol sym : codes) {
					ret.add(sym.getData());
				}

				// Example key: values "abc" and "def" give "[abc, def]".
				String qrString = ret.toString();

				if(mLastLoadedQrString != null && mLastLoadedQrString.equals(qrString)) {
					// same qr code scanned twice, we don't care
				}
				else {
					long now = System.currentTimeMillis();

					if(now - mTimeOfLastReportedCode <= MIN_DELAY_BETWEEN_CODES_IN_MS) {
						// too fast, ignore
					}
					else {
						mTimeOfLastReportedCode = now;
						mLastLoadedQrString = new String(qrString);
						// mText is the newline-joined text later returned as the QRCODE_RESULT
						// extra.
						mText = TextUtils.join("\n", ret);

						Bundle extras = new Bundle();
						extras.putStringArrayList(QR_CODES, ret);

						sendIntent(SCANNED_QR_CODE, extras, mValidationReceiver);
					}
				}
			}
			// Checked on every frame, whether or not anything was decoded.
			if(!mPreviewing)
			{
				mCamera.stopPreview();
				Intent ret = new Intent();
				ret.putExtra(QRCODE_RESULT, mText);
				setResult(RESULT_OK,ret);
				finish();
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Schedules the next focus 1 s after each one completes, which gives repeated
			// focusing.
			AndroidUtil.handler.postDelayed(doAutoFocus, 1000);
		}
	};
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// The chain stops once previewing ends or the camera has been released.
			if (mPreviewing)
				if (mCamera != null)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/** Sets whether the scanner keeps previewing; false finishes the activity on the next frame. */
	public void setPreviewing(boolean value) {
		mPreviewing = value;
	}

	/** Register a broadcast receiver for qr result message */
	private void registerQRReceiver() {
		// Only broadcasters holding QR_VERIFICATION_PERMISSION can deliver results to this
		// receiver.
		registerReceiver(mValidationReceiver, new IntentFilter(QRCODE_RESULT), QR_VERIFICATION_PERMISSION, null);
	}

	/**
	 * Helper method to relay intents from context to context
	 *
	 * @param action
	 *            - Intent action (Subscribers will only recognize if matching)
	 * @param extras
	 *            - Extras to be sent with the intent
	 * @param receiver
	 *            - Optional Broadcast receiver to intercept the send request
	 */
	private void sendIntent(String action, Bundle extras, BroadcastReceiver receiver) {
		// build a proper intent and send it
		Intent i = new Intent();
		i.setAction(action);
		// load in the relevant data
		i.putExtra(action, extras);
		// send the intent with a possible (optional) broadcast reciever
		mContext.sendOrderedBroadcast(i, QR_VERIFICATION_PERMISSION, receiver, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Receives qr validation results; a positive result stops previewing.
	 */
	private class QRValidationResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only QRCODE_RESULT is handled; the flag is read under the action name, and a missing
			// flag counts as false.
			if (action.equals(QRCODE_RESULT)) {
				final Bundle b = intent.getExtras();
				boolean isQrVerified = b.getBoolean(action);
				if (isQrVerified)
					// there is no point previewing now.
					setPreviewing(false);
			}
		}
	}
}
