/*
 * Lists the titles in screen_titles and, when one is tapped, starts the activity whose class name
 * sits at the same position in screen_classes. The overrides mark this screen as a menu with a
 * toolbar and no parent to go back to.
 */
package com.mivorio.dev455392.app663027;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the one tapped. */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Menu";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array rather than null: this screen has no parent screens.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// Position indexes screen_classes directly, so both arrays must keep the same order and
		// length; a shorter screen_classes throws ArrayIndexOutOfBoundsException on tap.
		intent.setClassName(this, getResources().getStringArray(R.array.screen_classes)[position]);
		startActivity(intent);
	}
}
