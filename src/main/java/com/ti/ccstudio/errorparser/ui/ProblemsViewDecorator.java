/*
 * Adds clickable links to the severity-and-description and all-severity columns of marker support
 * views. When such a view opens, handlePartOpened reads the view's private tree viewer by
 * reflection, puts a MarkerColumnStyledLabelProvider on each matching column, and attaches a mouse
 * listener that shows a hand cursor over a link and activates it on mouse down. One shared
 * execution listener on the configure-columns command records the active marker view before the
 * command runs and reapplies the providers after it succeeds. The mouse listener locates links
 * through the hyperlinks object the label provider stores in each tree item's data.
 */
package com.ti.ccstudio.errorparser.ui;

import com.ti.ccstudio.ui.internal.decorations.IDecorationDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * Problems view Decorator UI class
 * 
 * Automatically create a MarkerColumnStyledLabelProvider for the severity and
 * description columns of a marker support view.
 */

@SuppressWarnings("restriction")
public class ProblemsViewDecorator implements IDecorationDelegate {
    
    /**
     * A single instance serves every opened marker view; dispose removes this same instance from
     * the command.
     */
    MyExecutionListener execlistener = new MyExecutionListener();
    
    static class MyExecutionListener implements IExecutionListener {
        /**
         * Written in preExecute and read in postExecuteSuccess, linking the two halves of one
         * command run; null when the active part is no marker view, so nothing is reapplied.
         */
        MarkerSupportView view;
        
        public void notHandled(String commandId, NotHandledException exception) {}
        public void postExecuteFailure(String commandId, ExecutionException exception) { }
        public void postExecuteSuccess(String commandId, Object returnValue) {
            if(view != null)
                adjustLabelProviders(view);
        }
        public void preExecute(String commandId, ExecutionEvent event) {
            IWorkbenchPart part = HandlerUtil.getActivePart(event);
            if(part instanceof MarkerSupportView) {
                view = ((MarkerSupportView)part);
            }
            else {
                view = null;
            }
        }        
    }
    
    /**
     * Tracks the mouse over the hyperlinks of the tree: shows a hand cursor
     * over a link and activates the link on mouse down.
     *
     */
    static class MyHyperlinkListener implements DisposeListener, MouseListener, MouseTrackListener, MouseMoveListener {
        TreeViewer viewer;
        TextLayout cachedTextLayout;
        
        /**
         * After construction only the tree's listener lists refer to this object; widgetDisposed
         * releases it.
         */
        MyHyperlinkListener(TreeViewer treeViewer) {
            viewer = treeViewer;
            Tree tree = viewer.getTree(); 
            if(tree != null) {
                tree.addMouseListener(this);
                tree.addMouseMoveListener(this);
                tree.addMouseTrackListener(this);
                tree.addDisposeListener(this);        
            }
        }

        /**
         * The cached TextLayout is an SWT resource and must be disposed explicitly; listener
         * removal errors are ignored, and clearing viewer makes later events find no cell.
         */
        public void widgetDisposed(DisposeEvent e) {
            if (cachedTextLayout != null) {
                cachedTextLayout.dispose();
                cachedTextLayout = null;
            }
            try {
                Tree tree = viewer.getTree();
                tree.removeMouseListener(this);
                tree.removeMouseMoveListener(this);
                tree.removeMouseTrackListener(this);
                tree.removeDisposeListener(this);
            }
            catch (Exception e1) {
                // Ignore              
            }
            viewer = null;            
        }
        
        /**
         * Created lazily once per listener with the tree control's text direction and reused for
         * every mouse event; returns null once the viewer is gone.
         */
        private TextLayout getSharedTextLayout(Display display) {
            if (cachedTextLayout == null && viewer != null) {
                int orientation= viewer.getControl().getStyle() & (SWT.RIGHT_TO_LEFT | SWT.LEFT_TO_RIGHT);
                cachedTextLayout = new TextLayout(display);
                cachedTextLayout.setOrientation(orientation);
            }
            return cachedTextLayout;
        }
        
        /**
         * 
         * @param layout configured with ViewerCell
         * @return The difference in width between the original text with applied 
         * styles and after having StyleRanges that change the font
         */
        private static int updateTextLayout(TextLayout layout, ViewerCell cell) {
            // Resets styles over the whole text so ranges from a previously measured cell do not
            // carry over.
            layout.setStyle(null, 0, Integer.MAX_VALUE);
            layout.setText(cell.getText());
            layout.setFont(cell.getFont());
            int originalTextWidth = layout.getBounds().width;
            
            boolean containsOtherFont= false;
            StyleRange[] styleRanges= cell.getStyleRanges();
            if (styleRanges != null) {
                for (int i= 0; i < styleRanges.length; i++) {
                    StyleRange curr= styleRanges[i];
                    // TextLayout style ends are inclusive: a range with start 4 and length 3
                    // covers characters 4 to 6.
                    layout.setStyle(curr, curr.start, curr.start + curr.length - 1);
                    if (curr.font != null) {
                        containsOtherFont= true;
                    }
                }
            }
            
            int textWidthDelta = 0;
            if (containsOtherFont) {
                // font styles: text may not fit inside text bounds
                textWidthDelta = layout.getBounds().width - originalTextWidth;
            }
            return textWidthDelta;
        }

        /**
         * Returns the links object when the pointer is over one of its ranges and writes that
         * range's index into styleRangeIndex[0]; otherwise returns null and leaves the index
         * untouched.
         */
        IMarkerHyperlinks findHyperlink(MouseEvent e, int styleRangeIndex[]) {
            final Point point = new Point(e.x, e.y);
            final ViewerCell cell = viewer != null ? viewer.getCell(point) : null;
            if(cell == null)
                return null;            
            
            // Does the item have links with position of each character?
            final String key = MarkerColumnStyledLabelProvider.getHyperlinksDataKey(cell);
            // Set by MarkerColumnStyledLabelProvider.update under the same per-column key, or
            // cleared to null when the cell has no links.
            final Object data = cell.getItem().getData(key);
            if(!(data instanceof IMarkerHyperlinks))
                return null;
            final IMarkerHyperlinks links = (IMarkerHyperlinks)data;            
            final ArrayList<StyleRange> styleRanges = links.getStyleRanges();
            if(styleRanges == null || styleRanges.size() < 1)
                return null;
            
            // Is the mouse hovering over a link?
            final Rectangle textBounds = cell.getTextBounds();
            if(textBounds == null) {
                return null;
            }
            TextLayout textLayout = null; 
            int x = 0, y = 0;
            for(int i = 0; i < styleRanges.size(); ++i) {
                final StyleRange stylerange = styleRanges.get(i);
                final int start = stylerange.start;
                final int end = stylerange.start + stylerange.length - 1;
                // Skips ranges with a negative start or zero length, which have no characters to
                // hit-test.
                if(start < 0 || end < start)
                    continue;

                // The layout is filled and positioned only once per call, on the first usable
                // range.
                if(textLayout == null) {
                    textLayout = getSharedTextLayout(e.display);
                    MyHyperlinkListener.updateTextLayout(textLayout, cell);                        
                    final Rectangle layoutBounds = textLayout.getBounds();
                    x = textBounds.x;
                    // Same vertical centering as the label provider's paint, so hit areas line up
                    // with the drawn text.
                    y = textBounds.y + Math.max(0, (textBounds.height - layoutBounds.height) / 2);           
                }
                
                // Converts layout coordinates to tree coordinates: characters at layout x=28 in
                // text bounds starting at x=40 are tested at x=68.
                Rectangle bounds = textLayout.getBounds(start, end);
                bounds.x += x;
                bounds.y += y;
                final boolean inside = bounds.contains(point);
                if(inside) {
                    if(styleRangeIndex != null && styleRangeIndex.length > 0) {
                        styleRangeIndex[0] = i;
                    }
                    return links;
                }
            }
            
            // The pointer is inside the cell but over none of its links.
            return null;
        }
        
        public void mouseHover(MouseEvent e) {
        }

        public void mouseExit(MouseEvent e) {
            // Leaving the tree clears any hand cursor set by mouseMove.
            if(e.widget instanceof Control) {
                Control control = (Control)e.widget;
                control.setCursor(null);
            }
        }

        public void mouseEnter(MouseEvent e) {
        }

        public void mouseMove(MouseEvent e) {
            if(e.widget instanceof Control) {
                Control control = (Control)e.widget;
                // The index starts at 0, and findHyperlink writes it only when it returns links.
                final int[] index = new int[1];
                IMarkerHyperlinks links = findHyperlink(e, index);
                if(links != null && index[0] >= 0) {
                    control.setCursor(e.display.getSystemCursor(SWT.CURSOR_HAND));
                }
                else {
                    // Null gives the control its default cursor back when the pointer moves off a
                    // link.
                    control.setCursor(null);
                }
            }
        }

        public void mouseUp(MouseEvent e) {}

        public void mouseDown(MouseEvent e) {
            final int[] index = new int[1];
            IMarkerHyperlinks links = findHyperlink(e, index);
            if(links != null && index[0] >= 0) {
                // MarkerHyperlink.activate ignores an index outside its URL list and otherwise
                // opens the link in a browser or runs the live action.
                links.activate(index[0]);
            }            
        }
        
        public void mouseDoubleClick(MouseEvent e) {}        
    }
    
    public void init(IWorkbenchWindow window) {
    }

    /**
     * Removes the command listener that handlePartOpened registered on the global command.
     */
    public void dispose() {
        // Uses the workbench-level command service because no view site is at hand here.
        ICommandService cmdsvc = PlatformUI.getWorkbench().getService(ICommandService.class);
        if(cmdsvc != null)
            cmdsvc.getCommand(configureCmdId).removeExecutionListener(execlistener);
    }
    
    /**
     * Installs the hyperlink label providers and listeners on a marker support view
     * and re-applies the label providers whenever its columns are configured.
     * 
     */
    public void handlePartOpened(IWorkbenchPart part) {
        if(part instanceof MarkerSupportView) {
            MarkerSupportView pv = (MarkerSupportView)part;
            // Null when the view has no TreeViewer in a "viewer" field; the command listener is
            // still added below.
            TreeViewer viewer = adjustLabelProviders(pv);
            if(viewer != null) {
                // Set up hyperlink listeners
                new MyHyperlinkListener(viewer);                
            }
            IWorkbenchPartSite site = pv.getSite();           
            if(site != null) {
                ICommandService cmdsvc = site.getService(ICommandService.class);
                if(cmdsvc != null) {
                    // Each opened marker view adds the same shared listener to the
                    // configure-columns command.
                    Command cmd = cmdsvc.getCommand(configureCmdId);
                    if(cmd != null) 
                        cmd.addExecutionListener(execlistener);
                }
            }            
        }
    }
    
    
    /**
     * Marker field ids whose columns get the link-aware label provider; configureCmdId names the
     * command after which providers are reapplied.
     */
    static String severityAndDescriptionFieldId = "org.eclipse.ui.ide.severityAndDescriptionField";
    static String allSeverityFieldId = "org.eclipse.ui.ide.allSeverityField";
    static String configureCmdId = "org.eclipse.ui.ide.configureColumns"; 
    
    /**
     * Update the viewer Labelproviders
     * 
     * @param mview      Assumed not to be null
     * @return   The viewer if successful. Otherwise null.
     */
    static TreeViewer adjustLabelProviders(MarkerSupportView mview) {
        // The view keeps its viewer in a non-public field, read here by walking the class
        // hierarchy.
        Object data = getDataMember(mview, "viewer");
        if(!(data instanceof TreeViewer)) {
            return null;
        }
        TreeViewer viewer = (TreeViewer)data;
            
        Tree tree = viewer.getTree();
        TreeColumn []columns = tree != null ? tree.getColumns() : null; 
        
        boolean changed = false;
        if(columns != null) {
            for(int i = 0; i < columns.length; ++i) {
                // Columns without a MarkerField under "MARKER_FIELD" are left alone.
                MarkerField mf = (MarkerField)columns[i].getData("MARKER_FIELD");
                if(mf != null) {
                    IConfigurationElement cfgelement = mf.getConfigurationElement();
                    if(cfgelement != null) {
                        String id = cfgelement.getAttribute("id"); 
                        if(severityAndDescriptionFieldId.equals(id) || allSeverityFieldId.equals(id)) {
                            ViewerColumn viewercolumn = 
                                (ViewerColumn)columns[i].getData("org.eclipse.jface.columnViewer");
                            if(viewercolumn != null) {                                
                                // A new provider is made on each call, so every reapply after
                                // configuring columns installs fresh providers.
                                MarkerColumnStyledLabelProvider labelprovider = 
                                    new MarkerColumnStyledLabelProvider(mf);
                                viewercolumn.setLabelProvider(labelprovider);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        
        if(changed) {
            // Refreshes only when a provider was replaced, so the cells are redrawn with the link
            // styling.
            viewer.refresh();
        }
        
        // Returned even when no column matched, so handlePartOpened still installs the mouse
        // listener.
        return viewer;
    }
    
    /**
     * Searches the runtime class, then each superclass, for a field of that name;
     * NoSuchFieldException moves one class up, any other exception returns null, and null also
     * comes back when no class declares it.
     */
    static Object getDataMember(Object instance, String fieldname) {
        Field f = null;
        Class<?> clazz = instance.getClass();
        while(clazz != null) {
            try {
                f = clazz.getDeclaredField(fieldname);
                if(f == null)
                    clazz = clazz.getSuperclass();
                else {
                    f.setAccessible(true);
                    return f.get(instance);
                }
            } 
            catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
            catch (Exception e) {
                return null;
            }            
        }
        
        return null;      
    }

    public void handlePartActivated(IWorkbenchPart part) {}
    public void handlePartDeactivated(IWorkbenchPart part) {}    
    /**
     * Releases a closed view held by the command listener; the listener stays for the other
     * marker views.
     */
    public void handlePartClosed(IWorkbenchPart part) {
        // Compared by identity; closing any other part leaves the recorded view in place.
        if(execlistener.view == part)
            execlistener.view = null;
    }
    public void handlePartHidden(String id) {}
    public void handlePartShown(String id) {}
        
}
