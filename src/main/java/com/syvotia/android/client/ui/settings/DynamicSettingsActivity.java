/*
 * Hosts the settings screen: a fragment whose rows come from the backend and a fragment of device
 * settings, stacked in two containers under a toolbar. The Save button asks both fragments to
 * store their edits. The back key first asks each fragment for its pending changes and shows a
 * confirmation dialog before leaving if either has any. An "animate" intent extra is forwarded to
 * the device-settings fragment so it can highlight one row.
 */
package com.syvotia.android.client.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.AbstractDidiMainActivity;
import com.syvotia.android.client.ui.ZynappStyle;

public class DynamicSettingsActivity extends AbstractDidiMainActivity {
	
	/**
	 * Kept as fields so the Save button and the back key can reach both fragments after they are
	 * added in onCreate.
	 */
	SettingsFragment dynamicFragment;
	SettingsFragment staticFragment;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_settings);
        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        TextView tv = findViewById(R.id.header);
        tv.setTypeface(ZynappStyle.FontBold());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
		dynamicFragment = new DynamicSettingsFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.dynamic_container, dynamicFragment, "settings").commit();
        staticFragment = new StaticSettingsFragment();
        // Pass extras into static settings fragment, if any:
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when the key is absent, so an extras bundle without "animate" still
            // forwards 0, which the fragment treats as a row id to highlight. Only a missing
            // extras bundle leaves the fragment without arguments, where it falls back to -1 and
            // skips the animation.
            int animate = getIntent().getExtras().getInt("animate");
            Bundle args = new Bundle();
            args.putInt("animate", animate);
            staticFragment.setArguments(args);
        }
		getSupportFragmentManager().beginTransaction().add(R.id.static_container, staticFragment, "settings").commit();

        Button save = findViewById(R.id.save);
        save.setTypeface(ZynappStyle.FontRegular());
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Each fragment stores only its own settings, so neither call depends on the
				// other.
				dynamicFragment.setPreferences();
				staticFragment.setPreferences();
			}
        });
	}
	
	@Override
	public void onBackPressed() {
			// getChanges also clears each setting's send flag, so this check uses up flags left by
			// a local save. A setting still counts while its selected value differs, ignoring
			// case, from its original. The dialog appears only when at least one fragment reports
			// a change.
			if (dynamicFragment != null && staticFragment != null && (dynamicFragment.getChanges().length() != 0 || staticFragment.getChanges().length() != 0)) {
				new AlertDialog.Builder(this)
				.setTitle("Exit")
				.setMessage("Are you sure you want to exit without saving the changes?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Leaving through Yes writes nothing, because the selections live only in
						// the fragments' Setting objects.
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			} else {
				super.onBackPressed();
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sync_and_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
