package com.ti.ccstudio.errorparser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePartition;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePartitioner;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;

/**
 * After a build, the stand-in host calls ProjectStateListener, which moves the build
 * console's markers from .ccsproject to the source file.
 */
@SuppressWarnings("restriction")
public class ProjectStateListenerTest {

    IWorkspace workspace = ResourcesPlugin.getWorkspace();

    @Before
    public void noAutoBuild() throws Exception {
        IWorkspaceDescription description = workspace.getDescription();
        description.setAutoBuilding(false);
        workspace.setDescription(description);
    }

    /**
     * A project with a file src/main.c, plain or linked to a file outside the workspace.
     */
    IProject project(String name, boolean ccsproject, boolean linked) throws Exception {
        IProject project = workspace.getRoot().getProject(name);
        project.create(null);
        project.open(null);
        if (ccsproject) {
            // .ccsproject is created empty; the tests vary only whether it is present.
            project.getFile(".ccsproject").create(new ByteArrayInputStream(new byte[0]), true, null); //$NON-NLS-1$
        }
        project.getFolder("src").create(true, true, null); //$NON-NLS-1$
        IFile main = project.getFile("src/main.c"); //$NON-NLS-1$
        if (linked) {
            // A temporary file outside the workspace, so the location of main.c is the temporary
            // path rather than a path under the project.
            File outside = File.createTempFile("main", ".c"); //$NON-NLS-1$ //$NON-NLS-2$
            main.createLink(IPath.fromOSString(outside.getPath()), 0, null);
        } else {
            main.create(new ByteArrayInputStream(new byte[0]), true, null);
        }
        return project;
    }

    /**
     * Puts a partition into the project's build console, as a build does, with a marker on
     * .ccsproject at the location.
     */
    @SuppressWarnings("unchecked")
    static ProblemMarkerInfo partition(IProject project, IPath location) throws Exception {
        // The console map and the partition list are private, so they are reached by reflection.
        // computeIfAbsent gives each project one partitioner, shared by every later call for that
        // project.
        Field consoles = CUIPlugin.getDefault().getConsoleManager().getClass().getDeclaredField("fConsoleMap"); //$NON-NLS-1$
        consoles.setAccessible(true);
        Map<IProject, BuildConsolePartitioner> map = (Map<IProject, BuildConsolePartitioner>) consoles.get(CUIPlugin.getDefault().getConsoleManager());
        Field partitions = BuildConsolePartitioner.class.getDeclaredField("fPartitions"); //$NON-NLS-1$
        partitions.setAccessible(true);
        ProblemMarkerInfo marker = new ProblemMarkerInfo(project.getFile(".ccsproject"), 1, "error", 2, null, location); //$NON-NLS-1$ //$NON-NLS-2$
        ((List<BuildConsolePartition>) partitions.get(map.computeIfAbsent(project, p -> new BuildConsolePartitioner()))).add(new BuildConsolePartition(marker));
        return marker;
    }

    static void runUIEvents() {
        // readAndDispatch returns false once no UI event is pending, so this runs the work already
        // queued on the display before the asserts.
        while (Display.getCurrent().readAndDispatch()) {
        }
    }

    @Test
    public void buildMovesMarkersToTheSourceFile() throws Exception {
        // The plain project is built alone, so the host gets the project as the event source. The
        // linked project goes through a workspace build, where the host visits every open project,
        // including the plain one.
        for (boolean linked : new boolean[] { false, true }) {
            IProject project = project(linked ? "linked" : "plain", true, linked); //$NON-NLS-1$ //$NON-NLS-2$
            IFile main = project.getFile("src/main.c"); //$NON-NLS-1$
            ProblemMarkerInfo first = partition(project, main.getLocation());
            ProblemMarkerInfo second = partition(project, main.getLocation());
            ProblemMarkerInfo elsewhere = partition(project, IPath.fromOSString("/no/such/file.c")); //$NON-NLS-1$
            if (linked) {
                workspace.build(IncrementalProjectBuilder.FULL_BUILD, null);
            } else {
                project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
            }
            // Polled, because the move need not have happened when build returns; both markers at
            // the location of main.c must move, not just the first.
            assertTrue(TestRunner.waitUntil(() -> main.equals(first.file) && main.equals(second.file)));
            // This location matches no file, so that marker keeps .ccsproject.
            assertEquals(project.getFile(".ccsproject"), elsewhere.file); //$NON-NLS-1$
        }
    }

    @Test
    public void cleanBuildsAndProjectsWithoutCcsprojectChangeNothing() throws Exception {
        IProject clean = project("clean", true, false); //$NON-NLS-1$
        ProblemMarkerInfo cleaned = partition(clean, clean.getFile("src/main.c").getLocation()); //$NON-NLS-1$
        // A clean build with .ccsproject present must leave its marker in place.
        clean.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
        IProject without = project("without", false, false); //$NON-NLS-1$
        ProblemMarkerInfo withoutCcsproject = partition(without, without.getFile("src/main.c").getLocation()); //$NON-NLS-1$
        // A full build of a project without .ccsproject must leave its marker in place too.
        without.build(IncrementalProjectBuilder.FULL_BUILD, null);
        // The expected result is no change, so nothing is polled; the pending UI events run once
        // so that a queued move would show.
        runUIEvents();
        assertEquals(clean.getFile(".ccsproject"), cleaned.file); //$NON-NLS-1$
        assertEquals(without.getFile(".ccsproject"), withoutCcsproject.file); //$NON-NLS-1$
    }
}
