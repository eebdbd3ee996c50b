package com.ti.ccstudio.errorparser.ui;

import com.ti.ccstudio.ui.BaseCCSUIPlugin;

/**
 * Problems view Decorator UI Activator class
 * 
 */
public class Activator extends BaseCCSUIPlugin {

    /**
     * Set by singletonInit and cleared by singletonDispose, so it is null before the plugin starts
     * and after it stops.
     */
    private static Activator plugin;

    /**
     * Returns the Activator singleton instance.
     */
    public static Activator getDefault() {
        return plugin;
    }

    @Override
    protected void singletonInit() {
        plugin = this;        
    }
   
    @Override
    protected void singletonDispose() {
        plugin = null;
    }

    /**
     * Log the specified thowable.
     * 
     * @param t throwable.
     */
    public static void log(Throwable t) {
        // Call only while the plugin is active. Outside singletonInit to singletonDispose,
        // getDefault() is null and both log methods throw NullPointerException.
        getDefault().doLog(t);
    }

    /**
     * Log the specified message and thowable.
     * 
     * @param message message to log
     * @param t throwable.
     */
    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
