/*
 * On create, checks the private "data" directory for provisioning.xml. If the file is absent, the
 * parent still initializes with mFinishing set, then the activity finishes and starts
 * ThemeRequestActivity.
 */
package cz.dorvezo.softphone.ui;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

import java.io.File;

public class CloudphoneMainTabActivity extends MainTabActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (!(new File(getDir("data", MODE_PRIVATE), "provisioning.xml")).exists())
		{	
			mFinishing = true;
			super.onCreate(savedInstanceState);
			finish();
			Intent intent = new Intent(this, ThemeRequestActivity.class);
			startActivity(intent);
		}
		else
			super.onCreate(savedInstanceState);
	}
}
