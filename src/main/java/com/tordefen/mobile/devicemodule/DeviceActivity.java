package com.tordefen.mobile.devicemodule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.devicemodule.databinding.ActivityDeviceBinding;

public class DeviceActivity extends CobraBaseActivity {

    private ActivityDeviceBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The content view must be set before initViews, which reads views from this binding.
        binding = ActivityDeviceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    public void initViews() {

        applyAppFontToViewGroup(binding.rootView);


        binding.deviceToolbar.init(this);
        binding.deviceToolbar.setTitle(getResources().getString(R.string.title_activity_device));

        // The intent extras are handed on unchanged as the fragment's arguments. A new fragment is
        // added only when the fragment manager has not already restored one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment f = new DeviceContainerFragment();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, f)
                    .commit();
        }
    }
}
