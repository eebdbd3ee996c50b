package com.ti.ccstudio.errorparser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The IDE has started the plug-in, and it logs errors to the platform log.
 */
public class ActivatorTest {

    @Test
    public void startsAndLogs() throws Exception {
        Bundle bundle = Platform.getBundle("com.ti.ccstudio.errorparser.ui"); //$NON-NLS-1$
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertSame(bundle, Activator.getDefault().getBundle());
        // Neither the plug-in nor the stand-ins have logged an error since the IDE started.
        Path log = Platform.getLogFileLocation().toFile().toPath();
        String text = Files.exists(log) ? Files.readString(log) : ""; //$NON-NLS-1$
        assertFalse(text, text.matches("(?s).*!ENTRY com\\.ti\\.\\S+ 4 .*")); //$NON-NLS-1$

        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            Exception e = new Exception("cause"); //$NON-NLS-1$
            Activator.log("failed", e); //$NON-NLS-1$
            assertEquals(1, logged.size());
            assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
            assertEquals("failed", logged.get(0).getMessage()); //$NON-NLS-1$
            assertSame(e, logged.get(0).getException());
        } finally {
            Platform.removeLogListener(listener);
        }
    }
}
