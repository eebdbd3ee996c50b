/*
 * After a non-clean build of a project that contains a .ccsproject file, problem markers in the
 * CDT build console that point at .ccsproject are redirected to a file in the same project whose
 * location matches the marker's external path. The console manager's project map and each
 * partitioner's partition list are private, so both are read through reflection. The work runs
 * later on the display thread, and any failure is logged.
 */
package com.ti.ccstudio.errorparser.ui;

import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.ProblemMarkerInfo;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsoleManager;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePartition;
import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePartitioner;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("restriction")
public class ProjectStateListener extends AProjectStateAdapter
{

    @Override
    public void onProjectBuild_Post( ICProjectDescription prjCpiInfo, int cdtBuildType ) throws CoreException
    {
        final IProject project = prjCpiInfo.getProject();
        // Clean builds skip the remapping entirely.
        if( cdtBuildType != IncrementalProjectBuilder.CLEAN_BUILD )
        {
            final IResource ccsProjectFile = project.getFile( ".ccsproject" ); //$NON-NLS-1$
            // Only projects that contain .ccsproject are handled; the runnable keeps this handle
            // to compare against each marker's file.
            if( ccsProjectFile.exists() )
            {
                // asyncExec queues the work on the display thread and returns at once, so the
                // partitions are read after this method has finished.
                Display.getDefault().asyncExec( new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            BuildConsoleManager consoleManager = (BuildConsoleManager) CUIPlugin.getDefault().getConsoleManager();
                            // If the private field is named differently, NoSuchFieldException
                            // reaches the catch below and no marker changes.
                            Field declaredField = BuildConsoleManager.class.getDeclaredField( "fConsoleMap" ); //$NON-NLS-1$
                            declaredField.setAccessible( true );
                            Map<IProject, BuildConsolePartitioner> consoleMap = (Map<IProject, BuildConsolePartitioner>) declaredField.get( consoleManager );
                            // A null partitioner means this project has no console output, so
                            // there is nothing to remap.
                            BuildConsolePartitioner part = consoleMap.get( project );
                            if( part != null )
                            {
                                declaredField = BuildConsolePartitioner.class.getDeclaredField( "fPartitions" ); //$NON-NLS-1$
                                declaredField.setAccessible( true );
                                List<BuildConsolePartition> partitions = (List<BuildConsolePartition>) declaredField.get( part );
                                for( BuildConsolePartition p : partitions )
                                {
                                    ProblemMarkerInfo marker = p.getMarker();
                                    // A marker needs both a resolved file and an external path to
                                    // be redirected.
                                    if( marker != null && marker.externalPath != null && marker.file != null )
                                    {
                                        // Only markers now attached to .ccsproject are moved; the
                                        // external path gives the location to look up.
                                        if( marker.file.equals( ccsProjectFile ) )
                                        {
                                            // One location can map to several workspace files, for
                                            // example through linked resources; if files holds a
                                            // match in another project and one in this project,
                                            // only the one in this project is used.
                                            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI( CTIProjectCoreUtils.asURI( marker.externalPath ) );
                                            for( IFile file : files )
                                            {
                                                if( file.getProject() == project )
                                                {
                                                    // The ProblemMarkerInfo is changed in place, so the
                                                    // partition keeps the same object with the new file.
                                                    marker.file = file;
                                                    //only change the first file we find in the project.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch( Exception e )
                        {
                            // Partitions changed before the exception keep their new file, and
                            // later ones stay unchanged.
                            Activator.log( e );
                        }
                    }
                } );
            }
        }
    }
}
