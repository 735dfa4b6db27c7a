/*
 * Hosts either the single-item or the multi-item tagging screen. The static startActivity
 * overloads store the target and the mode in static fields before launching, and onCreate reads
 * those fields to pick which fragment to add.
 */
package com.syvotia.android.client.ui.tagging;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.feed.DentHolder;
import com.syvotia.android.client.ui.feed.FeedAdapter;

public class TaggingActivity extends AppCompatActivity {
	public enum Type {
		SINGLE,
		MULTI
	}

	public static void startActivity(DentHolder holder) {
		mHolder = holder;
		mType = Type.SINGLE;

		PQFActivity.getInstance().startActivity(new Intent(PQFActivity.getInstance(), TaggingActivity.class));
	}

	public static void startActivity(FeedAdapter adapter) {
		mAdapter = adapter;
		mType = Type.MULTI;

		PQFActivity.getInstance().startActivity(new Intent(PQFActivity.getInstance(), TaggingActivity.class));
	}

	/**
	 * Written by the startActivity overloads and read in onCreate; one of them must be called
	 * before the activity is created, since a switch on a null mType throws.
	 */
	static Type mType;
	static DentHolder mHolder;
	static FeedAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_frame_layout);

		// Only on first creation: after recreation the fragment manager restores the fragment
		// already added, and adding it again would put a second one in the container.
		if (savedInstanceState == null) {
			switch (mType) {
				case SINGLE:
					getSupportFragmentManager().beginTransaction().add(R.id.container,
							EditTagFragment.newInstance(mHolder)).commit();
					break;

				case MULTI:
					getSupportFragmentManager().beginTransaction().add(R.id.container,
							MultiTagFragment.newInstance(mAdapter)).commit();
					break;
			}

		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
