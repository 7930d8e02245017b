package cz.dorvezo.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Shows the camera picture while QRCodeActivity scans it. Once the surface has its size the
 * preview starts, each frame goes to the preview callback and focusing starts with the
 * auto-focus callback (which asks again). The activity owns the camera and releases it.
 */
public class QRCodePreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "QRCodePreview";

	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;

	/**
	 * The caller opens the camera. The callbacks are applied again each time the surface changes.
	 */
	public QRCodePreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Needed on Android before 3.0, where the camera pushes its buffers to the surface.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The preview starts once the surface has its size, in surfaceChanged.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted for the new surface.
		try {
			// The preview is stopped before the display is set again, so a running preview is
			// restarted on the new surface.
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			// Every preview frame goes to this callback until it is replaced or cleared.
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			// Focusing starts only after the preview runs, since autoFocus needs an active
			// preview.
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			// A failure is only logged. The activity is not told.
			AndroidUtil.log(TAG, "Cannot start the camera preview: " + e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity stops the preview and releases the camera.
	}
}
