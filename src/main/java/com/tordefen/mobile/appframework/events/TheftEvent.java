package com.tordefen.mobile.appframework.events;

/**
 * Posted when the current contract is found under theft; the application reloads the contracts
 * and restarts into the splash screen.
 */
public class TheftEvent extends AppEvent {

    public TheftEvent() {
    }
}
