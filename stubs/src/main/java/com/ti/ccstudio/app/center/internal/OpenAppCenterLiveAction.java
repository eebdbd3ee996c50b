/*
 * Stand-in for the vendor's App Center action. App Center is the vendor's online service and is
 * not rebuilt here.
 */
package com.ti.ccstudio.app.center.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens App Center.
 */
public class OpenAppCenterLiveAction {

    /**
     * Writes one information entry to the platform log and does nothing else.
     */
    public static void openAppCenter(IWorkbenchWindow window) {
        ILog.of(OpenAppCenterLiveAction.class).info("App Center is not part of this runtime; nothing opens."); //$NON-NLS-1$
    }
}
