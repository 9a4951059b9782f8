package com.tordefen.mobile.navigationmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tordefen.mobile.appframework.ToolbarListener;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.dialogs.BaseDialog;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.navigationmodule.databinding.ActivityMainBinding;
import com.tordefen.mobile.navigationmodule.databinding.TheftModeLayoutBinding;
import com.tordefen.mobile.navigationmodule.select_contract.ContractListFragment;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Main screen after login: the toolbar (vehicle, contract drop-down, unread messages), the menu
 * drawer built from the available modules, and the fragment of the first available module (the
 * dashboard) in mainFragment. When the current contract is under theft the theft layout is shown
 * instead of the fragment.
 */
public class MainActivity extends CobraBaseActivity implements ToolbarListener {
    private static final String TAG = "MainActivity";
    private static final String MAIN_FRAGMENT_TAG = "main_fragment";
    private static final String CONTRACT_LIST_TAG = "contract_list";
    private static final int MAX_LOADED_EVENTS = 50;

    private ActivityMainBinding binding;
    private TheftModeLayoutBinding theftBinding;

    // Menu rows and the module each row was asked from, index by index
    private final ArrayList<MenuItem> menuItems = new ArrayList<>();
    private final ArrayList<CobraUIModule> menuModules = new ArrayList<>();

    // MessagesFragment sends the number of unread messages it shows as "message_read"
    private final BroadcastReceiver messagesReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadge(intent.getIntExtra("messages", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        buildToolbar();
        binding.leftDrawer.menuList.setOnItemClickListener((parent, view, position, id) -> openMenuItem(position));

        getSupportFragmentManager().setFragmentResultListener("contract_selected", this, (requestKey, result) -> {
            if (result.getBoolean("contract_changed")) {
                closeContractList();
                buildView(true);
            } else if (result.getBoolean("contract_not_active")) {
                BaseDialog dialog = new BaseDialog(this);
                dialog.setTitle(R.string.alert);
                dialog.setMessage(R.string.nav_contract_not_active);
                dialog.setPositiveButton(appConfig().getPrimaryColor(), d -> { });
                dialog.show();
            } else if (result.getBoolean("screen_closed")) {
                showContractListOpen(false);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(messagesReadReceiver, new IntentFilter("message_read"));

        buildView(savedInstanceState == null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Contract contract = getCurrentContract();
        // counted from the events as they are now: messages may have been read meanwhile
        if (contract != null && !contract.isUnderTheft)
            loadUnreadMessages(contract);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesReadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentByTag(CONTRACT_LIST_TAG) != null) {
            closeContractList();
        } else {
            super.onBackPressed();
        }
    }

    void buildToolbar() {
        // The activity draws behind the status bar (see CobraBaseActivity)
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            ViewGroup.LayoutParams lp = binding.dashboardToolbar.statusBar.getLayoutParams();
            lp.height = getResources().getDimensionPixelSize(statusBarHeightId);
            binding.dashboardToolbar.statusBar.setLayoutParams(lp);
        }
        binding.dashboardToolbar.topBarContainer.setBackgroundColor(appConfig().getPrimaryColor());
        binding.dashboardToolbar.logo.setImageBitmap(appConfig().getAppLogoIcon());
        applyAppFontToViewGroup(binding.dashboardToolbar.topBarContainer);

        binding.dashboardToolbar.menuButton.setOnClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));
        binding.dashboardToolbar.toolbarDropdown.setOnClickListener(v -> {
            if (getSupportFragmentManager().findFragmentByTag(CONTRACT_LIST_TAG) != null)
                closeContractList();
            else
                openContractList();
        });
        binding.dashboardToolbar.notificationButton.setOnClickListener(v -> openMessages());
    }

    /**
     * Builds the screen for the current contract: menu, toolbar state and, when addFragment is
     * set, the main fragment (false after a recreation, when the fragment manager restores it).
     */
    void buildView(boolean addFragment) {
        Contract contract = getCurrentContract();
        buildMenu();

        if (contract != null && contract.isUnderTheft) {
            showTheftLayout(contract);
            return;
        }
        hideTheftLayout();

        // The drop-down is offered when there is something to choose
        boolean canChoose = appLib.getContractsCount() > 1
                || (contract != null && contract.analyticContracts != null && contract.analyticContracts.size() > 1);
        binding.dashboardToolbar.toolbarDropdown.setEnabled(canChoose);
        binding.dashboardToolbar.toolbarDropdownIcon.setVisibility(canChoose ? View.VISIBLE : View.GONE);

        updateBadge(contract != null ? appLib.getServerLib().getUnreadEvents(contract).length : 0);
        loadUnreadMessages(contract);

        if (addFragment) {
            // The main screen is the fragment of the first available module (the dashboard)
            try {
                CobraUIModule mainModule = appLib.getModuleWithName(appConfig().getAvailableModules().get(0));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainFragment, mainModule.getFragment(), MAIN_FRAGMENT_TAG)
                        .commit();
            } catch (Exception e) {
                Logger.error(TAG, e, "Error loading the main fragment");
            }
        }
    }

    /**
     * Menu rows: the menu items of every available module that the current contract allows.
     */
    void buildMenu() {
        menuItems.clear();
        menuModules.clear();
        for (String moduleName : appConfig().getAvailableModules()) {
            CobraUIModule module = getAllowedModule(moduleName);
            if (module == null)
                continue;
            MenuItem[] items = module.getMenuItems(this);
            if (items == null)
                continue;
            for (MenuItem item : items) {
                menuItems.add(item);
                menuModules.add(module);
            }
        }
        binding.leftDrawer.menuList.setAdapter(new MenuAdapter(this, R.layout.menu_item, menuItems.toArray(new MenuItem[0])));
    }

    void openMenuItem(int position) {
        binding.drawerLayout.closeDrawer(GravityCompat.START);
        Class activity = menuModules.get(position).getActivityClass();
        if (activity != null) {
            Intent intent = new Intent(this, activity);
            Bundle extras = menuItems.get(position).getExtras();
            if (extras != null)
                intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Returns the module when it is available and its filters allow the current contract, as on
     * the dashboard (CobraUIModule.isAllowedFor), else null. A module whose class is not in the
     * app is logged and skipped.
     */
    CobraUIModule getAllowedModule(String moduleName) {
        Contract contract = getCurrentContract();
        try {
            CobraUIModule module = appLib.getModuleWithName(moduleName);
            if (module == null || contract == null)
                return null;

            return module.isAllowedFor(contract) ? module : null;
        } catch (Exception e) {
            Logger.error(TAG, e, "Module not available: " + moduleName);
            return null;
        }
    }

    void openMessages() {
        CobraUIModule module = getAllowedModule("MessagesModule");
        if (module != null && module.getActivityClass() != null)
            startActivity(new Intent(this, module.getActivityClass()));
    }

    void openContractList() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.mainFragment, new ContractListFragment(), CONTRACT_LIST_TAG)
                .commit();
        showContractListOpen(true);
    }

    void closeContractList() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(CONTRACT_LIST_TAG);
        if (f != null)
            fm.beginTransaction().remove(f).commit();
    }

    void showContractListOpen(boolean open) {
        binding.dashboardToolbar.toolbarDropdownText.setVisibility(open ? View.VISIBLE : View.GONE);
        binding.dashboardToolbar.vehicleModel.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        binding.dashboardToolbar.vehiclePlate.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        binding.dashboardToolbar.toolbarDropdownIcon.setRotation(open ? 180f : 0f);
    }

    /**
     * Reads the last events of the contract in the background, for the unread messages badge.
     */
    void loadUnreadMessages(Contract contract) {
        if (contract == null)
            return;
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                EventsList list = appLib.getServerLib().loadDeviceEvents(contract, MAX_LOADED_EVENTS);
                if (list == null || list.events == null)
                    return;
                contract.lastEvents = list.events;
                int unread = appLib.getServerLib().getUnreadEvents(contract).length;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isFinishing() && contract == getCurrentContract())
                        updateBadge(unread);
                });
            } catch (Exception e) {
                Logger.error(TAG, e, "Error loading events");
            }
        });
    }

    void updateBadge(int unreadMessages) {
        // only where the bell opens the messages: the module allowed for the contract
        if (getAllowedModule("MessagesModule") == null)
            unreadMessages = 0;
        binding.dashboardToolbar.badgeIcon.tvCounter.setText(String.valueOf(unreadMessages));
        binding.dashboardToolbar.badgeIcon.tvCounter.setVisibility(unreadMessages > 0 ? View.VISIBLE : View.GONE);
    }

    void showTheftLayout(Contract contract) {
        Fragment main = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (main != null)
            getSupportFragmentManager().beginTransaction().remove(main).commit();
        if (theftBinding == null) {
            theftBinding = TheftModeLayoutBinding.inflate(getLayoutInflater(), binding.contentFrame, true);
            theftBinding.btShowMenu.setOnClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));
            applyAppFontToViewGroup(theftBinding.getRoot());
        }
        if (contract.asset != null) {
            theftBinding.txtTheftVin.setText(contract.asset.plateNumber);
            theftBinding.txtTheftColor.setText(contract.asset.color);
        }
        theftBinding.txtTheftDate.setText(contract.theftDate != null ? Utils.formatDateTime(contract.theftDate, false) : "");
        updateVehicle(contract);
    }

    void hideTheftLayout() {
        if (theftBinding != null) {
            binding.contentFrame.removeView(theftBinding.getRoot());
            theftBinding = null;
        }
    }

    private void updateVehicle(Contract contract) {
        if (contract.asset != null)
            updateVehicle(contract.asset.maker + " " + contract.asset.model, contract.asset.plateNumber);
    }

    @Override
    public void toolbarExpanded() {
        binding.dashboardToolbar.topBarContainer.setElevation(0);
    }

    @Override
    public void toolbarCollapsed() {
        binding.dashboardToolbar.topBarContainer.setElevation(Utils.dpToPx(4f, getResources()));
    }

    @Override
    public void updateVehicle(String name, String plate) {
        binding.dashboardToolbar.vehicleModel.setText(name);
        binding.dashboardToolbar.vehiclePlate.setText(plate);
    }
}
