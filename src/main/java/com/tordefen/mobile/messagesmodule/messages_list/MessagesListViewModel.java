package com.tordefen.mobile.messagesmodule.messages_list;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads up to MAX_LOADED_EVENTS events for the current contract on a background thread and splits
 * them into read and unread lists for the UI.
 */
public class MessagesListViewModel extends ViewModel {
    /**
     * Upper bound on events requested per load, passed straight to loadDeviceEvents.
     */
    static final int MAX_LOADED_EVENTS = 50;

    private final MutableLiveData<MessagesListState> uiState = new MutableLiveData<>(
            new MessagesListState()
    );

    public MessagesListViewModel() {
        // Loading starts as soon as the view model is created, so observers first see the loading
        // state.
        loadNotifications();
    }

    public void loadNotifications() {
        CobraAppLib instance = CobraAppLib.getInstance(null);
        Contract currentContract = getCurrentContract(instance);
        if (currentContract != null) {
            // setValue runs on the calling thread, so this must be called from the main thread; it
            // resets to loading before the background fetch starts.
            uiState.setValue(new MessagesListState());
            // A new single-thread executor is created for every call and never shut down.
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    EventsList list = instance.getServerLib().loadDeviceEvents(
                            currentContract,
                            MAX_LOADED_EVENTS
                    );
                    ArrayList<NotificationListItem> read = new ArrayList<>();
                    ArrayList<NotificationListItem> unread = new ArrayList<>();
                    // A null or empty event list leaves both lists empty, and lastEvents on the
                    // contract is kept as it was.
                    if (list != null && list.events != null && list.events.size() != 0) {
                        // The read and unread splits are computed from the contract's lastEvents,
                        // so this assignment must happen before those calls.
                        currentContract.lastEvents = list.events;
                        read = new ArrayList<>(
                                Arrays.asList(instance.getServerLib().getReadEvents(currentContract))
                        );
                        unread = new ArrayList<>(
                                Arrays.asList(instance.getServerLib().getUnreadEvents(currentContract))
                        );
                    }
                    MessagesListState state = new MessagesListState(
                            read, unread, false
                    );
                    // postValue is used because this runs off the main thread. On a network
                    // failure nothing is posted and the state stays loading.
                    uiState.postValue(state);
                } catch (CobraNetworkException ignore) { }
            });
        }
    }

    /**
     * index refers to the current unread list. An index out of range throws on the caller's thread
     * before any work is queued.
     */
    public void onNotificationRead(int index) {
        CobraAppLib instance = CobraAppLib.getInstance(null);
        ExecutorService service = Executors.newSingleThreadExecutor();
        if (uiState.getValue() != null) {
            ArrayList<NotificationListItem> unread = uiState.getValue()
                    .getUnreadNotifications();
            // The item is captured now so a later change to the list does not change which event
            // is updated.
            NotificationListItem item = unread.get(index);
            service.execute(() -> {
                try {
                    // Passes false for the event's status; on every outcome the item is then moved
                    // from unread to read locally.
                    instance.getServerLib().updateEventStatus(item.code, false);
                } catch (CobraNetworkException e) {
                    // The same move-and-post runs on success, network failure and any other
                    // throwable, so the UI always shows the item as read.
                    ArrayList<NotificationListItem> read = uiState.getValue()
                            .getReadNotifications();
                    // These lists are the same instances held by the current state, so they are
                    // changed in place before the new state is posted.
                    read.add(item);
                    unread.remove(item);
                    uiState.postValue(new MessagesListState(read, unread, false));
                    return;
                } catch (Throwable e) {
                    ArrayList<NotificationListItem> read = uiState.getValue()
                            .getReadNotifications();
                    read.add(item);
                    unread.remove(item);
                    uiState.postValue(new MessagesListState(read, unread, false));
                    throw e;
                }
                ArrayList<NotificationListItem> read = uiState.getValue()
                        .getReadNotifications();
                read.add(item);
                unread.remove(item);
                uiState.postValue(new MessagesListState(read, unread, false));
            });
        }
    }

    public void onReload() {
        loadNotifications();
    }

    /**
     * Returns null when there is no user or when any exception is thrown while resolving the
     * contract.
     */
    private Contract getCurrentContract(CobraAppLib instance) {
        Contract currentContract = null;
        User currentUser = instance.getServerLib().getUser();
        if (currentUser != null) {
            int contractNum;
            try {
                int currentContractIndex = Prefs.getAppPrefs().getCurrentContractIndex();
                contractNum = currentUser.getNumOfContracts();
                // A stored index past the end of the contract list is reset to 0 and saved, so a
                // later call reads contract 0. For example, index 3 with 2 contracts selects
                // contract 0.
                if (currentContractIndex < contractNum) {
                    currentContract = currentUser.getContract(currentContractIndex);
                } else {
                    Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
                    currentContract = currentUser.getContract(0);
                }
            } catch (Exception e) { }
        }
        return currentContract;
    }

    public LiveData<MessagesListState> getUiState() {
        return this.uiState;
    }
}
