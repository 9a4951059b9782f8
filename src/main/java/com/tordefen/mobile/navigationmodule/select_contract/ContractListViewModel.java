/*
 * Loads the signed-in user's contracts and the stored selection from preferences, publishes them
 * as a ContractListState, and handles the choice of a contract or of an analytic sub-contract.
 * Each setter returns early when there is no state yet or when the choice equals the stored one;
 * otherwise it checks the tapped contract's activation date. A contract without one yields a state
 * with contractActive false, and nothing is saved. An activated contract is written to preferences
 * and to the server library, then published with contractSelected true.
 */
package com.tordefen.mobile.navigationmodule.select_contract;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.ArrayList;

public class ContractListViewModel extends ViewModel {

    private final MutableLiveData<ContractListState> uiState;

    public ContractListViewModel(){
        uiState = new MutableLiveData<>();
        // Loading runs once, in the constructor, so the state reflects the preferences as they
        // were when the ViewModel was created.
        loadContracts();
    }

    private void loadContracts(){
        CobraAppLib lib = CobraAppLib.getInstance(null);
        User user = lib.getServerLib().getUser();
        // With no user, uiState stays empty: the fragment draws nothing, and both setters return
        // at their null check.
        if(user != null){
            ArrayList<Contract> contracts = user.getContracts();
            int contractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
            int analyticIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
            uiState.setValue(new ContractListState(
                    contracts,
                    contractIndex,
                    analyticIndex,
                    false,
                    true
            ));
        }
    }

    public void setCurrentContractIndex(int index){
        // Example: with stored contract index 1, a tap on row 1 does nothing, while a tap on row 2
        // proceeds.
        if(
                uiState.getValue() != null &&
                Prefs.getAppPrefs().getCurrentContractIndex() != index
        ){
            ArrayList<Contract> contracts = uiState.getValue().getContracts();
            Contract c = contracts.get(index);
            if(c.activationDate == null){
                ContractListState state = new ContractListState(
                        contracts,
                        index,
                        0,
                        false,
                        false

                );
                uiState.setValue(state);
            } else {
                CobraAppLib lib = CobraAppLib.getInstance(null);
                Prefs.getAppPrefs().setCurrrentContractIndex(index).save();
                // Choosing a whole contract resets the analytic index to 0, both in preferences
                // and on the server library, so the first sub-contract becomes current.
                int analyticIndex = 0;
                Prefs.getAppPrefs().setCurrrentAnalyticContractIndex(analyticIndex).save();
                lib.getServerLib().currentAnalyticContractIndex  = analyticIndex ;

                ContractListState state = new ContractListState(
                        contracts,
                        index,
                        analyticIndex,
                        true,
                        true
                );
                uiState.setValue(state);
            }
        }
    }

    public void setCurrentAnalyticContractIndex(
            int index,
            int analyticIndex
    ){
        // The call proceeds if either index differs from the stored pair. With a stored pair of
        // (1, 0), a tap on (1, 2) proceeds and a tap on (1, 0) does nothing.
        if(uiState.getValue() != null &&
                (Prefs.getAppPrefs().getCurrentContractIndex() != index ||
                        Prefs.getAppPrefs().getCurrentAnalyticContractIndex() != analyticIndex)
        ){
            ArrayList<Contract> contracts = uiState.getValue().getContracts();
            Contract c = contracts.get(index);
            // The inactive state keeps the tapped indices, but preferences are left unchanged.
            if(c.activationDate == null){
                ContractListState state = new ContractListState(
                        contracts,
                        index,
                        analyticIndex,
                        false,
                        false
                );
                uiState.setValue(state);
            } else {
                CobraAppLib lib = CobraAppLib.getInstance(null);
                Prefs.getAppPrefs().setCurrrentContractIndex(index).save();
                Prefs.getAppPrefs().setCurrrentAnalyticContractIndex(analyticIndex).save();
                lib.getServerLib().currentAnalyticContractIndex  = analyticIndex;

                ContractListState state = new ContractListState(
                        contracts,
                        index,
                        analyticIndex,
                        true,
                        true
                );
                uiState.setValue(state);
            }
        }
    }

    public LiveData<ContractListState> getUiState() {
        return uiState;
    }
}
