/*
 * Shows the user's contracts in a RecyclerView and reports the outcome of a selection to the
 * parent fragment manager. The ViewModel publishes a ContractListState for each change. The
 * observer either sends a result under the key contract_selected, when a contract was chosen or is
 * not active, or rebuilds the list adapter with the current contract and analytic indices. Taps in
 * the adapter flow back through OnContractClickListener into the ViewModel, whose next state
 * returns through the same observer. Destroying the fragment sends one more result carrying the
 * screen_closed flag.
 */
package com.tordefen.mobile.navigationmodule.select_contract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.navigationmodule.databinding.FragmentContractListBinding;

import java.util.ArrayList;

public class ContractListFragment extends Fragment {

    private FragmentContractListBinding binding;
    private ContractListViewModel mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so it survives configuration changes. The
        // observer is registered with the fragment, not the view lifecycle, as its owner.
        mViewModel = new ViewModelProvider(this).get(ContractListViewModel.class);
        mViewModel.getUiState().observe(this, contractListState -> {
            // The checks run in order: a selected state wins over an inactive one, and only a
            // state that is neither draws the list. Each result bundle carries one boolean flag
            // under the shared key, so a listener can tell the cases apart by which flag is
            // present.
            if (contractListState.isContractSelected()) {
                Bundle result = new Bundle();
                result.putBoolean("contract_changed", true);
                getParentFragmentManager().setFragmentResult("contract_selected", result);
            } else if (!contractListState.isContractActive()) {
                Bundle result = new Bundle();
                result.putBoolean("contract_not_active", true);
                getParentFragmentManager().setFragmentResult("contract_selected", result);
            } else {
                showContracts(
                        contractListState.getContracts(),
                        contractListState.getContractIndex(),
                        contractListState.getAnalyticContractIndex()
                );
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentContractListBinding.inflate(inflater,container,false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing binding drops the view references once the views are destroyed. Code that
        // touches binding must therefore run between onCreateView and onDestroyView.
        binding = null;
    }

    @Override
    public void onDestroy() {
        // The screen_closed result goes out under the same key before super.onDestroy, so a
        // listener on that key also learns that the screen closed.
        Bundle result = new Bundle();
        result.putBoolean("screen_closed", true);
        getParentFragmentManager().setFragmentResult("contract_selected", result);
        super.onDestroy();
    }

    public void initViews(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        binding.contractList.setLayoutManager(linearLayoutManager);
    }

    private void showContracts(
            ArrayList<Contract> contracts,
            int contractIndex,
            int analyticContractIndex
    ) {
        // A new adapter is built for every state update, so the highlight of the current contract
        // and analytic row is redrawn from the latest indices.
        ContractsAdapter adapter = new ContractsAdapter(contracts, contractIndex, analyticContractIndex, new OnContractClickListener() {
            @Override
            public void onItemClick(int position) {
                mViewModel.setCurrentContractIndex(position);
            }

            @Override
            public void onSubItemClick(int contractIndex, int analyticIndex) {
                mViewModel.setCurrentAnalyticContractIndex(contractIndex, analyticIndex);
            }
        });
        binding.contractList.setAdapter(adapter);
    }
}
