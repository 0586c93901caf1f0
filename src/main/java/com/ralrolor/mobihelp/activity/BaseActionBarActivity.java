package com.ralrolor.mobihelp.activity;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Common base of the library's screens. MobihelpUtils.setupActionBar turns on the Up arrow for every
 * screen, so Home/Up closes the screen here.
 */
public abstract class BaseActionBarActivity extends ActionBarActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
