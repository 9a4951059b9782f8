/*
 * Hosts the message list under two tabs, new and read, with tab text colored from the app
 * configuration. Selecting a tab builds a fresh MessagesFragment and swaps it into the
 * messages_fragment container; its READ argument is true for any tab except the first. The
 * listener is registered before the tabs are added, so adding the first tab as selected fires it
 * and loads the unread list on start.
 */
package com.tordefen.mobile.messagesmodule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.messagesmodule.databinding.ActivityMessagesBinding;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class MessagesActivity extends CobraBaseActivity {

    private ActivityMessagesBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMessagesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    public void initViews() {
        binding.toolbar.init(this);
        binding.toolbar.setTitle(getString(R.string.notifications_title));

        AppConfiguration appConfig = CobraAppLib.getInstance(null).getAppConfig();
        int primaryColor = appConfig.getPrimaryColor();
        int defaultTextColor = appConfig.getDefaultTextColor();

        // Unselected tabs use the default text color and the selected tab uses the primary color.
        binding.tabs.setTabTextColors(defaultTextColor, primaryColor);
        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a selection change rebuilds the fragment; reselecting the current tab keeps
                // the fragment already shown.
                tabSelected();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayout.Tab firstTab = binding.tabs.newTab();
        firstTab.setText(getString(R.string.new_messages_title).toUpperCase(Locale.ROOT));

        TabLayout.Tab secondTab = binding.tabs.newTab();
        secondTab.setText(getString(R.string.read_messages_title).toUpperCase(Locale.ROOT));

        binding.tabs.addTab(firstTab, true);
        binding.tabs.addTab(secondTab);

        applyAppFontToViewGroup(binding.tabs);
    }

    /**
     * Each call creates a new fragment instead of reusing one; the list data survives the swap
     * because MessagesFragment takes its ViewModel from the activity.
     */
    private void tabSelected() {
        Fragment myFragment = new MessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(MessagesFragment.READ_ARGUMENT, binding.tabs.getSelectedTabPosition() != 0); // 0 = unread, 1 = read

        myFragment.setArguments(bundle);

        // replace removes whatever fragment is in the container, so only one list fragment is
        // attached at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.messages_fragment, myFragment).commit();
    }
}
