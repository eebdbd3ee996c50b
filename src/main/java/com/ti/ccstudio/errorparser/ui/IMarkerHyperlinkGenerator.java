package com.ti.ccstudio.errorparser.ui;

import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Turns the text of a marker field into {@link IMarkerHyperlinks}.
 *
 */
public interface IMarkerHyperlinkGenerator {

    /**
     * Does the <code>MarkerField</code> contain any hyperlinks.
     */
    public boolean hasHyperlinks(MarkerItem item, MarkerField field);

    /**
     * @param text the field text to parse
     * @return a new copy of the hyperlinks of the text.
     */
    public IMarkerHyperlinks getHyperlinks(MarkerItem item, MarkerField field, String text);
}
