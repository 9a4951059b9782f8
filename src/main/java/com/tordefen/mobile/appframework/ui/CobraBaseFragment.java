/*
 * Base fragment that mirrors CobraBaseActivity: it reaches the shared app library, resolves the
 * current contract, builds alert, confirm and progress dialogs through CobraDialogFragment, and
 * reports theft through the event bus. Showing and dismissing dialogs is posted to the main
 * looper, and the dismiss paths act only while the fragment is resumed. The tag progress_dialog
 * ties showProgressDialog to dismissDefaultProgressDialog.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

public abstract class CobraBaseFragment extends Fragment  {
    public CobraAppLib appLib;
    public CobraBaseFragment(){
        super();
        appLib=CobraAppLib.getInstance(null);
    }
    public AppConfiguration appConfig(){
        return appLib.getAppConfig();
    }

    /**
     * Same index rule as the activity version: an index past the last contract is reset to 0 and
     * saved. Any exception while reading is logged and turned into null.
     */
    public Contract getCurrentContract(){

        User user=appLib.getServerLib().getUser();
        if(user==null){
            return null;
        }
        try {
            int currentContractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
            if (currentContractIndex >= user.getNumOfContracts()) {
                Logger.debug("Resetting contract index to 0");
                Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
                currentContractIndex = 0;
            }
            Contract contract = user.getContract(currentContractIndex);
            return contract;
        }catch (Exception e){
            Logger.error("CobraBaseFragment", e, e.toString());
            return null;
        }
    }

    /**
     * The alert and confirm builders differ only in the cancel text and title. The progress
     * builder sets the flag after cancelable to true and passes indeterminate and max where the
     * others pass false and 0.
     */
    public DialogFragment buildAlertDialog(int iconTheme,String headerText,String bodyText,String okText,boolean cancelable){
        DialogFragment dialog= CobraDialogFragment.build(CobraBaseFragment.this,iconTheme,headerText,bodyText,cancelable,false,false,0,okText,null,null);
        return dialog;
    }

    public DialogFragment buildConfirmDialog(int iconTheme,String headerText,String bodyText,String okText,String cancelText,String title,boolean cancelable){
        DialogFragment dialog= CobraDialogFragment.build(CobraBaseFragment.this,iconTheme,headerText,bodyText,cancelable,false,false,0,okText,cancelText,title);
        return dialog;
    }
    public DialogFragment buildProgressDialog(int iconTheme,String headerText,String bodyText,String cancelText,int max, boolean indeterminate,boolean cancelable){
        DialogFragment dialog=CobraDialogFragment.build(CobraBaseFragment.this,iconTheme,headerText,bodyText,cancelable,true,indeterminate,max,null,cancelText,null);
        return dialog;
    }
    /**
     * Posted to the main looper so it can be called from any thread. Any existing progress_dialog
     * fragment is removed with commitAllowingStateLoss before the new one is shown, which avoids
     * an exception if state was already saved. A null message falls back to the please_wait
     * string.
     */
    public void showProgressDialog(int progressImage,String message){
        Handler h = new Handler(Looper.getMainLooper());
        h.post(()->{
            dismissDefaultProgressDialog();
            if(getFragmentManager()!=null) {
                DialogFragment dialog= (DialogFragment) getFragmentManager().findFragmentByTag("progress_dialog");
                if (dialog != null && !dialog.isRemoving() && !dialog.isDetached()) {
                    getFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();

                }
            }

            try {
                Logger.debug("shown default progress dialog");
                DialogFragment dialogFragment=buildProgressDialog(progressImage,null,message!=null?message:getString(R.string.please_wait),null,0,false,false);
                dialogFragment.show(getFragmentManager(),"progress_dialog");

            }catch(Exception e){
                Logger.error("Error showing progress dialog",e);
            }
        });
    }
    /**
     * Deferring to the main looper keeps the lookup by tag on the UI thread, whatever thread calls
     * this.
     */
    public void dismissDefaultProgressDialog(){
        Handler h = new Handler(Looper.getMainLooper());
        h.post(()->{
            dismissDialog("progress_dialog");
        });

    }

    /**
     * Runs later on the main looper and does nothing if the fragment is not resumed at that time.
     * Besides dismissing, it also removes the fragment in a transaction that tolerates state loss.
     */
    public void dismissDialog(DialogFragment dialogFragment,String fragmentTag){
        Handler h = new Handler(Looper.getMainLooper());
        h.post(()-> {
            if (!isResumed()) {
                return;
            }
            if (dialogFragment != null) {
                dialogFragment.dismiss();
                getFragmentManager().beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            } else {
                Fragment pdf = getFragmentManager().findFragmentByTag(fragmentTag);
                if (pdf != null && pdf instanceof DialogFragment) {
                    ((DialogFragment) pdf).dismiss();
                    getFragmentManager().beginTransaction().remove(pdf).commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Synchronous variant for callers already on the main thread; dismissDefaultProgressDialog
     * calls it from a posted runnable.
     */
    public void dismissDialog(String tag) {
        if (!isResumed()) {
            return;
        }
        Fragment pdf = getFragmentManager().findFragmentByTag(tag);
        if (pdf != null && pdf instanceof DialogFragment) {
            ((DialogFragment) pdf).dismiss();
            getFragmentManager().beginTransaction().remove(pdf).commitAllowingStateLoss();
            Logger.debug("removed default progress dialog");
        }
    }


    public void applyAppFontToTextView(TextView textView){
        CobraAppLib.getInstance(getContext()).applyAppFontToTextView(textView);
    }
    public void applyAppFontToTextView(TextView textView,int fontFace){
        CobraAppLib.getInstance(getContext()).applyAppFontToTextView(textView,fontFace);
    }
    public void applyAppFontToViewGroup(ViewGroup view)
    {
        CobraAppLib.getInstance(getContext()).applyAppFontToViewGroup(view);
    }
    public void applyAppFontToViewGroup(ViewGroup view,int fontFace)
    {
        CobraAppLib.getInstance(getContext()).applyAppFontToViewGroup(view,fontFace);
    }
    public void applyAppIconFontToTextView(TextView textView){
        CobraAppLib.getInstance(getContext()).applyAppIconFontToTextView(textView);
    }

    /**
     * Same as the activity version: posts an empty TheftEvent and finishes the hosting activity,
     * so the fragment must be attached.
     */
    public void restartApp(String fromInstance,String cause){
        Logger.debug("App restarted from fragment due to data inconsistence");
        EventBus.getDefault().post(new TheftEvent());
        getActivity().finish();
    }
    /**
     * Returns true when the current contract is under theft and, if asked, restarts through
     * restartApp. Returns false with no user, no contract or a read error.
     */
    public boolean isUnderTheft(boolean restartAppIfUnderTheft){
        Contract contract=getCurrentContract();
        if(contract!=null && contract.isUnderTheft){
            if(restartAppIfUnderTheft){
                restartApp(""+CobraBaseFragment.this,"is under theft");
            }
            return true;
        }
        return false;

    }
}
