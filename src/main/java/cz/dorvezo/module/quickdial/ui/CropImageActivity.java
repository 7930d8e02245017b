/*
 * Lets the user pick a square region of an image and hands the cropped bitmap back through the
 * static QuickDialEditActivity.sPhoto field. The image comes from a content Uri or, failing that,
 * a file path in the extras, and the CropImageComponent overlay is linked to the ScaledImageView
 * showing it. The OK button and the back key both crop and finish, setting RESULT_OK when a bitmap
 * was made, while cancel keeps the initial RESULT_CANCELED.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cz.dorvezo.components.CropImageComponent;
import cz.dorvezo.components.ScaledImageView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;

public class CropImageActivity extends SoftphoneActivity
{
    public static final String INTENT_EXTRA_IMAGE = "INTENT_EXTRA_IMAGE";
    public static final String INTENT_EXTRA_URI = "INTENT_EXTRA_URI";
    
    private CropImageComponent mCrop;
    private ScaledImageView mScaledImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default result, so any exit that produces no crop reports cancel.
        setResult(Activity.RESULT_CANCELED, null);

        setContentView(R.layout.crop_image);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            mCrop = (CropImageComponent)findViewById(R.id.crop_image_crop);
            mScaledImage = (ScaledImageView)findViewById(R.id.crop_image_img);
            
            Uri bitmapUri = extras.getParcelable(INTENT_EXTRA_URI);
            // A Uri extra takes precedence over the file path extra.
            if (bitmapUri != null)
                mScaledImage.setBitmapUri(bitmapUri);
            else
                mScaledImage.setBitmapFile(extras.getString(INTENT_EXTRA_IMAGE));
            mCrop.setScaledImageView(mScaledImage);
            
            findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    finish();
                }
            });
            findViewById(R.id.crop_image_ok).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onBackKeyDown();
                }
            });
        }
    }
    
    /**
     * Maps the overlay's top-left and top-right corners from screen to image pixels and uses their
     * distance as both width and height. Corners mapping to (50, 80) and (250, 80) on a 240x300
     * bitmap give width 200, cut to 190, so the crop is 190x190 at (50, 80).
     */
    protected boolean onBackKeyDown()
    {
        Bitmap bitmap = mScaledImage.getBitmap();
        if (bitmap != null)
        {
            Bitmap tempBitmap;
            Point leftTop = new Point();
            leftTop.x = mCrop.getCropX();
            leftTop.y = mCrop.getCropY();
            
            Point rightTop = new Point();
            rightTop.x = leftTop.x + mCrop.getCropWidth();
            rightTop.y = leftTop.y;
            
            mScaledImage.transformScreenToScaledImage(leftTop);
            mScaledImage.transformScreenToScaledImage(rightTop);
            
            int width = rightTop.x - leftTop.x;
            
            int x = leftTop.x;
            int y = leftTop.y;
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            // A corner past the edge is pulled back to the last pixel column or row.
            if (x >= bw)
                x = bw - 1;
            if (y >= bh)
                y = bh - 1;
            // keep the square crop inside the bitmap
            if (x + width > bw)
                width = bw - x;
            if (y + width > bh)
                width = bh - y;
            tempBitmap = Bitmap.createBitmap(bitmap, x, y, width, width);

            if (tempBitmap != null)
            {
                // The previous photo is recycled to free its pixels before the shared field takes
                // the new one.
                if (QuickDialEditActivity.sPhoto != null)
                {
                    QuickDialEditActivity.sPhoto.recycle();
                    QuickDialEditActivity.sPhoto = null;
                    System.gc();
                }
                QuickDialEditActivity.sPhoto = tempBitmap;
                setResult(Activity.RESULT_OK);
            }
        }

        finish();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the first event of a held back key crops, so repeats do not run it again.
            if (event.getRepeatCount() == 0)
                onBackKeyDown();
        }
        return false;
    }
    
    @Override
    public String getName()
    {
        return "CropImage";
    }
}
