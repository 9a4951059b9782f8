/*
 * Subclasses MessagesFragment to bind its view fields, supply its app library instance and route
 * its methods onto the right threads through the AndroidAnnotations runtime. During onCreate the
 * fragment registers itself with its own change notifier. Once onCreateView has stored the root
 * view, onViewCreated fires that notifier, which looks up each view by id into the inherited
 * fields and then calls prepareViews. Dialog methods run directly when already on the main thread
 * and are posted to it otherwise, the list and loader UI updates are always posted, and message
 * loading and read marking run as background tasks. onDestroyView clears the root and every bound
 * field.
 */
package com.tordefen.mobile.messagesmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessagesFragment_
    extends MessagesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned from onCreateView, which internalFindViewById searches under; it is null
     * before the view exists and again after onDestroyView.
     */
    private View contentView_;
    /**
     * Per-instance notifier that collects the listener registered in init_ and is fired from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration inside init_ land on it
        // rather than on whatever notifier was current; the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is already set when the parent's onCreate
        // executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's own view wins if it returns one; only a null result falls back to inflating
        // messages_fragment without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.messages_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the root and all nine bound views after the parent's teardown; onViewChanged
        // binds them again when a new view is created.
        contentView_ = null;
        messagesSwipeContainer = null;
        message_header = null;
        window_title = null;
        message_counter = null;
        switch_mode = null;
        loader = null;
        message_list = null;
        message_layout = null;
        txtNoMessages = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is called from onCreate, when the fragment is already attached to its
        // activity.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source; it comes after
        // super.onViewCreated so the parent's own setup finishes first.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        messagesSwipeContainer = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.messagesSwipeContainer));
        message_header = ((RelativeLayout) hasViews.internalFindViewById(R.id.message_header));
        window_title = ((TextView) hasViews.internalFindViewById(R.id.window_title));
        message_counter = ((TextView) hasViews.internalFindViewById(R.id.message_counter));
        switch_mode = ((SwitchCompat) hasViews.internalFindViewById(R.id.switch_mode));
        loader = ((ProgressBar) hasViews.internalFindViewById(R.id.loader));
        message_list = ((ListView) hasViews.internalFindViewById(R.id.message_list));
        message_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.message_layout));
        txtNoMessages = ((TextView) hasViews.internalFindViewById(R.id.txtNoMessages));
        // prepareViews is called only after all nine fields are assigned, so it can use any of
        // them; an id absent from the layout leaves its field null.
        prepareViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs immediately; from any other thread the call is posted
        // to the main thread with no delay and this method returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessagesFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessagesFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessagesFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MessagesFragment_.super.dismissDialog(tag);
                }
            }, 0);
        }
    }

    @Override
    protected void showMessageUnreaded() {
        // Unlike the dialog methods this always posts, even from the main thread, so the parent's
        // update runs on a later pass of the main loop rather than inside the caller.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_.super.showMessageUnreaded();
            }
        }, 0);
    }

    @Override
    protected void showMessageReaded() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_.super.showMessageReaded();
            }
        }, 0);
    }

    @Override
    public void toggleLoaderMessage(final boolean loading) {
        // The same always-post rule applies, so this may be called from background tasks and the
        // loader still changes on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessagesFragment_.super.toggleLoaderMessage(loading);
            }
        }, 0);
    }

    @Override
    public void markMessageAsReaded(final String code) {
        // Returns at once; the parent's work runs as a background task with no delay and an empty
        // serial id, and any Throwable it throws is handed to the default uncaught handler instead
        // of being lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("markMessageAsReadedThread", 0, "") {


            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.markMessageAsReaded(code);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void markMessagesAsReaded(final ArrayList<String> list) {
        // The caller's list object itself is handed to the task, so changes made to it before the
        // task runs are seen by it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("markMessagesAsReadedThread", 0, "") {


            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.markMessagesAsReaded(list);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadUnreadMessages() {
        // Loading is moved off the calling thread the same way, with failures also passed to the
        // default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadUnreadedMessagesThread", 0, "") {


            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.loadUnreadMessages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadReadMessages() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadReadedMessagesThread", 0, "") {


            @Override
            public void execute() {
                try {
                    MessagesFragment_.super.loadReadMessages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder whose build creates this subclass rather than the parent, so fragments made through
     * it get the view binding and thread routing above.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MessagesFragment_.FragmentBuilder_, MessagesFragment>
    {


        @Override
        public MessagesFragment build() {
            MessagesFragment_ fragment_ = new MessagesFragment_();
            // args is the bundle filled through the builder's argument methods; it becomes the
            // fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
