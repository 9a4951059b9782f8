/*
 * Feeds a RecyclerView with notification rows, each built from one NotificationListItem in the
 * message_list_item layout. The constructor sorts the caller's list newest-first in place and
 * keeps that same list, so removeItem and getDataList work on the caller's object.
 * onBindViewHolder fills in the icon glyph, title, date, a detail line and an optional static map
 * image. The map starts hidden on every bind and a tap on the row toggles it, while a tap on the
 * map passes the item to the click listener.
 */
package com.tordefen.mobile.messagesmodule.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.R;
import com.tordefen.mobile.messagesmodule.utils.OnNotificationClickListener;

import java.util.ArrayList;
import java.util.Comparator;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder>{

    private final ArrayList<NotificationListItem> dataList;
    private final OnNotificationClickListener onNotificationClickListener;


    /**
     * Removes from the backing list before notifying, so getItemCount already reports the new size
     * when the RecyclerView reacts; a position outside 0..size-1 throws IndexOutOfBoundsException
     * from ArrayList.
     */
    public void removeItem(int position) {
        dataList.remove(position);
        notifyItemRemoved(position);
    }

    public NotificationsAdapter(ArrayList<NotificationListItem> dataList, final OnNotificationClickListener onNotificationClickListener){
        this.onNotificationClickListener = onNotificationClickListener;

        // Sorting happens only here, and the adapter has no add method that would re-sort; every
        // item needs a non-null eventDateTime or the comparator throws.
        dataList.sort(new NotificationSorter());
        this.dataList = dataList;
    }

    @NonNull
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.message_list_item, parent, false);

        return new ViewHolder(view);
    }

    public void onBindViewHolder(final NotificationsAdapter.ViewHolder holder, int position) {
        final NotificationListItem item = dataList.get(position);

        Context context = holder.itemView.getContext();
        Resources resources = context.getResources();

        // Applied on every bind because holders are reused across items.
        CobraAppLib.getInstance(context).applyAppFontToViewGroup(holder.mainContainer);

        TextDrawable drawable = new TextDrawable(context);
        Typeface tf = CobraAppLib.getInstance(null).getAppIconsFont();
        if (tf != null)
            drawable.setTypeface(tf);

        // getIdentifier returns 0 when no string resource is named "icon_" plus the reason, and
        // then the glyph is chosen from eventType instead.
        int res = resources.getIdentifier("icon_" + item.reason, "string", context.getPackageName());
        if (res == 0)
            if (item.eventType == 1)
                drawable.setText("i");
            else
                drawable.setText("p");
        else
            drawable.setText(context.getString(res));
        holder.iconIV.setImageDrawable(drawable);

        holder.titleTV.setText(item.msg);
        holder.dateTV.setText(Utils.formatDateTime(item.eventDateTime, false));
        StringBuilder message = new StringBuilder();

        // A theft reason takes precedence and suppresses the speed text; with neither, the detail
        // line is empty.
        if (item.theftReason != null && item.theftReason.length() > 0) {
            message.append(context.getString(R.string.alert_theft_reason)).append(":").append(Utils.getString(context, item.theftReason));
        } else if (item.eventType == 1) {
            if (item.speedAlert >= 0) {
                String units = "Km/h";
                // Converts speedAlert for display: with "Km" units, 100 becomes Math.round(100 ×
                // 1.61) = 161 Km/h, and any other units setting shows 100 mph; a negative
                // speedAlert adds no text.
                double multiplier = 1.61;
                if (!Prefs.getAppPrefs().getDistanceUnits().equals("Km")) {
                    units = "mph";
                    multiplier = 1;
                }
                message.append(context.getString(R.string.speed_msg_incipit)).append(" ").append((int) Math.round(item.speedAlert * multiplier)).append(" ").append(units);
            }
        }

        holder.messageTV.setText(message.toString());
        if (item.showMap) {

            // Hidden at bind time even when a map exists, so a recycled holder never shows the
            // expanded map of its previous item; the row click below reveals it.
            holder.mapIV.setVisibility(View.GONE);

            // the static maps service's host: the STATICMAP setting of env_prefs, else the public one
            String mapsHost = context.getSharedPreferences("env_prefs", Context.MODE_PRIVATE).getString("STATICMAP", "https://maps.googleapis.com");
            // The center and a red marker both use the item's position, so item.position must be
            // non-null whenever showMap is true; the request asks for a 640x320 image with the key
            // read by Utils.getMetaData.
            String url = mapsHost + "/maps/api/staticmap?center=" + item.position.latitude + "," + item.position.longitude + "&markers=color:red|" + item.position.latitude + "," + item.position.longitude + "&size=640x320&key=" + Utils.getMetaData(context, "com.google.android.geo.API_KEY");
            // Glide center-crops the image to the view, then rounds its corners with radius 32.
            Glide.with(context)
                    .load(url)
                    .transform(new CenterCrop(), new RoundedCorners(32))
                    .into(holder.mapIV);

        } else
            holder.mapIV.setVisibility(View.GONE);

        // Listeners are set again on each bind so the lambdas capture the current item and not one
        // from an earlier bind of this holder.
        holder.mapIV.setOnClickListener(view -> onNotificationClickListener.onItemClick(item));
        // Switches the map between shown and hidden; rows without a map ignore the tap.
        holder.itemView.setOnClickListener(view -> {
            if (item.showMap) {
                if (holder.mapIV.getVisibility() == View.GONE)
                    holder.mapIV.setVisibility(View.VISIBLE);
                else
                    holder.mapIV.setVisibility(View.GONE);
            }
        });
    }


    public int getItemCount() {
        return dataList.size();
    }

    public ArrayList<NotificationListItem> getDataList(){
        return dataList;
    }

    /**
     * Looks up the six row views once per inflated layout so that each bind reuses them; an id
     * absent from the layout leaves its field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView mainContainer;
        private final ImageView iconIV;
        private final TextView titleTV;
        private final TextView messageTV;
        private final TextView dateTV;
        private final ImageView mapIV;

        public ViewHolder(View view) {
            super(view);
            mainContainer = view.findViewById(R.id.main_container);
            iconIV = view.findViewById(R.id.type);
            titleTV = view.findViewById(R.id.title);
            messageTV = view.findViewById(R.id.message);
            dateTV = view.findViewById(R.id.date);
            mapIV = view.findViewById(R.id.map);
        }
    }

    private static class NotificationSorter implements Comparator<NotificationListItem> {

        /**
         * Negates the date comparison so that a later eventDateTime sorts earlier, putting the
         * newest notification first.
         */
        public int compare(final NotificationListItem n1, final NotificationListItem n2) {
            final int c = n1.eventDateTime.compareTo(n2.eventDateTime);
            return -c;
        }

    }

}
