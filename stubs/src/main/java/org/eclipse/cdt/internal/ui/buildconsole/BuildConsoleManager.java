/*
 * Stand-in for CDT UI's build console manager, which no Maven registry serves. Nothing here runs a
 * CDT build.
 */
package org.eclipse.cdt.internal.ui.buildconsole;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Holds the build console of each project.
 */
public class BuildConsoleManager {

    /**
     * Filled by builds, which do not run here.
     */
    @SuppressWarnings("unused")
    private final Map<IProject, BuildConsolePartitioner> fConsoleMap = new HashMap<>();
}
