/*
 * Draws a picture from a file path or content URI, decoded to fit the view's current size. onDraw
 * decodes again whenever there is no bitmap or the view size has changed. Each decode first reads
 * only the bounds to pick a sample factor. It then decodes the picture, corrects its orientation
 * and scales it down to the view width if it is wider. The sizes recorded there are used by
 * transformScreenToScaledImage and isInside to map touch points onto the picture. Detaching from
 * the window recycles the bitmap, so the next draw decodes it again.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import cz.dorvezo.util.ExifUtil;
import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;

public class ScaledImageView extends ImageView
{
	private String mBitmapFile = null;
	private Uri mBitmapUri = null;
	private Bitmap mBitmap = null;
	
	/**
	 * View size used for the last decode; a change triggers a new decode in onDraw.
	 */
	private int mLastWidth = -1;
	private int mLastHeight = -1;

	/**
	 * Size of the bitmap actually shown, after sampling, rotation and width fitting. These stay -1
	 * until the first successful decode, so isInside returns false before then.
	 */
	private int mLastImageWidth = -1;
	private int mLastImageHeight = -1;
	
    public ScaledImageView(Context context) {
    	super(context);    	
    }
    public ScaledImageView(Context context, AttributeSet att) {
    	super(context, att);
    }
	
    public void setBitmapFile(String bitmapFile) {
    	mBitmapFile = bitmapFile;
    }

    public void setBitmapUri(Uri bitmapUri) {
    	mBitmapUri = bitmapUri;
    }
    
    // Point is in the scaled image coordinates
    public boolean isInside(Point p)
    {
    	return 
    		p.x >= 0 
    		&& p.y >= 0 
    		&& p.x < mLastImageWidth 
    		&& p.y < mLastImageHeight;
    }
    
    // transforms a point from screen coordinates to scaled image coordinates
    public void transformScreenToScaledImage(Point p)
    {
		// Compares aspect ratios by cross-multiplying instead of dividing. A view wider than the
		// image fits by height, otherwise by width. Example: a view of 800x400 and an image of
		// 400x400 give a scale of 1, and the 200 px left margin is taken off x. Point fields are
		// ints, so each step truncates.
		if ( mLastWidth * mLastImageHeight > mLastImageWidth * mLastHeight )
		{
			// enlarge snashot w.r.t. height
			float scale = (float)mLastHeight / mLastImageHeight;
			p.x -= (mLastWidth - mLastImageWidth * scale) / 2;
			p.y /= scale;
			p.x /= scale; 
		}
		else
		{
			// enlarge snapshot w.r.t. width
			float scale = (float)mLastWidth / mLastImageWidth;
			p.y -= (mLastHeight - mLastImageHeight * scale) / 2;
			p.y /= scale;
			p.x /= scale; 
		}    	
    }
    
    /**
     * With inJustDecodeBounds set, the result is null and only outWidth and outHeight are filled.
     * A stream that fails to open or read also gives null.
     */
    private Bitmap decodeBitmap(BitmapFactory.Options options)
    {
    	Bitmap bitmap = null;

    	if (mBitmapUri != null) {
    		try {
    			InputStream stream = getContext().getContentResolver().
    						openInputStream(mBitmapUri);
    			bitmap =
    				BitmapFactory.decodeStream(stream, 
    						null, options);
    			if (stream != null)
    				stream.close();
    		} catch (IOException e) {

    		}
    	} else {
    		bitmap = BitmapFactory.decodeFile(mBitmapFile, options);
    	}

    	return bitmap;
    }

    @Override
	protected void onDraw(Canvas canvas) 
	{
    	int width = getWidth();
    	int height = getHeight();

    	if (mBitmap == null 
    			|| width != mLastWidth 
    			|| height != mLastHeight)
    	{
    		mLastWidth = width;
    		mLastHeight = height;
    		
    		// don't complain - I know this is inefficient piece of code
    		// first just get the dimentions of the bitmap
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;

    		decodeBitmap(o);

    		// Integer division happens before the float conversion. For example, a 2000x1500 image
    		// in a 480x800 view gives 4 and 1. The smaller factor is kept, so the image is sampled
    		// less and keeps more detail.
    		float scaleX = o.outWidth/width;
    		float scaleY = o.outHeight/height;

    		float scale = (scaleX < scaleY)? scaleX : scaleY; 
    		int iscale = (int)scale;
    		// On dense screens the factor is divided by 0.75 and truncated, so 4 becomes 5 while 1
    		// stays 1. A factor of 0, from an image smaller than the view, decodes at full size.
    		if (Util.getScreenDensity() > 1.5) 
    			iscale /= .75f;
    		
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = iscale;

    		mBitmap = decodeBitmap(options);
			mBitmap = ExifUtil.rotateBitmap(getContext().getContentResolver(), 
					mBitmapUri, mBitmap);
    		// content that is gone or cannot be opened leaves the view empty
    		if (mBitmap == null)
    			return;
    		
    		mLastImageWidth = mBitmap.getWidth();
    		mLastImageHeight = mBitmap.getHeight();

    		// Pictures wider than the view are scaled to the view width, keeping the aspect ratio;
    		// for example, 1000x750 in a 480 px view becomes 480x360.
    		if (mLastImageWidth > width) {
    			Matrix m = new Matrix();
    			float f = (float) width / (float) mLastImageWidth; 
    			m.postScale(f,f);
    			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, 
    					mLastImageWidth, mLastImageHeight, m, false);

    			mLastImageWidth = mBitmap.getWidth();
    			mLastImageHeight = mBitmap.getHeight();
    		}

    		setImageBitmap(mBitmap);
    	}	    	

    	super.onDraw(canvas);

	}
    
    public Bitmap getBitmap()
    {
    	return mBitmap;
    }
    
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mBitmap != null) {
			mBitmap.recycle();
			// decode again on the next draw instead of using the recycled bitmap
			mBitmap = null;
			System.gc();
		}
	}
}
