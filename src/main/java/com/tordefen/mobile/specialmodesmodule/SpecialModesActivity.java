/*
 * Screen that hosts SpecialModesFragment. onCreate inflates the view binding, and initViews then
 * sets the toolbar title and attaches the fragment into fragment_container.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.specialmodesmodule.databinding.ActivitySpecialModesBinding;

public class SpecialModesActivity extends CobraBaseActivity {

	SpecialModesFragment smFragment;

	ActivitySpecialModesBinding binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding=ActivitySpecialModesBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initViews();
	}
	
	public void initViews() {
		binding.specialmodesLogintoolbar.init(this);
		binding.specialmodesLogintoolbar.setTitle(getResources().getString(R.string.spmo_widget_title));
		// Looking up the tag first stops a recreated activity from adding a second copy over the
		// one the FragmentManager restores. A newly made fragment receives the launching intent's
		// extras as its arguments.
		smFragment = (SpecialModesFragment) this.getSupportFragmentManager().findFragmentByTag("specialModesFragment");
		if (smFragment == null) {
			smFragment = new SpecialModesFragment();
			smFragment.setArguments(getIntent().getExtras());
			this.getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, smFragment, "specialModesFragment")
					.commit();
		}
	}
}
