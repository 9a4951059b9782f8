/*
 * Shows a list of AnalyticContract rows in a RecyclerView, each with a glyph from the app icon
 * font and the row's description in the app font. The constructor fixes the list, the highlight
 * settings and the click target for the adapter's whole life. When selected is true, the row at
 * analyticContractIndex gets an outlined white background. A tap on any row reports contractIndex
 * and the tapped row's current position to OnContractClickListener.onSubItemClick.
 */
package com.tordefen.mobile.navigationmodule.select_contract.analytic_contract;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.AnalyticContract;
import com.tordefen.mobile.navigationmodule.R;
import com.tordefen.mobile.navigationmodule.select_contract.OnContractClickListener;

import java.util.ArrayList;

public class AnalyticContractsAdapter extends RecyclerView.Adapter<AnalyticContractsAdapter.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy. Later changes to it show up in getItemCount,
     * but the adapter is not notified of them.
     */
    private final ArrayList<AnalyticContract> dataList;
    private final OnContractClickListener onContractClickListener;
    /**
     * Passed unchanged as the first argument of every click callback; no row's position changes
     * it.
     */
    private final int contractIndex;
    /**
     * Both this flag and analyticContractIndex must match for a row to be outlined. For example,
     * with selected=true and index 2, only position 2 is outlined; with selected=false, no row is.
     */
    private final boolean selected;
    private final int analyticContractIndex;

    public AnalyticContractsAdapter(final ArrayList<AnalyticContract> dataList,
                                    final int contractIndex, final int analyticContractIndex, final boolean selected,
                                    final OnContractClickListener onContractClickListener) {
        this.onContractClickListener = onContractClickListener;
        this.contractIndex = contractIndex;
        this.selected = selected;
        this.analyticContractIndex = analyticContractIndex;
        this.dataList = dataList;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_analytic_contract, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final AnalyticContract data = dataList.get(position);
        final CobraAppLib appLib = CobraAppLib.getInstance(null);
        final AppConfiguration appConfig = appLib.getAppConfig();
        final Context context = holder.itemView.getContext();
        // Both branches set the background because holders are reused; without the else, a
        // recycled row would keep the outline of the row it showed before.
        if (selected && position == analyticContractIndex) {
            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.WHITE);
            // Utils.dpToPx converts the 1dp stroke and the 8dp corner radius to pixels for the
            // current screen.
            gradientDrawable
                    .setStroke(Utils.dpToPx(1, context.getResources()), appConfig.getPrimaryColor());
            gradientDrawable.setCornerRadius(Utils.dpToPx(8, context.getResources()));

            holder.container.setBackground(gradientDrawable);
        } else {
            holder.container.setBackground(null);
        }
        final TextDrawable textDrawable = new TextDrawable(context);
        textDrawable.setText("d");
        textDrawable.setTypeface(appLib.getAppIconsFont());
        holder.iconIV.setImageDrawable(textDrawable);

        holder.titleTV.setText(data.description);
        holder.titleTV.setTypeface(appLib.getAppFont());
        // The position is read when the tap happens, not when the row is bound, so the reported
        // index follows later moves. It can be RecyclerView.NO_POSITION (-1) if the item is
        // removed before layout.
        holder.container.setOnClickListener(view ->
                onContractClickListener.onSubItemClick(contractIndex, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the row's three views once per inflated view. The layout must provide these ids
     * with these view types, or the casts throw.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconIV;
        private final TextView titleTV;
        private final ConstraintLayout container;

        public ViewHolder(@NonNull final View itemView) {
            super(itemView);
            container = (ConstraintLayout) itemView.findViewById(R.id.container);
            iconIV = (ImageView) itemView.findViewById(R.id.icon);
            titleTV = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
