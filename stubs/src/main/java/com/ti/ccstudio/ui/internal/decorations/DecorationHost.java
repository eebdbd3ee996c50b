/*
 * Stand-in for the host side of the decoration delegates in the vendor's UI plug-in, which is not
 * available here.
 */
package com.ti.ccstudio.ui.internal.decorations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Started by the org.eclipse.ui.startup extension: for each workbench window, creates the delegates
 * registered under {@link #EXTENSION_POINT} and forwards the window's part events to them.
 */
public class DecorationHost implements IStartup, IWindowListener {

    public static final String EXTENSION_POINT = "com.ti.ccstudio.ui.decorationDelegates"; //$NON-NLS-1$

    private final Map<IWorkbenchWindow, List<PartForwarder>> forwarders = new HashMap<>();

    @Override
    public void earlyStartup() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().syncExec(() -> {
            workbench.addWindowListener(this);
            for (IWorkbenchWindow window : workbench.getWorkbenchWindows()) {
                windowOpened(window);
            }
        });
    }

    @Override
    public void windowOpened(IWorkbenchWindow window) {
        List<PartForwarder> list = new ArrayList<>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                list.add(new PartForwarder((IDecorationDelegate) element.createExecutableExtension("class"), window)); //$NON-NLS-1$
            } catch (CoreException e) {
                ILog.of(getClass()).log(e.getStatus());
            }
        }
        forwarders.put(window, list);
    }

    @Override
    public void windowClosed(IWorkbenchWindow window) {
        for (PartForwarder forwarder : forwarders.remove(window)) {
            window.getPartService().removePartListener(forwarder);
            forwarder.delegate.dispose();
        }
    }

    @Override
    public void windowActivated(IWorkbenchWindow window) {
    }

    @Override
    public void windowDeactivated(IWorkbenchWindow window) {
    }

    /**
     * Hands the part events of one window to one delegate.
     */
    static class PartForwarder implements IPartListener2 {
        final IDecorationDelegate delegate;

        PartForwarder(IDecorationDelegate delegate, IWorkbenchWindow window) {
            this.delegate = delegate;
            delegate.init(window);
            window.getPartService().addPartListener(this);
            for (IWorkbenchPage page : window.getPages()) {
                for (IViewReference view : page.getViewReferences()) {
                    partOpened(view);
                }
            }
        }

        @Override
        public void partOpened(IWorkbenchPartReference ref) {
            if (ref.getPart(false) != null) {
                delegate.handlePartOpened(ref.getPart(false));
            }
        }

        @Override
        public void partActivated(IWorkbenchPartReference ref) {
            delegate.handlePartActivated(ref.getPart(false));
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference ref) {
            delegate.handlePartDeactivated(ref.getPart(false));
        }

        @Override
        public void partClosed(IWorkbenchPartReference ref) {
            delegate.handlePartClosed(ref.getPart(false));
        }

        @Override
        public void partHidden(IWorkbenchPartReference ref) {
            delegate.handlePartHidden(ref.getId());
        }

        @Override
        public void partVisible(IWorkbenchPartReference ref) {
            delegate.handlePartShown(ref.getId());
        }
    }
}
