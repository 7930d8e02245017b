package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.View;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Turns taps, double taps and long presses into dial actions on a call history record.
 */
public class DialOnTouchListener extends RichOnTouchListener
{
	protected Context mContext = null;
	
	protected Call.History.Record mRecord = null;
	
	public DialOnTouchListener(Context context)
	{
		// If double tapping is enabled, short click shall be the 1st tap of
		// double tap. If double tapping is disabled, the short click provides
		// it's standard performance.

		super(DialActionSet.doubleTapIsOff() ?
		TouchEventMask.tapAndLongPress() :
				TouchEventMask.allEvents());

		mContext = context;
	}
		
	public DialOnTouchListener(Context context, Call.History.Record record)
	{
		// If double tapping is enabled, short click shall be the 1st tap of
		// double tap. If double tapping is disabled, the short click provides
		// it's standard performance.

		super(DialActionSet.doubleTapIsOff() ?
		TouchEventMask.tapAndLongPress() :
				TouchEventMask.allEvents());

		mContext = context;
		mRecord = record;
	}
	
	/**
	 * Throws a RuntimeException when no record was given. Listeners shared across several views
	 * must override this to pick the record per view.
	 */
	protected Call.History.Record getHistoryRecord(View v)
	{
		if (mRecord == null)
			throw new RuntimeException("In case History Record is not provided in constructor, getHistoryRecord needs to be overridden");
		
		return mRecord;
	}
	
	/**
	 * Subclasses may override the three dialActionSetFor methods to change what each gesture
	 * dials.
	 */
	protected DialActionSet dialActionSetForSingleTap()
	{
		return DialActionSet.dialActionSetForSingleTap();
	}

	protected DialActionSet dialActionSetForLongPress()
	{
		return DialActionSet.dialActionSetForLongPress();
	}

	protected DialActionSet dialActionSetForDoubleTap()
	{
		return DialActionSet.dialActionSetForDoubleTap();
	}
	
	@Override
	protected void onTap(View v)
	{
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForSingleTap());
	}
	
	@Override
	protected void onDoubleTap(View v)
	{
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForDoubleTap());
	}

	@Override
	protected void onLongPress(View v)
	{
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForLongPress());
	}

}
