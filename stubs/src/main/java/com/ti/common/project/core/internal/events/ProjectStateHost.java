/*
 * Stand-in for the host side of the project-state listeners in the vendor's project core plug-in,
 * which is not available here.
 */
package com.ti.common.project.core.internal.events;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

/**
 * Started by the org.eclipse.ui.startup extension: after each build, calls the listeners
 * registered under {@link #EXTENSION_POINT} for the built project, or for each open project after
 * a workspace build. CDT's project model does not run here, so the description that the listeners
 * get answers getProject() alone.
 */
public class ProjectStateHost implements IStartup, IResourceChangeListener {

    public static final String EXTENSION_POINT = "com.ti.common.project.core.projectStateListeners"; //$NON-NLS-1$

    private final List<AProjectStateAdapter> listeners = new ArrayList<>();

    @Override
    public void earlyStartup() {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
            try {
                listeners.add((AProjectStateAdapter) element.createExecutableExtension("class")); //$NON-NLS-1$
            } catch (CoreException e) {
                ILog.of(getClass()).log(e.getStatus());
            }
        }
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        IProject[] projects = event.getSource() instanceof IProject built ? new IProject[] { built }
                : ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            if (!project.isOpen()) {
                continue;
            }
            ICProjectDescription description = (ICProjectDescription) Proxy.newProxyInstance(
                    ICProjectDescription.class.getClassLoader(), new Class<?>[] { ICProjectDescription.class },
                    (proxy, method, args) -> "getProject".equals(method.getName()) ? project : null); //$NON-NLS-1$
            for (AProjectStateAdapter listener : listeners) {
                try {
                    listener.onProjectBuild_Post(description, event.getBuildKind());
                } catch (CoreException e) {
                    ILog.of(getClass()).log(e.getStatus());
                }
            }
        }
    }
}
