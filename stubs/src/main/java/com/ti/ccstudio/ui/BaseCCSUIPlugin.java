/*
 * Stand-in for the base class of the vendor's UI plug-ins, which is not available here.
 */
package com.ti.ccstudio.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * A UI plug-in that keeps its singleton between start and stop and logs errors to the platform
 * log.
 */
public abstract class BaseCCSUIPlugin extends AbstractUIPlugin {

    /**
     * Called once the plug-in has started.
     */
    protected abstract void singletonInit();

    /**
     * Called when the plug-in stops.
     */
    protected abstract void singletonDispose();

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    /**
     * Logs an error entry with the throwable.
     */
    public void doLog(Throwable t) {
        doLog(t.getMessage(), t);
    }

    /**
     * Logs an error entry with the message and the throwable.
     */
    public void doLog(String message, Throwable t) {
        getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), message, t));
    }
}
