package com.ti.ccstudio.errorparser.ui;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.custom.StyleRange;

/**
 * The text of a marker field  (e.g. {@link IMarker#MESSAGE} gets converted to this object
 * by having a {@link IMarkerHyperlinkGenerator} generate it.
 * <p>
 * A new copy of the object is created each time it is created from a {@link IMarkerHyperlinkGenerator}.
 *
 */
public interface IMarkerHyperlinks {
    
    /**
     * The field text with the link tags removed. Style range offsets count characters in this
     * string, not in the raw field text.
     */
    public String getDisplayText();   
    public ArrayList<StyleRange> getStyleRanges();
    /**
     * linkIndex is the position of the link's range in getStyleRanges(); the same position selects
     * its target.
     */
    public void activate(ColumnViewerEditorActivationEvent event, int linkIndex);
    public void activate(int linkIndex);
}
