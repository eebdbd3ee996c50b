/*
 * Renders a marker view column whose text may hold anchor tags. update asks
 * MarkerHyperlinkGenerator to strip the tags, then puts the stripped text and its underlined link
 * ranges on the cell, and stores the hyperlinks object in the row item's data under a per-column
 * key. ProblemsViewDecorator's mouse listener later finds the links for the cell under the pointer
 * through that key, built by getHyperlinksDataKey. paint draws the image and styled text itself,
 * reaching private JFace members by reflection, and falls back to the inherited painting if any
 * step throws.
 */
package com.ti.ccstudio.errorparser.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Styled label provider for marker columns.
 * 
 * 1) This version is not Final
 * 2) It uses MarkerHyperlinkGenerator to turn the hyperlinks
 * in the field text into underlined style ranges.
 */
@SuppressWarnings("restriction")
public class MarkerColumnStyledLabelProvider extends StyledCellLabelProvider {

    /**
     * Field whose value, image and base cell content this provider shows; update lets it fill the
     * cell before the link styling is applied.
     */
    MarkerField field;
    private ResourceManager imageManager;
    protected MarkerHyperlinkGenerator hyperlinkgenerator;

    MarkerColumnStyledLabelProvider(MarkerField mfield) {
        FieldDecorationRegistry.getDefault();
        field = mfield;
        // A local manager over the IDE plugin's resource manager, handed to the field so images it
        // allocates are released when this provider is disposed.
        imageManager = new LocalResourceManager(IDEWorkbenchPlugin
                .getDefault().getResourceManager());
        field.setImageManager(imageManager);
        hyperlinkgenerator = new MarkerHyperlinkGenerator();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.StyledCellLabelProvider#dispose()
     */
    public void dispose() {
        super.dispose();
        // Runs after the superclass dispose so the field's images are freed only once the provider
        // is torn down.
        imageManager.dispose();
    }

    public void update(ViewerCell cell) {
        field.update(cell);
        // Clearing first means ranges and links from an earlier value of this cell do not outlive
        // an update whose text has no links.
        clearStyleRangesAndLinks(cell);
        
        Object element = cell.getElement();
        if(element instanceof MarkerItem) {
            MarkerItem item = (MarkerItem)element;
            String text = field.getValue(item);
            
            // Example: text "See <a href='u'>doc</a>." yields display text "See doc." and one
            // range with start 4 and length 3.
            IMarkerHyperlinks links = hyperlinkgenerator.getHyperlinks(item, field, text);
             if(links != null) {
                ArrayList<StyleRange> styles = links.getStyleRanges();
                // With no links the text set by field.update stays and no links object is stored,
                // so the mouse listener finds nothing in this cell.
                if(styles.size() > 0) {
                    cell.setText(links.getDisplayText());
                    StyleRange[] styleRanges = styles.toArray(new StyleRange[styles.size()]);
                    cell.setStyleRanges(styleRanges);
                    // The key holds the column index, so two link columns of the same row keep
                    // separate links objects.
                    cell.getItem().setData(getHyperlinksDataKey(cell), links);
                }
            }
        }
    }
    
    protected static void clearStyleRangesAndLinks(ViewerCell cell) {
        cell.setStyleRanges(null);
        cell.getItem().setData(getHyperlinksDataKey(cell), null);
    }
    
    /**
     * Example: for column 2 the key is KEY_LINKS_PREFIX followed by "2"; the label provider and
     * the mouse listener must build it the same way.
     */
    static String getHyperlinksDataKey(ViewerCell cell) {
        return new StringBuilder(MarkerHyperlinkGenerator.KEY_LINKS_PREFIX)
            .append(cell.getColumnIndex())
            .toString();
    }
    
    /* (non-Javadoc)
     * 
     * Draws the cell image and the shared text layout, falling back to the
     * default painting if the reflective access fails.
     * 
     * @see org.eclipse.jface.viewers.StyledCellLabelProvider#paint(org.eclipse.swt.widgets.Event,
     * java.lang.Object)
     */
    protected void paint(Event event, Object element) {
        if (!isOwnerDrawEnabled()) {
            return; // no custom draw
        }

        // Any exception in this block, including a failed reflective lookup or call, hands
        // painting to the inherited paint.
        try {
            // ViewerCell's constructor and the row lookup are not public, so the cell for the
            // painted item and column is rebuilt through reflection.
            ViewerCell cell = getViewerCell(event, element);
            
            GC gc = event.gc;

            // Save colors
            Color oldForeground = gc.getForeground();
            Color oldBackground = gc.getBackground();

            Color foreground = cell.getForeground();
            if (foreground != null) {
                gc.setForeground(foreground);
            }
            Color background = cell.getBackground();
            if (background != null) {
                gc.setBackground(background);
            }
            Image image = cell.getImage();
            if (image != null) {
                Rectangle imageBounds = cell.getImageBounds();
                if (imageBounds != null) {
                    Rectangle bounds = image.getBounds();
                    // Centers the image in its slot: a 16-pixel image in a 20-pixel slot gets
                    // offset 2; a wider image gets offset 0 rather than a negative one.
                    int x = imageBounds.x
                            + Math.max(0, (imageBounds.width - bounds.width) / 2);
                    int y = imageBounds.y
                            + Math.max(0, (imageBounds.height - bounds.height) / 2);
                    gc.drawImage(image, x, y);
                }
            }
            Rectangle textBounds = cell.getTextBounds();
            if (textBounds != null) {
                // Draws with the superclass's private shared text layout, obtained by reflection,
                // rather than a layout of its own.
                TextLayout textLayout = getSharedTextLayout(event.display);

                Rectangle layoutBounds = textLayout.getBounds();
                int style = getColumnViewerOwner(cell).getStyle();
                int x = textBounds.x;
                // Example: text bounds x=10, width=100 and layout width 40 give x=70 for right
                // alignment and x=40 for center alignment.
                if (SWT.RIGHT == (style & SWT.RIGHT)) {
                    x = textBounds.x + textBounds.width
                            - textLayout.getBounds().width;
                } else if (SWT.CENTER == (style & SWT.CENTER)) {
                    x = textBounds.x
                            + (textBounds.width - textLayout.getBounds().width)
                            / 2;
                }
                int y = textBounds.y
                        + Math.max(0, (textBounds.height - layoutBounds.height)
                                / 2);
                textLayout.draw(gc, x, y);
            }
            // Restore colors
            gc.setForeground(oldForeground);
            gc.setBackground(oldBackground);
        }
        catch(Exception e) {
            //Should not happen
            super.paint(event, element);
        }
     }
     
     /** 
      * Use reflection to call StyledCellLabelProvider.getSharedTextLayout(Display)
      * This needs to be done because the method is private in StyledCellLabelProvider.
      */
     private TextLayout getSharedTextLayout(Display display) throws Exception {
         // The lookup runs on every paint; the name must match the private superclass method, or
         // NoSuchMethodException sends paint to its fallback.
         Method method = 
             StyledCellLabelProvider.class.getDeclaredMethod("getSharedTextLayout", Display.class); //$NON-NLS-1$
         method.setAccessible(true);
         return (TextLayout) method.invoke(this, display);             
     }
     
     private ViewerCell getViewerCell(Event event, Object element) throws Exception {
         Method method = ColumnViewer.class.getDeclaredMethod(
                 "getViewerRowFromItem", Widget.class); //$NON-NLS-1$
         method.setAccessible(true);
         ViewerRow row = (ViewerRow)method.invoke(getViewer(), event.item);
         
         Constructor<ViewerCell> constructor = ViewerCell.class
                 .getDeclaredConstructor(ViewerRow.class, int.class, Object.class);
         constructor.setAccessible(true);
         // event.index is the column index of the painted cell.
         return constructor.newInstance(row, event.index, element);
     }

     private Widget getColumnViewerOwner(ViewerCell cell) throws Exception {
         Method method = ColumnViewer.class.getDeclaredMethod(
                 "getColumnViewerOwner", int.class); //$NON-NLS-1$
         method.setAccessible(true);
         // The column widget's style supplies the SWT alignment bits that paint checks.
         return (Widget)method.invoke(getViewer(), cell.getColumnIndex());
     }
}
