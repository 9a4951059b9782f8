/*
 * Receives taps on a contract row or on an analytic sub-contract row.
 */
package com.tordefen.mobile.navigationmodule.select_contract;

public interface OnContractClickListener {
    void onItemClick(int position);
    void onSubItemClick(int contractIndex, int analyticIndex);
}
