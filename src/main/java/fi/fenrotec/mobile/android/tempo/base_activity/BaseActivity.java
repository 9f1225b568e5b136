/*
 * Tracks whether onDestroy has run, setting the flag only after the superclass call, and gives
 * getSupportActionBar the platform action bar.
 */
package fi.fenrotec.mobile.android.tempo.base_activity;

import android.app.ActionBar;
import android.app.Activity;

public class BaseActivity extends Activity {

	private boolean mDestroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
