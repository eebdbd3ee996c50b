/*
 * Stand-in for CDT's UI plug-in, which no Maven registry serves.
 */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsoleManager;

/**
 * Holds the build console manager.
 */
public class CUIPlugin {

    private static final CUIPlugin plugin = new CUIPlugin();

    private final BuildConsoleManager fBuildConsoleManager = new BuildConsoleManager();

    public static CUIPlugin getDefault() {
        return plugin;
    }

    public BuildConsoleManager getConsoleManager() {
        return fBuildConsoleManager;
    }
}
