/*
 * Builds the help entries once, in its constructor, from the logged-in user's current contract,
 * and keeps the index of the entry the user last tapped. Each entry needs a non-empty phone
 * number, and each except customer service also needs a matching contract privilege. When there is
 * no user or no contract, uiState never receives a value, so observers never fire. The fragment
 * sets the selection on a tap, reads it back through getSelectedItem when it is ready to call, and
 * clears it with onPhoneNumberCalled.
 */
package com.tordefen.mobile.dashboardmodule.bottomsheet;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.dashboardmodule.R;

import java.util.ArrayList;

public class HelpBottomSheetViewModel extends ViewModel {

    private final MutableLiveData<HelpBottomSheetState> uiState = new MutableLiveData<>();
    /**
     * -1 means nothing is selected; any other value is a position in the current help list.
     */
    private int selectedIndex = -1;

    public HelpBottomSheetViewModel() {
        // setValue below runs during construction, so the view model must be created on the main
        // thread, as it is from the fragment's onViewCreated.
        CobraAppLib appFwk = CobraAppLib.getInstance(null);
        CobraServerLibrary serverLibrary = appFwk.getServerLib();

        User user = serverLibrary.getUser();

        if (user != null) {

            // The contract is chosen by the index stored in the app preferences.
            Contract currentContract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            if (currentContract != null) {
                // Order of insertion is the grid order: breakdown, emergency, theft, customer
                // service, skipping any that fail their checks. For example, an emergency
                // privilege with an emergency phone plus a customer service phone gives emergency
                // at index 0 and customer service at index 1.
                ArrayList<HelpBottomSheetState.HelpItem> options = new ArrayList<>();

                if (currentContract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_REPORT_BREAKDOWN)) {
                    if (currentContract.breakdownPhone != null && !currentContract.breakdownPhone.isEmpty()) {
                        HelpBottomSheetState.HelpItem item = new HelpBottomSheetState.HelpItem(currentContract.breakdownPhone,
                                R.string.sos_breakdown_call,
                                -1,
                                R.drawable.ic_breakdown);
                        options.add(item);
                    }
                }

                if (currentContract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_DECLARE_EMERGENCY)) {
                    if (currentContract.emergencyPhone != null && !currentContract.emergencyPhone.isEmpty()) {
                        HelpBottomSheetState.HelpItem item = new HelpBottomSheetState.HelpItem(currentContract.emergencyPhone,
                                R.string.sos_emergency_call,
                                R.string.confirm_declare_emergency,
                                R.drawable.ic_emergency);
                        options.add(item);
                    }

                }

                if (currentContract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_CONTACT_SOC)) {
                    if (currentContract.SOCPhone != null && !currentContract.SOCPhone.isEmpty()) {
                        HelpBottomSheetState.HelpItem item = new HelpBottomSheetState.HelpItem(currentContract.SOCPhone,
                                R.string.sos_declare_theft,
                                R.string.confirm_declare_theft,
                                R.drawable.ic_theft);
                        options.add(item);
                    }
                }

                // Customer service is offered whenever a number exists, with no privilege check.
                if (currentContract.customerServicePhone != null && !currentContract.customerServicePhone.isEmpty()) {
                    HelpBottomSheetState.HelpItem item = new HelpBottomSheetState.HelpItem(currentContract.customerServicePhone,
                            R.string.sos_call_customer_service,
                            -1,
                            R.drawable.ic_support);
                    options.add(item);
                }

                // Set even when no entry qualified; the fragment treats an empty list as nothing
                // to show.
                HelpBottomSheetState state = new HelpBottomSheetState(options);
                uiState.setValue(state);
            }
        }
    }

    /**
     * Returns null when there is no state yet or the selection is -1.
     */
    public HelpBottomSheetState.HelpItem getSelectedItem() {
        HelpBottomSheetState.HelpItem ret = null;
        if (uiState.getValue() != null && selectedIndex != -1) {
            ret = uiState.getValue().getHelpItems().get(selectedIndex);
        }
        return ret;
    }

    public LiveData<HelpBottomSheetState> getUiState() {
        return uiState;
    }

    /**
     * Resets the selection so the same item is not called again by a later permission result.
     */
    public void onPhoneNumberCalled() {
        selectedIndex = -1;
    }

    public void onPhoneNumberSelected(int index) {
        this.selectedIndex = index;
    }
}
