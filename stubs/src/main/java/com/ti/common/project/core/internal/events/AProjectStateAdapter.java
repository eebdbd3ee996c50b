/*
 * Stand-in for the project-state listener base class of the vendor's project core plug-in, which
 * is not available here.
 */
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Listens to project states; {@link ProjectStateHost} calls the listeners registered under
 * {@link ProjectStateHost#EXTENSION_POINT}.
 */
public abstract class AProjectStateAdapter {

    /**
     * Called after a build of the project; does nothing unless overridden.
     *
     * @param cdtBuildType the kind of the build, as in IncrementalProjectBuilder
     */
    public void onProjectBuild_Post(ICProjectDescription prjCpiInfo, int cdtBuildType) throws CoreException {
    }
}
