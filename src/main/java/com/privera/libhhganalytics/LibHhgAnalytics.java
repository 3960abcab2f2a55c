/*
 * Keeps the application context in a static field when the app starts, so getAppContext can return
 * it; before onCreate runs it returns null.
 */
package com.privera.libhhganalytics;

import android.app.Application;
import android.content.Context;

public class LibHhgAnalytics extends Application
{
	static private Context oContext;

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		LibHhgAnalytics.oContext = this.getApplicationContext ();
	}

	static public Context getAppContext ()
	{
		return LibHhgAnalytics.oContext;
	}

}
