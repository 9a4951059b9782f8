/*
 * Shows the account screen for the current contract: a header with the customer name and a
 * gradient avatar, a toolbar info panel for the vehicle, a contract container fragment, and
 * buttons for logout and password change. The container fragment is added once under a tag and
 * reused after recreation, and both the toolbar reload button and the logout dialog call into it.
 * The password form is a second tagged fragment, shown together with a fading darkener view and
 * closed by back presses or taps on the darkener. A shared flag blocks opening or closing while a
 * darkener fade is running.
 */
package com.tordefen.mobile.accountmodule;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.accountmodule.databinding.ActivityAccountBinding;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.dialogs.BaseDialog;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

public class AccountActivity extends CobraBaseActivity {
    private ActivityAccountBinding binding;
    /**
     * Holds the open password form, or null when it is closed. It is refilled by a tag lookup
     * because after the activity is recreated this field starts empty while the fragment manager
     * still holds the fragment.
     */
    ChangePasswordFragment changePasswordFragment;
    ContractContainerFragment firstFragment;
    /**
     * True from the start to the end of a darkener fade. Open and close return early while it is
     * set, so a second tap cannot start another transaction in the middle of an animation.
     */
    boolean change_in_progress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ActivityAccountBinding.inflate(getLayoutInflater());
        setContentView(this.binding.getRoot());
        initViews();
    }

    public void initViews() {
        // Without a current contract the session counts as invalid, so the app restarts and no
        // view is set up.
        if (getCurrentContract() == null) {
            restartApp("AccountModule", "session invalid");
            return;
        }
        applyAppFontToViewGroup(this.binding.accountMainFrame);
        this.binding.accountLogintoolbar.init(this);
        this.binding.accountLogintoolbar.setTitle(getResources().getString(R.string.title_activity_account));
        this.binding.resetAccountBtn.setLeadingIcon("W");
        this.binding.resetAccountBtn.setIconTypeface(this.appLib.getAppIconsFont());
        this.binding.resetAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AccountActivity.this.remove_account_short_click();
            }
        });
        this.binding.changePasswordBtn.setLeadingIcon("h");
        this.binding.changePasswordBtn.setIconTypeface(this.appLib.getAppIconsFont());
        this.binding.changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AccountActivity.this.changePasswordBtn();
            }
        });
        int color1 = appConfig().getPrimaryColor();
        // The avatar background is a left-to-right oval gradient running from the primary gradient
        // color to the primary color.
        GradientDrawable gr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{appConfig().getPrimaryColorGradient(), color1});
        gr.setShape(GradientDrawable.OVAL);
        gr.setCornerRadii(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
        this.binding.accountImage.setBackground(gr);
        // The name is filled in only when the user has at least one contract; otherwise the
        // layout's own text stays.
        if (!this.appLib.getServerLib().getUser().getContracts().isEmpty()) {
            this.binding.accountName.setText(getCurrentContract().customerFirstName + " " + getCurrentContract().customerLastName);
        }
        // Reuses the container that the fragment manager restores after recreation. Adding it
        // unconditionally would put a second copy under the same tag.
        this.firstFragment = (ContractContainerFragment) getSupportFragmentManager().findFragmentByTag("container_fragment");
        if (this.firstFragment == null) {
            this.firstFragment = new ContractContainerFragment();
            this.firstFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.firstFragment, "container_fragment").commit();
        }
        // This must run after firstFragment is assigned, because the reload listener it installs
        // calls forceReload on that field.
        updateInfoBar();
        if (appConfig().getAccountBackgroundImage() != null) {
            this.binding.accountBgContainer.setImageBitmap(appConfig().getAccountBackgroundImage());
        }
        this.binding.darkener.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AccountActivity.this.onDarkenerClick();
            }
        });
    }

    public void updateInfoBar() {
        if (this.appLib.getServerLib().getUser().getContracts().isEmpty()) {
            return;
        }
        Contract contract = getCurrentContract();
        if (contract == null) {
            return;
        }
        String plateNumber = contract.asset.plateNumber;
        String carName = contract.asset.maker + " " + contract.asset.model;
        // When appType is 2 and the app name contains the fixed marker, a fixed title replaces the
        // maker and model label.
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) {
            carName = "My TMAX";
        }
        // The third value is a "last update" text that Utils builds from the contract's
        // lastUpdateDate.
        this.binding.accountLogintoolbar.showInfoPanel(carName, plateNumber, Utils.getLastUpdateString(contract.lastUpdateDate), true);
        this.binding.accountLogintoolbar.getReloadButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AccountActivity.this.firstFragment.forceReload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open password form instead of leaving the screen. The default back
        // handling runs only when no such fragment exists, whether cached or found by tag.
        if (this.changePasswordFragment == null) {
            this.changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("change_password_fragment");
        }
        if (this.changePasswordFragment != null) {
            close_password_fragment();
        } else {
            super.onBackPressed();
        }
    }

    public void changePasswordBtn() {
        open_password_fragment();
    }

    public void remove_account_short_click() {
        BaseDialog builder = new BaseDialog(this);
        builder.setTitle(R.string.dialog_logout_title);
        builder.setMessage(R.string.dialog_logout_text);
        builder.setNegativeButton(dialog -> dialog.cancel());
        // Confirming runs the container fragment's logout call and then dismisses the dialog; the
        // negative button only cancels it.
        builder.setPositiveButton(appConfig().getPrimaryColor(), dialog -> {
            this.firstFragment.logoutCall();
            dialog.dismiss();
        });
        builder.show();
    }

    public void open_password_fragment() {
        if (this.change_in_progress) {
            return;
        }
        Logger.debug("Open password fragment");
        if (this.changePasswordFragment == null) {
            this.changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("change_password_fragment");
        }
        // The form is created and added only when none exists, so repeated opens just replay the
        // darkener fade.
        if (this.changePasswordFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.change_password_in, R.anim.change_password_out);
            this.changePasswordFragment = new ChangePasswordFragment();
            this.changePasswordFragment.setArguments(getIntent().getExtras());
            ft.add(R.id.main_layout, this.changePasswordFragment, "change_password_fragment").commit();
        }
        // The darkener fades in over 400 ms, and its listener keeps change_in_progress set for
        // that time.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation2) {
            }

            @Override
            public void onAnimationStart(Animation animation2) {
                AccountActivity.this.change_in_progress = true;
            }

            @Override
            public void onAnimationEnd(Animation animation2) {
                AccountActivity.this.change_in_progress = false;
            }
        });
        animation.setDuration(400L);
        this.binding.darkener.startAnimation(animation);
        this.binding.darkener.setVisibility(0);
    }

    public void close_password_fragment() {
        if (this.change_in_progress) {
            return;
        }
        Logger.debug("Close password fragment");
        // The keyboard is hidden in two ways: through the window's soft-input mode, and explicitly
        // through a window token, here taken from the account name view.
        getWindow().setSoftInputMode(3);
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        imm.hideSoftInputFromWindow(this.binding.accountName.getWindowToken(), 0);
        if (this.changePasswordFragment == null) {
            this.changePasswordFragment = (ChangePasswordFragment) getSupportFragmentManager().findFragmentByTag("change_password_fragment");
        }
        if (this.changePasswordFragment != null) {
            Logger.debug("Remove Password Fragment");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.change_password_in, R.anim.change_password_out);
            // The form is removed with the same custom animations used to add it. Clearing the
            // field makes the next open look the fragment up again or create a new one.
            ft.remove(this.changePasswordFragment).commit();
            this.changePasswordFragment = null;
        }
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(400L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation2) {
            }

            @Override
            public void onAnimationStart(Animation animation2) {
                AccountActivity.this.change_in_progress = true;
            }

            @Override
            public void onAnimationEnd(Animation animation2) {
                AccountActivity.this.change_in_progress = false;
            }
        });
        this.binding.darkener.startAnimation(animation);
        // The darkener becomes GONE right after its fade-out starts.
        this.binding.darkener.setVisibility(8);
    }

    public void onDarkenerClick() {
        // A tap on the dimmed area closes the form the same way back does.
        close_password_fragment();
    }
}
