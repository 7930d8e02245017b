package cz.dorvezo.module.settings.ui;

import android.os.Bundle;

import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

/**
 * The about screen: copyright (or the app's name), version and build, Android and CPU, as the
 * account management fills it.
 */
public class AboutActivity extends SoftphoneActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Settings.accountManagement.createAboutScreen(this);
	}

	@Override
	public String getName()
	{
		return "About";
	}
}
