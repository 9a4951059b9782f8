/*
 * An immutable snapshot of the contract selection screen that the ViewModel emits and the fragment
 * reads. It bundles the contract list, the selected contract and analytic indices, and two flags.
 * contractSelected marks a choice that was stored, and contractActive is false when the chosen
 * contract has no activation date. The list reference is kept as given, not copied.
 */
package com.tordefen.mobile.navigationmodule.select_contract;

import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import java.util.ArrayList;

public class ContractListState {
    private final ArrayList<Contract> contracts;
    private final int contractIndex;
    private final int analyticContractIndex;
    private final boolean contractSelected;
    private final boolean contractActive;

    public ContractListState(
            ArrayList<Contract> contracts,
            int contractIndex,
            int analyticContractIndex,
            boolean contractSelected,
            boolean contractActive
    ){
        this.contracts = contracts;
        this.contractIndex = contractIndex;
        this.analyticContractIndex = analyticContractIndex;
        this.contractSelected =  contractSelected;
        this.contractActive = contractActive;
    }
    public int getAnalyticContractIndex() {
        return analyticContractIndex;
    }
    public int getContractIndex() {
        return contractIndex;
    }
    public ArrayList<Contract> getContracts() {
        return contracts;
    }
    public boolean isContractActive() {
        return contractActive;
    }
    public boolean isContractSelected() {
        return contractSelected;
    }
}
