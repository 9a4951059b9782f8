/*
 * Fills each contract row of the selection list: it highlights the current contract, sets the
 * title, plate and icon, and, for contracts with analytic sub-contracts, nests an
 * AnalyticContractsAdapter behind a toggle button. A row tap passes the row position to
 * OnContractClickListener.onItemClick, and the nested adapter receives the same listener for
 * sub-item taps. The current contract and analytic indices are fixed for each adapter instance, so
 * showing a new selection needs a new adapter.
 */
package com.tordefen.mobile.navigationmodule.select_contract;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.navigationmodule.R;
import com.tordefen.mobile.navigationmodule.select_contract.analytic_contract.AnalyticContractsAdapter;

import java.util.ArrayList;

public class ContractsAdapter extends RecyclerView.Adapter<ContractsAdapter.ViewHolder> {
    private final ArrayList<Contract> dataList;
    /**
     * Index of the contract to highlight. It is compared with the bind position, so it must follow
     * the same order as dataList.
     */
    private final int contractIndex;
    /**
     * Index of the current analytic sub-contract. It is passed unchanged to every nested adapter,
     * which is also told whether its row is the current contract.
     */
    private final int analyticContractIndex;
    private final OnContractClickListener onContractClickListener;

    public ContractsAdapter(
            ArrayList<Contract> dataList,
            int contractIndex,
            int analyticContractIndex,
            OnContractClickListener onContractClickListener
    ) {
        this.onContractClickListener = onContractClickListener;
        this.contractIndex = contractIndex;
        this.analyticContractIndex = analyticContractIndex;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for each item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contract, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ContractsAdapter.ViewHolder holder, int position) {
        // Bind data to views
        Contract contract = dataList.get(position);

        CobraAppLib appLib = CobraAppLib.getInstance(null);
        AppConfiguration appConfig = appLib.getAppConfig();
        Context context = holder.itemView.getContext();

        // The current row gets a 1 dp border in the configured primary colour with 8 dp corners,
        // and its sub-list opens if it has analytic contracts. Other rows clear the background, so
        // a recycled view does not keep an old highlight.
        if(position == contractIndex){
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(Utils.dpToPx(1.0F, context.getResources()),
                    appConfig.getPrimaryColor());
            drawable.setCornerRadius(Utils.dpToPx(8.0F, context.getResources()));
            holder.container.setBackground(drawable);
            if(contract.analyticContracts != null && !contract.analyticContracts.isEmpty()) {
                holder.sublist.setVisibility(View.VISIBLE);
                holder.dropdownButton.setText("*");
            } else {
                holder.sublist.setVisibility(View.GONE);
            }
        } else {
            holder.container.setBackground(null);
            holder.sublist.setVisibility(View.GONE);
            holder.dropdownButton.setText("z");
        }

        // A null plate number becomes an empty string before it reaches setText.
        String plate = contract.asset.plateNumber == null ? "" : contract.asset.plateNumber;
        String title;
        // When appType is 2 and appName contains the given text, every row shows the same fixed
        // title instead of maker and model.
        if(appConfig.appType == 2 &&
                appConfig.appName.contains("TMAX")){
            title = "My TMAX";
        } else {
            title = contract.asset.maker + " " +
                    contract.asset.model;
        }


        if(contract.analyticContracts != null &&
                contract.analyticContracts.size() > 0){
            Typeface font = appLib.getAppIconsFont();
            holder.dropdownButton.setTypeface(font);
            holder.dropdownButton.setVisibility(View.VISIBLE);
            // The toggle only flips the sub-list and the button glyph on this view and does not
            // notify the ViewModel. The next bind resets them from contractIndex.
            holder.dropdownButton.setOnClickListener(v -> {
                if(holder.sublist.getVisibility() == View.VISIBLE){
                    holder.sublist.setVisibility(View.GONE);
                    holder.dropdownButton.setText("z");
                } else {
                    holder.sublist.setVisibility(View.VISIBLE);
                    holder.dropdownButton.setText("*");
                }
            });
            // holder.getAdapterPosition gives the nested adapter the parent row index that it
            // reports in onSubItemClick. position == contractIndex tells it whether this row holds
            // the current analytic contract.
            AnalyticContractsAdapter analyticContractsAdapter = new AnalyticContractsAdapter(
                    contract.analyticContracts,
                    holder.getAdapterPosition(),
                    analyticContractIndex,
                    position == contractIndex,
                    onContractClickListener
            );
            holder.sublist.setLayoutManager(
                    new LinearLayoutManager(context)
            );
            holder.sublist.setAdapter(
                    analyticContractsAdapter
            );
            TextDrawable drawable = new TextDrawable(
                context
            );
            drawable.setTypeface(
                    appLib.getAppIconsFont()
            );
            drawable.setText("è");
            holder.iconIV.setImageDrawable(drawable);
        } else {
            if(appLib.getAppConfig().useCustomCarIcons){
                String drawableName = Utils.getCarFileName(contract.asset.model);
                // The drawable is looked up by the name that Utils.getCarFileName builds from the
                // model. getIdentifier returns 0 when no such drawable exists, and the icon is
                // then cleared with null.
                int drawableResId = context.getResources().getIdentifier(drawableName,
                        "drawable",
                        context.getPackageName());
                Drawable drawable = drawableResId != 0
                        ? context.getResources().getDrawable(drawableResId) : null;
                holder.iconIV.setImageDrawable(drawable);
            } else {
                TextDrawable drawable = new TextDrawable(
                        context
                );
                drawable.setTypeface(
                        appLib.getAppIconsFont()
                );
                drawable.setText("d");
                holder.iconIV.setImageDrawable(drawable);
            }
            holder.dropdownButton.setVisibility(View.GONE);
        }
        holder.titleTV.setText(title);
        holder.titleTV.setTypeface(appLib.getAppFont());

        holder.plateTV.setText(plate);
        holder.plateTV.setTypeface(appLib.getAppFont());


        holder.card.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, so it reflects
            // any moves made since the row was bound.
            onContractClickListener.onItemClick(holder.getAdapterPosition());
        });

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Caches the item_contract child views once for each created view. It uses the same ids as
     * ItemContractBinding but plain findViewById, so a missing view gives null here instead of an
     * exception.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;

        private final ConstraintLayout container;
        private final ImageView iconIV;
        private final TextView titleTV;
        private final TextView plateTV;
        private final Button dropdownButton;
        private final RecyclerView sublist;

        public ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            container = itemView.findViewById(R.id.container);
            iconIV = itemView.findViewById(R.id.icon);
            titleTV = itemView.findViewById(R.id.title);
            plateTV = itemView.findViewById(R.id.plate);
            dropdownButton = itemView.findViewById(R.id.dropdown);
            sublist = itemView.findViewById(R.id.sublist);
        }
    }
}
