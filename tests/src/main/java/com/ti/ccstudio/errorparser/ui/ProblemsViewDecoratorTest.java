/*
 * Checks through the workbench that marker messages holding anchor tags show in the Problems and
 * Markers views as plain text with underlined link ranges. It also checks that hovering a link
 * sets the hand cursor, that pressing a link opens it, and that the links survive the Configure
 * Columns dialog. Each test gets a fresh project named links with three problem markers from
 * createMarkers, and deleteMarkers removes them again with the project. The helpers open a view
 * and take its tree viewer, poll until a row with a given text is laid out, turn a text prefix
 * into a pixel point in that row, and send synthetic mouse events there.
 */
package com.ti.ccstudio.errorparser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Links in the Problems and Markers views, through the views that the stand-in host
 * hands to ProblemsViewDecorator.
 */
public class ProblemsViewDecoratorTest {

    /**
     * The first marker's message with its tags stripped, which is the row text the tests look for;
     * the link texts sit at characters 4 to 13 and 18 to 27.
     */
    static final String SHOWN = "see the advice or App Center."; //$NON-NLS-1$

    IProject project;
    IWorkbenchPage page;
    /**
     * Display.getCurrent() is null off the UI thread, so the test has to be created on the UI
     * thread for timerExec and the cursor checks to work.
     */
    Display display = Display.getCurrent();

    @Before
    public void createMarkers() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("links"); //$NON-NLS-1$
        project.create(null);
        project.open(null);
        IFile advice = project.getFile("a.html"); //$NON-NLS-1$
        advice.create(new ByteArrayInputStream("<p>advice</p>".getBytes()), true, null); //$NON-NLS-1$
        // The first link is the file URI of a.html in single quotes and the second a liveaction
        // URL in double quotes, so both quoting forms reach the views.
        marker("see <a href='" + advice.getLocationURI() + "'>the advice</a> or <a href=\"liveaction:OpenAppCenter\">App Center</a>."); //$NON-NLS-1$ //$NON-NLS-2$
        marker("plain text"); //$NON-NLS-1$
        // A link with an href that the hover test presses to check that nothing opens and nothing
        // is logged.
        marker("bad <a href='no such'>x</a> link"); //$NON-NLS-1$
    }

    @After
    public void deleteMarkers() throws Exception {
        // Deleting the project also removes its markers, so each test starts from the same three
        // rows.
        project.delete(true, null);
    }

    void marker(String message) throws Exception {
        // The markers go on the project itself with error severity, so they show as error rows in
        // both views.
        project.createMarker(IMarker.PROBLEM, Map.of(IMarker.MESSAGE, message, IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
    }

    TreeViewer open(String viewId) throws Exception {
        IViewPart view = page.showView(viewId);
        // The view's tree viewer, taken through ProblemsViewDecorator.getDataMember under the name
        // viewer.
        return (TreeViewer) ProblemsViewDecorator.getDataMember(view, "viewer"); //$NON-NLS-1$
    }

    static TreeItem find(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            // Searches depth first over rows and their children, comparing the whole text of
            // column 0, and gives the first match, or null when no row matches.
            TreeItem found = text.equals(item.getText(0)) ? item : find(item.getItems(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static TreeItem waitForItem(TreeViewer viewer, String text) throws Exception {
        TreeItem[] found = new TreeItem[1];
        // Polls through TestRunner.waitUntil and fails with the text as the message; the
        // one-element array carries the row out of the lambda. expandAll runs on every poll
        // because rows under a collapsed parent have no TreeItem yet, and new rows may arrive
        // between polls.
        assertTrue(text, TestRunner.waitUntil(() -> {
            viewer.expandAll();
            // Found, and laid out where the tree hits it.
            return (found[0] = find(viewer.getTree().getItems(), text)) != null
                    && viewer.getTree().getItem(after(found[0], "s")) == found[0]; //$NON-NLS-1$
        }));
        return found[0];
    }

    /**
     * The point in the middle of the text height, just after the prefix of the item's text.
     */
    static Point after(TreeItem item, String prefix) {
        GC gc = new GC(item.getParent());
        gc.setFont(item.getFont(0));
        int width = gc.textExtent(prefix).x;
        // The GC holds a native resource, so it is disposed once the width is known.
        gc.dispose();
        Rectangle bounds = item.getTextBounds(0);
        // For example, text bounds at x 40, y 20 with height 18 and a prefix 70 pixels wide give
        // the point (110, 29).
        return new Point(bounds.x + width, bounds.y + bounds.height / 2);
    }

    static void mouse(Tree tree, int type, Point point) {
        Event event = new Event();
        event.button = 1;
        event.x = point.x;
        event.y = point.y;
        // Calls the tree's listeners directly rather than posting an OS event, so only listeners
        // added to the tree see it.
        tree.notifyListeners(type, event);
    }

    /**
     * The item shows the text without tags, with the two link texts underlined.
     */
    static void assertLinksShown(TreeViewer viewer) throws Exception {
        // The first column must carry the styled label provider, or the row would not be drawn
        // with link ranges.
        assertTrue(viewer.getLabelProvider(0) instanceof MarkerColumnStyledLabelProvider);
        TreeItem item = waitForItem(viewer, SHOWN);
        ViewerCell cell = viewer.getCell(after(item, "s")); //$NON-NLS-1$
        StyleRange[] ranges = cell.getStyleRanges();
        // There is exactly one range per link, in text order; the offsets count characters of the
        // stripped text, so substrings of SHOWN give the link texts.
        assertEquals(2, ranges.length);
        assertEquals("the advice", SHOWN.substring(ranges[0].start, ranges[0].start + ranges[0].length)); //$NON-NLS-1$
        assertEquals("App Center", SHOWN.substring(ranges[1].start, ranges[1].start + ranges[1].length)); //$NON-NLS-1$
        assertTrue(ranges[0].underline && ranges[1].underline);
        // A message without tags gets no style ranges at all: null, not an empty array.
        assertNull(viewer.getCell(after(waitForItem(viewer, "plain text"), "p")).getStyleRanges()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Test
    public void linksShownInProblemsAndMarkersViews() throws Exception {
        // The same checks run in the Problems view and in the view with the second id.
        assertLinksShown(open(IPageLayout.ID_PROBLEM_VIEW));
        assertLinksShown(open("org.eclipse.ui.views.AllMarkersView")); //$NON-NLS-1$
    }

    int browsers(String title) {
        int count = 0;
        for (IViewReference view : page.getViewReferences()) {
            count += "org.eclipse.ui.browser.view".equals(view.getId()) && title.equals(view.getTitle()) ? 1 : 0; //$NON-NLS-1$
        }
        return count;
    }

    @Test
    public void hoverShowsHandAndPressOpensLink() throws Exception {
        TreeViewer viewer = open(IPageLayout.ID_PROBLEM_VIEW);
        Tree tree = viewer.getTree();
        TreeItem item = waitForItem(viewer, SHOWN);
        // This prefix ends inside the first link text, so the point falls on the advice link.
        Point advice = after(item, "see the adv"); //$NON-NLS-1$
        mouse(tree, SWT.MouseMove, advice);
        assertSame(display.getSystemCursor(SWT.CURSOR_HAND), tree.getCursor());
        mouse(tree, SWT.MouseMove, after(item, "se")); //$NON-NLS-1$
        // Over "see", outside any link, the cursor goes back to null, the tree's default.
        assertNull(tree.getCursor());

        // The listener collects every platform log entry while the links are pressed, and the
        // finally block removes it even when an assert fails.
        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            int views = page.getViewReferences().length;
            // Pressing on the x of that link must open no view and log nothing.
            mouse(tree, SWT.MouseDown, after(waitForItem(viewer, "bad x link"), "bad ")); //$NON-NLS-1$ //$NON-NLS-2$
            assertEquals(views, page.getViewReferences().length);
            assertTrue(logged.isEmpty());

            mouse(tree, SWT.MouseDown, after(item, "see the advice or App Ce")); //$NON-NLS-1$
            assertEquals(1, logged.size());
            assertEquals(IStatus.INFO, logged.get(0).getSeverity());

            assertEquals(0, browsers("Advice")); //$NON-NLS-1$
            // The browser view titled Advice may appear after the press returns, so the count is
            // polled.
            mouse(tree, SWT.MouseDown, advice);
            assertTrue(TestRunner.waitUntil(() -> browsers("Advice") == 1)); //$NON-NLS-1$
        } finally {
            Platform.removeLogListener(listener);
        }
    }

    @Test
    public void configureColumnsKeepsLinks() throws Exception {
        TreeViewer viewer = open(IPageLayout.ID_PROBLEM_VIEW);
        IViewPart view = page.findView(IPageLayout.ID_PROBLEM_VIEW);
        // Activated so that the command runs with the Problems view as the active part.
        page.activate(view);
        // Presses OK in the Configure Columns dialog once it is open.
        display.timerExec(100, new Runnable() {
            public void run() {
                Shell shell = display.getActiveShell();
                // Polls every 100 ms until the active shell has a default button, then selects
                // that button. The timer is set first because the command's dialog keeps
                // executeCommand from returning until the dialog closes.
                if (shell != null && shell.getDefaultButton() != null) {
                    shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                } else {
                    display.timerExec(100, this);
                }
            }
        });
        view.getSite().getService(IHandlerService.class).executeCommand(ProblemsViewDecorator.configureCmdId, null);
        // The viewer taken before the dialog is checked again, so the links must still be shown on
        // its first column after OK.
        assertLinksShown(viewer);
    }
}
