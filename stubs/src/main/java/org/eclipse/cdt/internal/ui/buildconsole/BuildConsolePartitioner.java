/*
 * Stand-in for CDT UI's build console partitioner, which no Maven registry serves.
 */
package org.eclipse.cdt.internal.ui.buildconsole;

import java.util.ArrayList;
import java.util.List;

/**
 * The partitions of one project's build console.
 */
public class BuildConsolePartitioner {

    /**
     * Filled by builds, which do not run here.
     */
    @SuppressWarnings("unused")
    private final List<BuildConsolePartition> fPartitions = new ArrayList<>();
}
