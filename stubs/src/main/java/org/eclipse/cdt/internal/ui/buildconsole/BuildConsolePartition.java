/*
 * Stand-in for CDT UI's build console partition, which no Maven registry serves.
 */
package org.eclipse.cdt.internal.ui.buildconsole;

import org.eclipse.cdt.core.ProblemMarkerInfo;

/**
 * A part of the build console output, with the problem marker that a build found in it.
 */
public class BuildConsolePartition {

    private final ProblemMarkerInfo fMarker;

    public BuildConsolePartition(ProblemMarkerInfo marker) {
        fMarker = marker;
    }

    public ProblemMarkerInfo getMarker() {
        return fMarker;
    }
}
