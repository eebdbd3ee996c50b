/*
 * Stand-in for the decoration delegate interface of the vendor's UI plug-in, which is not
 * available here.
 */
package com.ti.ccstudio.ui.internal.decorations;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Decorates the parts of a workbench window. {@link DecorationHost} creates one for each window,
 * calls {@link #init(IWorkbenchWindow)}, forwards the part events of the window and calls
 * {@link #dispose()} when the window closes.
 */
public interface IDecorationDelegate {

    public void init(IWorkbenchWindow window);

    public void dispose();

    /**
     * Also called for the views that are already open when the delegate is created.
     */
    public void handlePartOpened(IWorkbenchPart part);

    public void handlePartActivated(IWorkbenchPart part);

    public void handlePartDeactivated(IWorkbenchPart part);

    public void handlePartClosed(IWorkbenchPart part);

    public void handlePartHidden(String id);

    public void handlePartShown(String id);
}
