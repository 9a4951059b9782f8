/*
 * Binds each help entry to a card showing its icon and title in the app font, and reports card
 * taps to an OnHelpClickListener as the card's current adapter position. The list and the listener
 * are supplied by the caller, and the list is read directly on every bind.
 */
package com.tordefen.mobile.dashboardmodule.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.dashboardmodule.R;

import java.util.ArrayList;

public class HelpGridAdapter extends RecyclerView.Adapter<HelpGridAdapter.ViewHolder> {

    private final ArrayList<HelpBottomSheetState.HelpItem> dataList;
    private final OnHelpClickListener onHelpClickListener;

    public HelpGridAdapter(ArrayList<HelpBottomSheetState.HelpItem> list, OnHelpClickListener helpClickListener) {
        this.onHelpClickListener = helpClickListener;
        dataList = list;
    }

    @NonNull
    @Override
    public HelpGridAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View cardView = li.inflate(R.layout.item_help, parent, false);
        return new HelpGridAdapter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull HelpGridAdapter.ViewHolder holder, int position) {
        // The position indexes the same list the fragment received from the view model, so the
        // reported index maps back to that entry.
        HelpBottomSheetState.HelpItem item = dataList.get(position);
        holder.iconIV.setImageResource(item.getIconResource());
        holder.titleTV.setText(item.getTitleResource());
        CobraAppLib.getInstance(holder.titleTV.getContext()).applyAppFontToTextView(holder.titleTV);

        // The position is read when the click happens rather than captured at bind time, so it
        // matches the holder's current place in the list.
        holder.card.setOnClickListener(v -> onHelpClickListener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the card, icon and title views once per inflated item, so binding only sets their
     * contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final ImageView iconIV;
        private final TextView titleTV;

        public ViewHolder(View cardView) {
            super(cardView);
            // The view ids are taken from the navigation module's R class, while the item_help
            // layout comes from this module.
            card = cardView.findViewById(com.tordefen.mobile.navigationmodule.R.id.card);
            iconIV = cardView.findViewById(com.tordefen.mobile.navigationmodule.R.id.icon);
            titleTV = cardView.findViewById(com.tordefen.mobile.navigationmodule.R.id.title);
        }
    }
}
