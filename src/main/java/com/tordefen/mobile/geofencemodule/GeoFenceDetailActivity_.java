/*
 * Extends GeoFenceDetailActivity with view lookup, click wiring, saved-state handling and thread
 * dispatch through the AndroidAnnotations runtime. In onCreate the instance registers with its own
 * notifier, injects appLib, restores userPosition, carPosition and firstLaunch from a saved
 * bundle, runs the base onCreate and then sets the detail_layout. Setting the layout fires
 * onViewChanged, which binds the fields, routes clicks on six views to their handler methods and
 * calls initViews. Location lookups, address search, save and delete run as background tasks,
 * while geocoding results are sent back to the main thread. The nested builder starts the
 * activity, for a result when launched from an Activity.
 */
package com.tordefen.mobile.geofencemodule;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoFenceDetailActivity_
    extends GeoFenceDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_, and each setContentView overload fires it so
     * onViewChanged rebinds the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the static current notifier routes the registration in init_ to this instance,
        // and the old notifier is put back once the base onCreate has returned.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the base onCreate has returned, and this call fires
        // onViewChanged, which binds the fields and calls initViews.
        setContentView(R.layout.detail_layout);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the type the caller assigns to; it yields null for an id that is not
        // in the current layout.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
        // Saved state is restored before super.onCreate, so the base onCreate already sees the
        // positions and the firstLaunch flag kept from the previous instance.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the current layout, and an id the layout lacks leaves
        // its field null.
        toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.toolbar));
        container = ((RelativeLayout) hasViews.internalFindViewById(R.id.container));
        center_user = ((FloatingActionButton) hasViews.internalFindViewById(R.id.center_user));
        center_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.center_car));
        detail_container = ((LinearLayout) hasViews.internalFindViewById(R.id.detail_container));
        name = ((MaterialEditText) hasViews.internalFindViewById(R.id.name));
        type = ((Spinner) hasViews.internalFindViewById(R.id.type));
        delete_btn = ((Button) hasViews.internalFindViewById(R.id.delete_btn));
        save_btn = ((Button) hasViews.internalFindViewById(R.id.save_btn));
        address_search = ((EditText) hasViews.internalFindViewById(R.id.address_search));
        sliding_layout = ((SlidingUpPanelLayout) hasViews.internalFindViewById(R.id.sliding_layout));
        // Assigned without a cast because the generic return type is inferred from the field's own
        // type.
        GeoFenceCircle = hasViews.internalFindViewById(R.id.GeoFenceCircle);
        // Each listener is attached only when its view exists, so a layout missing one of them
        // still binds the others without throwing.
        if (detail_container!= null) {
            detail_container.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.detail_containerClicked();
                }

            }
            );
        }
        if (center_user!= null) {
            center_user.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.center_userClicked();
                }

            }
            );
        }
        if (center_car!= null) {
            center_car.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.center_carClicked();
                }

            }
            );
        }
        if (save_btn!= null) {
            save_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.save_btnClicked();
                }

            }
            );
        }
        if (delete_btn!= null) {
            delete_btn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.delete_btnClicked();
                }

            }
            );
        }
        // Clicks on the name editor are routed too, so tapping it calls nameClicked.
        if (name!= null) {
            name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceDetailActivity_.this.nameClicked();
                }

            }
            );
        }
        // Runs after every field and listener is set, so initViews can rely on the bindings above.
        this.initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These keys must match the ones read in restoreSavedInstanceState_; a null position is
        // stored as null and comes back as null.
        bundle_.putSerializable("userPosition", userPosition);
        bundle_.putSerializable("carPosition", carPosition);
        bundle_.putBoolean("firstLaunch", firstLaunch);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a fresh start there is no bundle, so the three fields keep the values the base class
        // gives them.
        if (savedInstanceState!= null) {
            userPosition = ((LatLng) savedInstanceState.getSerializable("userPosition"));
            carPosition = ((LatLng) savedInstanceState.getSerializable("carPosition"));
            // getBoolean returns false if the key is absent, for example when the bundle came from
            // a save that did not write it.
            firstLaunch = savedInstanceState.getBoolean("firstLaunch");
        }
    }

    @Override
    void reverseGeoCodingResult(final List<Address> geoResults) {
        // Posted to the main thread, so a background lookup can hand over its results while the
        // base method works with views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceDetailActivity_.super.reverseGeoCodingResult(geoResults);
            }
        }
        , 0L);
    }

    @Override
    void getUserLocation(final boolean forceUpdate) {
        // The user location lookup runs off the main thread, and any Throwable goes to the default
        // uncaught exception handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.getUserLocation(forceUpdate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void getCarLocation(final boolean forceUpdate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.getCarLocation(forceUpdate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void updateMapPositionToAddress(final String address) {
        // The address search runs in the background, so the map moves some time after this call
        // returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.updateMapPositionToAddress(address);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void saveCurrentGeoFence() {
        // Save and delete return at once while the base work runs on a background thread, so code
        // following the call in the caller must not assume it has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.saveCurrentGeoFence();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void deleteCurrentGeoFence() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceDetailActivity_.super.deleteCurrentGeoFence();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for this activity, which callers create directly with a Context.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<GeoFenceDetailActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, GeoFenceDetailActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only an Activity can receive a result, so ActivityCompat is used with the request
            // code and any options. From another kind of context the activity starts normally, the
            // request code is dropped and no result comes back.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            // The returned starter is bound to the same context, so the caller can go on to apply
            // a transition animation.
            return new PostActivityStarter(context);
        }

    }

}
