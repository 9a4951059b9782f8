/*
 * Feeds the messages list with notification rows, newest first, from an array sorted once in the
 * constructor. For each row getView inflates message_list_item when no view is recycled, picks an
 * icon glyph, colours and fills the title, date and a detail line, and shows a map image when the
 * notification asks for one. Tapping the map marks that notification as read through the owning
 * fragment and opens MessageDetailActivity_ with a MessageData copy of it. The read badge is built
 * but kept hidden.
 */
package com.tordefen.mobile.messagesmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.MessageData;
import com.tordefen.mobile.messagesmodule.MessageDetailActivity_;
import com.tordefen.mobile.messagesmodule.MessagesFragment;
import com.tordefen.mobile.messagesmodule.R;
import com.tordefen.mobile.shared.logger.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ReadedListAdapter extends BaseAdapter {

    /**
     * Holds the notifications in display order; it is only assigned in the constructor, so the
     * rows shown stay fixed for this adapter's life.
     */
    private ArrayList<NotificationListItem> mList;
    /**
     * Owning fragment, used for its activity, resources and strings and to mark messages read.
     */
    private MessagesFragment fragment;


    public ReadedListAdapter(MessagesFragment messagesFragment, NotificationListItem[] list) {

        fragment = messagesFragment;
        mList = new ArrayList<>();
        // Sorts the caller's array in place before copying it, so the caller sees the new order
        // too; a null eventDateTime on the left side of a comparison throws NullPointerException.
        Arrays.sort(list, new NotificationSorter());
        mList = new ArrayList<>(Arrays.asList(list));
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so positions rather than ids identify items.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // The click listener is attached only when a row is first inflated; recycled rows keep it,
        // and it reads the current notification from the map view's tag rather than from a
        // captured position.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.message_list_item, null);
            ImageView mapImageView = (ImageView) row.findViewById(R.id.map);
            mapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageData msgData = new MessageData();
                    // The tag is the NotificationListItem stored when the map was made visible,
                    // and a hidden map cannot be tapped.
                    NotificationListItem notification = (NotificationListItem) v.getTag();
                    msgData.code = notification.code;
                    msgData.eventType = notification.eventType;
                    msgData.msg = notification.msg;
                    msgData.priority = notification.priority;
                    msgData.isRead = notification.isRead;
                    msgData.eventDateTime = notification.eventDateTime;
                    msgData.contractId = notification.contractId;
                    msgData.place = notification.place;
                    msgData.status = notification.status;
                    msgData.position = notification.position;
                    msgData.isExpanded = notification.isExpanded;
                    msgData.theftReason = notification.theftReason;
                    msgData.speedAlert = notification.speedAlert;
                    msgData.showMap = notification.showMap;

                    // Marking runs as a background task, so it proceeds alongside the launch of
                    // the detail screen.
                    fragment.markMessageAsReaded(notification.code);

                    Intent in = new Intent(fragment.getActivity(), MessageDetailActivity_.class);
                    in.putExtra("MESSAGE_KEY", msgData);
                    fragment.getActivity().startActivity(in);
                }
            });
        }

        NotificationListItem notification = mList.get(position);

        ImageView imageIcon = (ImageView) row.findViewById(R.id.type);
        TextView title = (TextView) row.findViewById(R.id.title);
        TextView date = (TextView) row.findViewById(R.id.date);
        TextView content = (TextView) row.findViewById(R.id.message);
        ImageView imgRead = (ImageView) row.findViewById(R.id.read);
        ImageView imageMap = (ImageView) row.findViewById(R.id.map);

        // The row's tag is the notification code, separate from the map view's tag set further
        // down.
        row.setTag(notification.code);

        TextDrawable myDrawable = new TextDrawable(imageIcon.getContext());
        myDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryTextColor());
        Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();

        myDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        // Without the icon font the glyph text is still set but drawn in the default typeface.
        if (custom_font!=null) {
            myDrawable.setTypeface(custom_font);
        } else {
            Logger.debug("icons font is null!");
        }

        Context c = imageIcon.getContext();
        Resources r = imageIcon.getContext().getResources();
        // Looks up a string resource named icon_ plus the reason; getIdentifier returns 0 when
        // none exists, and then eventType 1 shows i and any other type shows p.
        int resId = r.getIdentifier("icon_" + notification.reason, "string", c.getPackageName());
        if (resId != 0) {
            String clsCode = c.getString(resId);
            myDrawable.setText(clsCode);
        } else {
            if (notification.eventType == 1)
                myDrawable.setText("i");
            else
                myDrawable.setText("p");
        }
        imageIcon.setImageDrawable(myDrawable);

        title.setTextColor(fragment.getResources().getColor(R.color.text_color));
        title.setText(notification.msg);

        date.setTextColor(fragment.getResources().getColor(R.color.date_color));
        date.setText(Utils.formatDateTime(notification.eventDateTime, true));

        content.setTextColor(fragment.getResources().getColor(R.color.text_color));
        String contentMsg = "";
        // A non-empty theftReason takes precedence; the speed line is built only for eventType 1
        // with a speedAlert of zero or more, and any other case leaves the detail text empty.
        if (notification.theftReason != null && notification.theftReason.length() > 0)
            contentMsg = c.getString(R.string.alert_theft_reason) + ":" + Utils.getString(c, notification.theftReason);
        else if (notification.eventType == 1 && notification.speedAlert>=0.0) {
            String units = Prefs.getAppPrefs().getDistanceUnits();
            String spdUnits = "Km/h";
            double multiplier = 1.61;
            // Any unit setting other than Km shows the raw value as mph; with Km it is scaled,
            // e.g. speedAlert 50 gives round(80.5) = 81 and the text ends in 81 Km/h.
            if (!units.equals("Km")) {
                spdUnits = "mph";
                multiplier = 1.0;
            }
            contentMsg += fragment.getString(R.string.speed_msg_incipit) + " ";
            contentMsg += String.valueOf((int) Math.round(notification.speedAlert * multiplier));
            contentMsg +=  " " + spdUnits;
        }
        content.setText(contentMsg);


        // Rows whose layout has no map view skip this block entirely.
        if (imageMap != null) {

            if (notification.showMap) {
                imageMap.setVisibility(View.VISIBLE);
                // The static map URL centres on the notification position, puts a marker at the
                // same point and takes its API key from a string resource; ImageLoader fetches and
                // displays it asynchronously.
                String imagePath = "https://maps.googleapis.com/maps/api/staticmap?center=";
                imagePath += notification.position.latitude + "," + notification.position.longitude;
                imagePath += "&zoom=16";
                imagePath += "&markers=color:red";
                imagePath += "|" + notification.position.latitude + "," + notification.position.longitude;
                imagePath += "&size=640x320";
                imagePath += "&key=" + Utils.getString(fragment.getActivity(), "staticMapApiKey");

                ImageLoader.getInstance().displayImage(imagePath, imageMap);
                // This tag is what the map click listener reads to find the notification.
                imageMap.setTag(mList.get(position));
            } else {
                imageMap.setVisibility(View.GONE);
            }
        }

        TextDrawable readDrawable = new TextDrawable(imageIcon.getContext());
        readDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryTextColor());
        readDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if (custom_font!=null) {
            readDrawable.setTypeface(custom_font);
        } else {
            Logger.debug("icons font is null!");
        }

        // The badge drawable is built for every row, but the view is always hidden.
        readDrawable.setText("1");
        imgRead.setImageDrawable(readDrawable);
        imgRead.setVisibility(View.GONE);

        return row;
    }

    protected class NotificationListItemWrapper {
    }

    /** Orders notifications by event time, newest first. */
    protected class NotificationSorter implements Comparator<NotificationListItem> {

        @Override
        public int compare(NotificationListItem lhs, NotificationListItem rhs) {
            // Negating the natural comparison gives descending order; equal times compare as 0 and
            // keep their input order, since Arrays.sort on objects is stable.
            return -lhs.eventDateTime.compareTo(rhs.eventDateTime);
        }
    }
}
