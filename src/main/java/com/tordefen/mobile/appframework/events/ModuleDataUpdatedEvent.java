package com.tordefen.mobile.appframework.events;

/**
 * Posted when a module's data changed, so the dashboard refreshes that module's widget. Built
 * either with the module's simple name or, when no single module is meant, with the object that
 * raised it (moduleName then stays null).
 */
public class ModuleDataUpdatedEvent extends AppEvent {
    public String moduleName;

    public ModuleDataUpdatedEvent(String moduleName) {
        this.moduleName = moduleName;
    }

    public ModuleDataUpdatedEvent(Object source) {
        super(source);
    }
}
