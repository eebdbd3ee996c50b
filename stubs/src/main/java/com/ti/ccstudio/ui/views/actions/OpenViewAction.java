/*
 * Stand-in for the vendor's view-opening action, which is not available here.
 */
package com.ti.ccstudio.ui.views.actions;

import java.net.URL;

import org.eclipse.core.runtime.ILog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens documents in the workbench's browsers.
 */
public class OpenViewAction {

    /**
     * Opens the URL in the workbench browser with the given id, style, name and tooltip.
     *
     * @param option not read by this stand-in
     */
    public static void openBrowser(URL url, boolean option, String id, int style, String name, String tooltip) {
        try {
            PlatformUI.getWorkbench().getBrowserSupport().createBrowser(style, id, name, tooltip).openURL(url);
        } catch (PartInitException e) {
            ILog.of(OpenViewAction.class).log(e.getStatus());
        }
    }
}
