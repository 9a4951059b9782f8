/*
 * Binds the fragment_security layout, holding one final reference per named view: the arm, disarm,
 * dissuasion and engine sections, each with its container, icon, status, title and info texts,
 * plus the toolbar, scroll view, disclaimer and dividers. Both inflate overloads inflate the
 * layout and pass its root to bind. bind resolves each id under that root in a fixed sequence and
 * builds the binding only when all of them are found. The first id that resolves to nothing stops
 * the sequence and is reported by name in a NullPointerException. The root RelativeLayout is
 * stored twice, as rootView and as securityMainContainer.
 */
package com.tordefen.mobile.securitymodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.securitymodule.R;

/**
 * Instances come only from bind through the private constructor, and every field is final, so a
 * binding always refers to the one tree it was built from.
 */
public final class FragmentSecurityBinding implements ViewBinding {
    /**
     * The inflated layout root, returned by getRoot; securityMainContainer holds the same object.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ConstraintLayout armContainer;

    /**
     * Resolved from R.id.arm_divier, a plain View with no narrower type.
     */
    @NonNull
    public final View armDivier;

    @NonNull
    public final ImageView armIcon;

    @NonNull
    public final TextView armStatus;

    /**
     * Both switches and both buttons use the module's own widget types, so bind requires those
     * classes or subclasses at their ids.
     */
    @NonNull
    public final VodafoneSwitch armSwitch;

    @NonNull
    public final VodafoneButton disarmButton;

    @NonNull
    public final ConstraintLayout disarmContainer;

    @NonNull
    public final ImageView disarmIcon;

    /**
     * Like every field here, this one is non-null once bind returns, because any absent view
     * aborts construction.
     */
    @NonNull
    public final ProgressBar disarmProgress;

    @NonNull
    public final TextView disarmRemainingTimeText;

    @NonNull
    public final TextView disarmStatus;

    /**
     * Declared as TextView, not ImageView like the section icons, so the layout must hold a
     * TextView at R.id.disclaimerIcon.
     */
    @NonNull
    public final TextView disclaimerIcon;

    @NonNull
    public final TextView disclaimerText;

    @NonNull
    public final VodafoneButton dissuasionButton;

    @NonNull
    public final ConstraintLayout dissuasionContainer;

    @NonNull
    public final View dissuasionDivider;

    @NonNull
    public final ImageView dissuasionIcon;

    @NonNull
    public final TextView dissuasionStatus;

    @NonNull
    public final View divider;

    @NonNull
    public final ConstraintLayout engineContainer;

    @NonNull
    public final View engineDivider;

    @NonNull
    public final ImageView engineIcon;

    @NonNull
    public final TextView engineStatus;

    @NonNull
    public final VodafoneSwitch engineSwitch;

    /**
     * Found under rootView like the section views; bind does not check how views are nested, only
     * that each id exists somewhere below the root.
     */
    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final AppToolbar securityLogintoolbar;

    /**
     * Not looked up: bind casts the root to RelativeLayout and stores it here, so it equals
     * rootView.
     */
    @NonNull
    public final RelativeLayout securityMainContainer;

    @NonNull
    public final TextView txtArmInfo;

    @NonNull
    public final TextView txtArmTitle;

    @NonNull
    public final TextView txtDisarmInfo;

    @NonNull
    public final TextView txtDisarmTitle;

    @NonNull
    public final TextView txtDissuasionInfo;

    @NonNull
    public final TextView txtDissuasionTitle;

    @NonNull
    public final TextView txtEngineInfo;

    @NonNull
    public final TextView txtEngineTitle;

    /**
     * Takes the views in the order bind passes them; many parameters share the TextView or View
     * type, so swapping two arguments still compiles but wires the wrong views.
     */
    private FragmentSecurityBinding(@NonNull RelativeLayout rootView, @NonNull ConstraintLayout armContainer,
            @NonNull View armDivier, @NonNull ImageView armIcon, @NonNull TextView armStatus, @NonNull VodafoneSwitch armSwitch,
            @NonNull VodafoneButton disarmButton, @NonNull ConstraintLayout disarmContainer,
            @NonNull ImageView disarmIcon, @NonNull ProgressBar disarmProgress,
            @NonNull TextView disarmRemainingTimeText, @NonNull TextView disarmStatus, @NonNull TextView disclaimerIcon,
            @NonNull TextView disclaimerText, @NonNull VodafoneButton dissuasionButton,
            @NonNull ConstraintLayout dissuasionContainer, @NonNull View dissuasionDivider,
            @NonNull ImageView dissuasionIcon, @NonNull TextView dissuasionStatus, @NonNull View divider,
            @NonNull ConstraintLayout engineContainer, @NonNull View engineDivider, @NonNull ImageView engineIcon,
            @NonNull TextView engineStatus, @NonNull VodafoneSwitch engineSwitch, @NonNull ScrollView scrollView,
            @NonNull AppToolbar securityLogintoolbar, @NonNull RelativeLayout securityMainContainer,
            @NonNull TextView txtArmInfo, @NonNull TextView txtArmTitle, @NonNull TextView txtDisarmInfo,
            @NonNull TextView txtDisarmTitle, @NonNull TextView txtDissuasionInfo,
            @NonNull TextView txtDissuasionTitle, @NonNull TextView txtEngineInfo,
            @NonNull TextView txtEngineTitle) {
        this.rootView = rootView;
        this.armContainer = armContainer;
        this.armDivier = armDivier;
        this.armIcon = armIcon;
        this.armStatus = armStatus;
        this.armSwitch = armSwitch;
        this.disarmButton = disarmButton;
        this.disarmContainer = disarmContainer;
        this.disarmIcon = disarmIcon;
        this.disarmProgress = disarmProgress;
        this.disarmRemainingTimeText = disarmRemainingTimeText;
        this.disarmStatus = disarmStatus;
        this.disclaimerIcon = disclaimerIcon;
        this.disclaimerText = disclaimerText;
        this.dissuasionButton = dissuasionButton;
        this.dissuasionContainer = dissuasionContainer;
        this.dissuasionDivider = dissuasionDivider;
        this.dissuasionIcon = dissuasionIcon;
        this.dissuasionStatus = dissuasionStatus;
        this.divider = divider;
        this.engineContainer = engineContainer;
        this.engineDivider = engineDivider;
        this.engineIcon = engineIcon;
        this.engineStatus = engineStatus;
        this.engineSwitch = engineSwitch;
        this.scrollView = scrollView;
        this.securityLogintoolbar = securityLogintoolbar;
        this.securityMainContainer = securityMainContainer;
        this.txtArmInfo = txtArmInfo;
        this.txtArmTitle = txtArmTitle;
        this.txtDisarmInfo = txtDisarmInfo;
        this.txtDisarmTitle = txtDisarmTitle;
        this.txtDissuasionInfo = txtDissuasionInfo;
        this.txtDissuasionTitle = txtDissuasionTitle;
        this.txtEngineInfo = txtEngineInfo;
        this.txtEngineTitle = txtEngineTitle;
    }

    /**
     * Narrows the ViewBinding return type to RelativeLayout so callers need no cast.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent the inflater has nothing to build LayoutParams from, so the root's layout_
     * attributes are ignored until something adds it to a parent.
     */
    @NonNull
    public static FragmentSecurityBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, so the attach branch is never taken on this
        // path.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSecurityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent with attach false lets the inflater build LayoutParams for
        // parent while still returning the layout root; attaching with true would return parent
        // instead, which bind cannot use.
        View root = inflater.inflate(R.layout.fragment_security, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind receives the layout root in both branches, since the view returned by inflate is
        // never parent here.
        return bind(root);
    }

    @NonNull
    public static FragmentSecurityBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so after a break it still names the id that failed.
        int id;
        // Every null lookup breaks out of this labeled block, skipping the constructor call and
        // falling through to the throw below; only a run with every view found returns.
        missingId: {
            // Lookups run in this order, so when several views are absent only the first in the
            // sequence is reported; for example, a layout lacking both armIcon and txtEngineTitle
            // fails naming armIcon.
            id = R.id.armContainer;
            // findChildViewById searches below rootView, not rootView itself, and its generic
            // result is cast at this assignment, so a view of the wrong class throws
            // ClassCastException rather than the missing-id error.
            ConstraintLayout armContainer = ViewBindings.findChildViewById(rootView, id);
            if (armContainer == null) {
                break missingId;
            }

            id = R.id.arm_divier;
            View armDivier = ViewBindings.findChildViewById(rootView, id);
            if (armDivier == null) {
                break missingId;
            }

            id = R.id.armIcon;
            ImageView armIcon = ViewBindings.findChildViewById(rootView, id);
            if (armIcon == null) {
                break missingId;
            }

            id = R.id.arm_status;
            TextView armStatus = ViewBindings.findChildViewById(rootView, id);
            if (armStatus == null) {
                break missingId;
            }

            id = R.id.armSwitch;
            VodafoneSwitch armSwitch = ViewBindings.findChildViewById(rootView, id);
            if (armSwitch == null) {
                break missingId;
            }

            id = R.id.disarm_button;
            VodafoneButton disarmButton = ViewBindings.findChildViewById(rootView, id);
            if (disarmButton == null) {
                break missingId;
            }

            id = R.id.disarmContainer;
            ConstraintLayout disarmContainer = ViewBindings.findChildViewById(rootView, id);
            if (disarmContainer == null) {
                break missingId;
            }

            id = R.id.disarmIcon;
            ImageView disarmIcon = ViewBindings.findChildViewById(rootView, id);
            if (disarmIcon == null) {
                break missingId;
            }

            // The progress bar, remaining-time text and disarm status are all required, so a
            // layout variant omitting any of them cannot be bound.
            id = R.id.disarm_progress;
            ProgressBar disarmProgress = ViewBindings.findChildViewById(rootView, id);
            if (disarmProgress == null) {
                break missingId;
            }

            id = R.id.disarm_remaining_time_text;
            TextView disarmRemainingTimeText = ViewBindings.findChildViewById(rootView, id);
            if (disarmRemainingTimeText == null) {
                break missingId;
            }

            id = R.id.disarm_status;
            TextView disarmStatus = ViewBindings.findChildViewById(rootView, id);
            if (disarmStatus == null) {
                break missingId;
            }

            id = R.id.disclaimerIcon;
            TextView disclaimerIcon = ViewBindings.findChildViewById(rootView, id);
            if (disclaimerIcon == null) {
                break missingId;
            }

            id = R.id.disclaimer_text;
            TextView disclaimerText = ViewBindings.findChildViewById(rootView, id);
            if (disclaimerText == null) {
                break missingId;
            }

            id = R.id.dissuasion_button;
            VodafoneButton dissuasionButton = ViewBindings.findChildViewById(rootView, id);
            if (dissuasionButton == null) {
                break missingId;
            }

            id = R.id.dissuasionContainer;
            ConstraintLayout dissuasionContainer = ViewBindings.findChildViewById(rootView, id);
            if (dissuasionContainer == null) {
                break missingId;
            }

            id = R.id.dissuasion_divider;
            View dissuasionDivider = ViewBindings.findChildViewById(rootView, id);
            if (dissuasionDivider == null) {
                break missingId;
            }

            id = R.id.dissuasionIcon;
            ImageView dissuasionIcon = ViewBindings.findChildViewById(rootView, id);
            if (dissuasionIcon == null) {
                break missingId;
            }

            id = R.id.dissuasion_status;
            TextView dissuasionStatus = ViewBindings.findChildViewById(rootView, id);
            if (dissuasionStatus == null) {
                break missingId;
            }

            // divider is the one separator not named after a section; it is required like the
            // others.
            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.engineContainer;
            ConstraintLayout engineContainer = ViewBindings.findChildViewById(rootView, id);
            if (engineContainer == null) {
                break missingId;
            }

            id = R.id.engine_divider;
            View engineDivider = ViewBindings.findChildViewById(rootView, id);
            if (engineDivider == null) {
                break missingId;
            }

            id = R.id.engineIcon;
            ImageView engineIcon = ViewBindings.findChildViewById(rootView, id);
            if (engineIcon == null) {
                break missingId;
            }

            id = R.id.engine_status;
            TextView engineStatus = ViewBindings.findChildViewById(rootView, id);
            if (engineStatus == null) {
                break missingId;
            }

            id = R.id.engineSwitch;
            VodafoneSwitch engineSwitch = ViewBindings.findChildViewById(rootView, id);
            if (engineSwitch == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            // The toolbar is typed as the app framework's toolbar class, so a plain Toolbar at
            // this id would fail the cast.
            id = R.id.security_logintoolbar;
            AppToolbar securityLogintoolbar = ViewBindings.findChildViewById(rootView, id);
            if (securityLogintoolbar == null) {
                break missingId;
            }

            // The root is cast rather than searched, since findChildViewById never returns the
            // view it starts from; a root that is not a RelativeLayout throws ClassCastException
            // here, not the missing-id error.
            RelativeLayout securityMainContainer = (RelativeLayout) rootView;

            id = R.id.txtArmInfo;
            TextView txtArmInfo = ViewBindings.findChildViewById(rootView, id);
            if (txtArmInfo == null) {
                break missingId;
            }

            id = R.id.txtArmTitle;
            TextView txtArmTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtArmTitle == null) {
                break missingId;
            }

            id = R.id.txtDisarmInfo;
            TextView txtDisarmInfo = ViewBindings.findChildViewById(rootView, id);
            if (txtDisarmInfo == null) {
                break missingId;
            }

            id = R.id.txtDisarmTitle;
            TextView txtDisarmTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtDisarmTitle == null) {
                break missingId;
            }

            id = R.id.txtDissuasionInfo;
            TextView txtDissuasionInfo = ViewBindings.findChildViewById(rootView, id);
            if (txtDissuasionInfo == null) {
                break missingId;
            }

            id = R.id.txtDissuasionTitle;
            TextView txtDissuasionTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtDissuasionTitle == null) {
                break missingId;
            }

            id = R.id.txtEngineInfo;
            TextView txtEngineInfo = ViewBindings.findChildViewById(rootView, id);
            if (txtEngineInfo == null) {
                break missingId;
            }

            id = R.id.txtEngineTitle;
            TextView txtEngineTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtEngineTitle == null) {
                break missingId;
            }

            // Argument order must line up with the constructor's parameters; rootView and
            // securityMainContainer are passed as the same RelativeLayout.
            return new FragmentSecurityBinding((RelativeLayout) rootView, armContainer, armDivier, armIcon, armStatus,
                    armSwitch, disarmButton, disarmContainer, disarmIcon, disarmProgress, disarmRemainingTimeText,
                    disarmStatus, disclaimerIcon, disclaimerText, dissuasionButton, dissuasionContainer, dissuasionDivider,
                    dissuasionIcon, dissuasionStatus, divider, engineContainer, engineDivider, engineIcon, engineStatus,
                    engineSwitch, scrollView, securityLogintoolbar, securityMainContainer, txtArmInfo, txtArmTitle,
                    txtDisarmInfo, txtDisarmTitle, txtDissuasionInfo, txtDissuasionTitle, txtEngineInfo, txtEngineTitle);
        }
        // Reached only by a break; getResourceName turns the failed id into its full resource
        // name, so a missing armIcon gives a message ending in id/armIcon.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is signalled with NullPointerException, so callers that guard bind must
        // catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
