/*
 * Shows one list of notifications, unread or read depending on its READ argument. The data comes
 * from a MessagesListViewModel scoped to the host activity, so the fragments swapped in by tab
 * share one loaded state. That state drives the loader, the list and the empty view, and
 * pull-to-refresh asks the ViewModel to reload. Tapping an item opens MessageDetailActivity with a
 * copied MessageData. On the unread list a swipe in either direction marks the item read in the
 * ViewModel and removes it from the adapter, and each display of the unread list broadcasts its
 * count locally.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.messagesmodule.adapters.NotificationsAdapter;
import com.tordefen.mobile.messagesmodule.databinding.MessagesFragmentBinding;
import com.tordefen.mobile.messagesmodule.messages_list.MessagesListViewModel;

import java.util.ArrayList;

public class MessagesFragment extends CobraBaseFragment {

    /**
     * Bundle key for a boolean: true shows read notifications, while false or absent shows unread
     * ones.
     */
    public static final String READ_ARGUMENT = "READ";
    /**
     * eventType value for speed events; MessageDetailActivity compares against it when choosing
     * the icon and the speed text.
     */
    public static final int EVENT_TYPE_SPEED = 1;
    private MessagesListViewModel viewModel;

    private MessagesFragmentBinding binding;
    private NotificationsAdapter notificationsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so each fragment created on a tab change gets the same ViewModel
        // instance and its current state.
        this.viewModel = new ViewModelProvider(requireActivity()).get(MessagesListViewModel.class);
        // Registered in onCreate with the fragment as lifecycle owner; the observer writes through
        // binding, which exists only between onCreateView and onDestroyView.
        this.viewModel.getUiState().observe(this, vmState -> {
            // While loading, only the loader is visible; the list and the empty view are both
            // hidden.
            if (vmState.isLoading()) {
                binding.loader.setVisibility(View.VISIBLE);
                binding.messageList.setVisibility(View.GONE);
                binding.emptyState.setVisibility(View.GONE);
            } else {
                boolean readArgument = false;
                Bundle arguments = getArguments();
                if (arguments != null) {
                    readArgument = arguments.getBoolean(READ_ARGUMENT);
                }

                if (readArgument) {
                    showMessageList(vmState.getReadNotifications(), true);
                } else {
                    showMessageList(vmState.getUnreadNotifications(), false);
                }
                // The loader is hidden only after showMessageList has shown either the list or the
                // empty view.
                binding.loader.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MessagesFragmentBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the fragment keeps no references to destroyed views; it stays null until
        // onCreateView runs again.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareViews();
    }

    public void prepareViews() {
        applyAppFontToViewGroup(binding.rootView);
        // The swipe spinner stops at once; progress is shown by the loader, driven by the
        // ViewModel state that onReload changes.
        binding.swipeContainer.setOnRefreshListener(() -> {
            binding.swipeContainer.setRefreshing(false);
            viewModel.onReload();
        });

        int primaryColor = appConfig().getPrimaryColor();
        binding.homeButton.setBgColor(ColorStateList.valueOf(primaryColor));
        binding.homeButton.setContentColor(ColorStateList.valueOf(Color.WHITE));
        // The home button closes the whole host activity, not just this fragment.
        binding.homeButton.setOnClickListener(view -> requireActivity().finish());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        binding.messageList.setLayoutManager(linearLayoutManager);
    }

    public void showMessageList(ArrayList<NotificationListItem> newList, boolean read) {
        // An empty list shows the empty state and leaves any existing adapter untouched.
        if (newList.isEmpty()) {
            binding.emptyState.setVisibility(View.VISIBLE);
            binding.messageList.setVisibility(View.GONE);
        } else {
            binding.emptyState.setVisibility(View.GONE);
            binding.messageList.setVisibility(View.VISIBLE);
            // The adapter is rebuilt only when there is none yet or when its data differs, by
            // equals, from the new list, so an unchanged state keeps the current adapter.
            if (notificationsAdapter == null || !newList.equals(notificationsAdapter.getDataList())) {

                // OBD speed alerts without a GPS fix close to the event time get no map
                for (NotificationListItem notification : newList) {
                    // For an OBD "spd" event, showMap is cleared when there is no gpsDate, or when
                    // both times exist and differ by more than 15000 ms; a GPS time 20 s from the
                    // event time (20000 ms) drops the map, and a missing eventDateTime keeps it.
                    if (getCurrentContract().getDeviceType() == CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD && notification.reason.equals("spd")) {
                        if (notification.gpsDate == null || (notification.eventDateTime != null && Math.abs(notification.eventDateTime.getTime() - notification.gpsDate.getTime()) > 15000)) {
                            notification.showMap = false;
                        }
                    }
                }

                // The items are changed in place before the adapter receives them; a tap on an
                // item calls openNotificationDetails.
                notificationsAdapter = new NotificationsAdapter(newList, this::openNotificationDetails);
                binding.messageList.setAdapter(notificationsAdapter);
            }
        }

        // Only the unread list gets swipe handling; a fragment built for the read tab never
        // attaches it.
        if (!read) {
            // The fragment's one ItemTouchHelper; attaching it again to the same list does nothing.
            itemTouchHelper.attachToRecyclerView(binding.messageList);

            // Sent on every unread display, empty or not; the "messages" extra holds the unread
            // count, 0 for an empty list.
            Intent intent = new Intent("message_read");
            intent.putExtra("messages", newList.size());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }


    private void openNotificationDetails(NotificationListItem notification) {
        // Copies the list item field by field into a MessageData, which travels in the intent as a
        // Serializable extra that MessageDetailActivity reads back.
        MessageData notificationData = new MessageData();
        notificationData.code = notification.code;
        notificationData.eventType = notification.eventType;
        notificationData.msg = notification.msg;
        notificationData.priority = notification.priority;
        notificationData.isRead = notification.isRead;
        notificationData.eventDateTime = notification.eventDateTime;
        notificationData.contractId = notification.contractId;
        notificationData.place = notification.place;
        notificationData.status = notification.status;
        notificationData.position = notification.position;
        notificationData.isExpanded = notification.isExpanded;
        notificationData.theftReason = notification.theftReason;
        notificationData.speedAlert = notification.speedAlert;
        notificationData.showMap = notification.showMap;

        Intent activityIntent = new Intent(requireActivity(), MessageDetailActivity.class);
        activityIntent.putExtra(MessageDetailActivity.MESSAGE_KEY, notificationData);
        requireActivity().startActivity(activityIntent);
    }

    /**
     * Drag flags of 0 disable moving, while swipes toward either the start or the end mark the
     * item read.
     */
    private final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The ViewModel is told first, then the adapter removes the row at the same adapter
            // position.
            int position = viewHolder.getAdapterPosition();
            viewModel.onNotificationRead(position);
            notificationsAdapter.removeItem(viewHolder.getAdapterPosition());
        }

        @Override
        public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The default call offsets the item by dX; the background and icon drawn next fill the
            // strip the moved item uncovers.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            // Draws a rounded background with a check icon behind the swiped item

            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_check);
            GradientDrawable background = new GradientDrawable(); // background for the swipe

            background.setColor(appLib.getAppConfig().getPrimaryColor());
            // This uniform radius is replaced by per-corner radii in both swipe branches below.
            background.setCornerRadius(Utils.dpToPx(8, getResources()));

            View itemView = viewHolder.itemView;
            int iconMargin = Utils.dpToPx(24, getResources());
            int iconLeft, iconRight, iconTop, iconBottom;
            int backgroundCornerOffset = 20; // so background is behind the rounded corners of itemView
            // When swiping right, the icon sits 24dp from the item's left edge and is centered
            // vertically, and the background runs from the left edge to dX plus 20 px; with left 0
            // and dX 150 the background spans 0 to 170.
            if (dX > 0) {
                iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                iconLeft = itemView.getLeft() + iconMargin;
                iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
                iconBottom = iconTop + icon.getIntrinsicHeight();
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

                int corner = Utils.dpToPx(8, getResources());
                // The radii come in pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the left corners are rounded.
                background.setCornerRadii(new float[]{corner, corner, 0, 0, 0, 0, corner, corner});
                background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
            } else if (dX < 0) {
                iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                iconRight = itemView.getRight() - iconMargin;
                iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                iconBottom = iconTop + icon.getIntrinsicHeight();
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                int corner = Utils.dpToPx(8, getResources());
                background.setCornerRadii(new float[]{0, 0, corner, corner, corner, corner, 0, 0});
                background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            } else {
                // With no offset both bounds are empty, so the draw calls below show nothing.
                background.setBounds(0, 0, 0, 0);
                icon.setBounds(0, 0, 0, 0);
            }
            background.draw(canvas);
            icon.draw(canvas);
        }

    };

    /**
     * Built from simpleItemTouchCallback, so it must stay declared after that field; Java runs
     * field initializers in textual order and would otherwise pass null.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
}
