package com.tordefen.mobile.appframework.events;

import com.tordefen.mobile.appframework.AppConfiguration;

/**
 * Posted by CobraAppLib.updateConfiguration with the configuration now in use (null if the
 * library was never configured).
 */
public class AppConfigurationChanged extends AppEvent {
    public AppConfiguration appConfig;

    public AppConfigurationChanged(AppConfiguration appConfig) {
        this.appConfig = appConfig;
    }
}
