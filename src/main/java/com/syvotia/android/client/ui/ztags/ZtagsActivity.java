/*
 * Hosts the ztag screens in one container and shows the intro fragment first.
 */
package com.syvotia.android.client.ui.ztags;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syvotia.android.client.R;

public class ZtagsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ztags_activity_container);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if(savedInstanceState == null) {
            ZtagsIntroFragment mIntroFragment = new ZtagsIntroFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mIntroFragment, "ztags_intro")
                    .commit();
        }
    }
}
