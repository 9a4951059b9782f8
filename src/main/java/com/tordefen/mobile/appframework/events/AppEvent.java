/*
 * Plain event payload carrying an optional source object and an optional exception to subscribers.
 * The fields are public and also reachable through getters and setters, and any constructor
 * argument left out stays null.
 */
package com.tordefen.mobile.appframework.events;

public class AppEvent {
    public Object source;
    public Exception error;

    public AppEvent(){

    }

    public AppEvent(Object source,Exception error){
        this.source=source;
        this.error=error;
    }

    public AppEvent(Object source){
        this.source=source;
    }

    public AppEvent(Exception error){

        this.error=error;
    }

    public Exception getError() {
        return error;
    }

    public Object getSource() {
        return source;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
