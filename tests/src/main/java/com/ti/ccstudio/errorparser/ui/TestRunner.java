package com.ti.ccstudio.errorparser.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * When the system property errorparser.tests names test classes, runs them with JUnit on the UI
 * thread once every startup extension has run, prints "N passed, N failed", closes the workbench
 * and exits with 0 when all passed, else 1.
 */
public class TestRunner implements IStartup {

    public void earlyStartup() {
        final String names = System.getProperty("errorparser.tests"); //$NON-NLS-1$
        if (names == null) {
            return;
        }
        new Thread(() -> {
            int status = 1;
            try {
                // The early startup job runs every startup extension, the stand-in hosts among them.
                Job.getJobManager().join("earlyStartup", null); //$NON-NLS-1$
                List<Class<?>> classes = new ArrayList<Class<?>>();
                for (String name : names.split(",")) { //$NON-NLS-1$
                    classes.add(Class.forName(name.trim()));
                }
                Result[] result = new Result[1];
                CountDownLatch done = new CountDownLatch(1);
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                    JUnitCore core = new JUnitCore();
                    core.addListener(new TextListener(System.out));
                    result[0] = core.run(classes.toArray(new Class<?>[classes.size()]));
                    done.countDown();
                });
                done.await();
                int failed = result[0].getFailureCount();
                System.out.println((result[0].getRunCount() - failed) + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
                status = failed == 0 ? 0 : 1;
                PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            System.exit(status);
        }).start();
    }

    /**
     * Runs the UI events until the condition holds, for at most 30 seconds.
     *
     * @return whether the condition holds
     */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Until no event is left: only then does the display run the posted runnables.
            while (display.readAndDispatch()) {
            }
            Thread.sleep(20);
        }
        return true;
    }
}
