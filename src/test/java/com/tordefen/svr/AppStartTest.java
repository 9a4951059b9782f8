/*
 * Robolectric test of app start-up: the Application is MyConnectedCarApp_, the launcher intent
 * names SplashActivity, and the splash screen starts exactly one activity. Following that intent,
 * and any activity it starts in turn, ends on LoginActivity with user name, password, login and
 * demo controls all shown.
 */
package com.tordefen.svr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.tordefen.mobile.loginmodule.LoginActivity;
import com.tordefen.mobile.loginmodule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyConnectedCarApp_);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = AppTestSupport.launch(launch);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // getNextStartedActivity consumes what it returns, so a second non-null result would mean
        // a second start.
        assertNull("the splash screen starts the login once", shadowOf(splash).getNextStartedActivity());
        Activity login = AppTestSupport.follow(next);
        assertTrue(login instanceof LoginActivity);
        for (int id : new int[] {R.id.txtUsername, R.id.txtPassword, R.id.btLogin, R.id.btDemo}) {
            View v = login.findViewById(id);
            // isShown is true only if the view and all its ancestors are visible.
            assertTrue(v.isShown());
        }
    }
}
