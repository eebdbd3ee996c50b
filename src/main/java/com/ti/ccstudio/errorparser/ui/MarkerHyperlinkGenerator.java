package com.ti.ccstudio.errorparser.ui;

import com.ti.ccstudio.app.center.internal.OpenAppCenterLiveAction;
import com.ti.ccstudio.ui.views.actions.OpenViewAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Generates hyperlinks from the text of a marker field.
 * 
 * The text is parsed for &lt;a href=...&gt;...&lt;/a&gt; tags; the tags are stripped
 * and each link becomes an underlined style range with its URL.
 *
 */
public class MarkerHyperlinkGenerator implements IMarkerHyperlinkGenerator {
    /**
     * Marker hyperlink name
     */
    public static final String MARKER_ATTRIBUTE_NAME = "org.eclipse.ui.ide.marker.hyperlinkgenerator";  //$NON-NLS-1$
    
    /**
     * Marker hyperlink name.  Just has "href" as the attribute.
     */
    public static final String MARKER_ATTRIBUTE_VALUE = "href";  //$NON-NLS-1$

    /**
     * Prefix of the key under which the hyperlinks of a cell are stored
     * in the item data; the column index is appended.
     */
    public static final String KEY_LINKS_PREFIX = MARKER_ATTRIBUTE_NAME + '_';

    /**
     * Id of the browser used to open the link documents.
     */
    public static final String MARKER_BROWSER_ID = "org.eclipse.ui.markersView.browser";//$NON-NLS-1$
    public static final int browserStyle = 76;
    public static final String MARKER_BROWSER_TITLE = "Advice";//$NON-NLS-1$
    /**
     * A link whose target is exactly "liveaction:OpenAppCenter" opens App Center instead of a
     * browser.
     */
    public static final String LIVEACTION = "liveaction:";
    public final static String OPEN_APP_CENTER_ACTION = "OpenAppCenter";
    
    public static final String LINK_OR_DETAILS = "linkOrDetails";//$NON-NLS-1$
    
    /**
     * Appended to the values of the <code>MarkerFields.id</code> attribute
     * to create the names of the MarkerFields created by ErrorParser.
     */
    public static final String FIELD_SUFFIX = "_hyperlinks";//$NON-NLS-1$

    
    
    /**
     * styleRanges.get(i) and urlList.get(i) describe the same link. The lists are kept as passed
     * in, not copied.
     */
    protected static class MarkerHyperlink implements IMarkerHyperlinks {
        String displayText;
        ArrayList<StyleRange> styleRanges;
        ArrayList<String> urlList;
        
        protected MarkerHyperlink(String text, ArrayList<StyleRange> styleRangeList, ArrayList<String> urls) {
            displayText = text;
            styleRanges = styleRangeList;
            urlList = urls;
        }

        public String getDisplayText() {
            return displayText;
        }
        
        public ArrayList<StyleRange> getStyleRanges() {
            return styleRanges;
        }

        public void activate(ColumnViewerEditorActivationEvent event, int linkIndex) {
            // Only a double-click selection activates a link; other activation events are ignored.
            if(event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ) {
                activate(linkIndex);
            }
        }
        
        public void activate(int linkIndex) {
            // An index with no link, including a negative one, does nothing.
            if(linkIndex < 0 || linkIndex >= urlList.size()) {
                return;
            }
            
            try {
                String urlString = urlList.get(linkIndex);
                // The suffix must match exactly. Any other "liveaction:" target goes to new URL,
                // which rejects the unknown protocol, so nothing opens.
                if(urlString.startsWith(LIVEACTION) && OPEN_APP_CENTER_ACTION.equals(urlString.substring(LIVEACTION.length()))) {
                    OpenAppCenterLiveAction.openAppCenter(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
                }
                else {
                    // A target that is not a valid URL throws MalformedURLException and no browser
                    // opens.
                    URL url = new URL(urlString);
                    OpenViewAction
                       .openBrowser(url, false, MARKER_BROWSER_ID, browserStyle, MARKER_BROWSER_TITLE, MARKER_BROWSER_TITLE);
                }               
            } 
            catch (MalformedURLException e1) {}            
        }
    }
    
        
    /**
     * Does the <code>MarkerField</code> contain any hyperlinks.
     * 
     * @param item       
     * @param field
     * @return  always true.
     */
    public boolean hasHyperlinks(MarkerItem item, MarkerField field) {
        return true;
    }
    
    /**
     * 
     * @param item
     * @param field
     * @param text the field text to parse
     * @return the hyperlinks.  Caller should not assume the display text is the same length as the 
     * input parameter because the code will strip of the tags. 
     */
    public IMarkerHyperlinks getHyperlinks(MarkerItem item, MarkerField field, String text) {
        
        // parse the links saving them
        // as styled regions
        
        ArrayList<StyleRange> styleRanges = new ArrayList<StyleRange>(1);
        ArrayList<String> urlList = new ArrayList<String>(1);
        StringBuilder sb = parseLinks(text, styleRanges, urlList);
        return new MarkerHyperlink(sb.toString(), styleRanges, urlList);
    }
                 

    /**
     * Parse the text looking for hyperlinks in the following format:
     * <a href='detailed error description webpage url'>'error description'</a>
     * 
     * @param s      not null
     * @param styleRanges cleared and filled with a hot spot for each link found
     * @param urlList cleared and filled with the url of each link found
     * @return the text with the link tags stripped
     */
    protected static StringBuilder parseLinks(String s, ArrayList<StyleRange> styleRanges, ArrayList<String> urlList) {
        StringBuilder sb = new StringBuilder(s.length());
        
    	// Cleared first, so reused lists never carry links from an earlier parse.
    	styleRanges.clear();
    	urlList.clear();
        // Create hot spots for the hyperlinks
        int end = 0;
        // Each marker position is searched only if the previous one was found. A missing one
        // yields -1 and ends the loop, because start >= end, tag2start > start and tag3start >
        // tag2start then fail.
        int start = s.indexOf("<a href=", end); //$NON-NLS-1$
        int tag2start = start >= end ? s.indexOf(">", start+"<a href=".length()) : -1; //$NON-NLS-1$ //$NON-NLS-2$
        int tag3start = tag2start > start ? s.indexOf("</a>", tag2start + ">".length()) : -1; //$NON-NLS-1$ //$NON-NLS-2$
        while (tag3start > tag2start && tag2start > start && start >= end) {
            sb.append(s.substring(end, start)); // copy original string until hyperlink 
            int rangeStart = sb.length();
            sb.append(s.substring(tag2start+">".length(), tag3start));
            // The target lies between "<a href=" and the first following ">". One leading and one
            // trailing quote are removed; the quotes may be single or double and need not match.
            String url = s.substring(start+"<a href=".length(), tag2start).trim(); //$NON-NLS-1$
            if (url.startsWith("\'") || url.startsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            	url = url.substring(1).trim();
            }
            if (url.endsWith("\'") || url.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            	url = url.substring(0, url.length()-1).trim();
            }
            // start is an offset into the stripped text sb. Empty link text gives a zero-length
            // range, which hit testing skips.
            StyleRange sl = new StyleRange(rangeStart, sb.length() - rangeStart, null, null, SWT.ITALIC);
            sl.underline = true;
            sl.underlineStyle = SWT.UNDERLINE_LINK;            
            styleRanges.add(sl);
            urlList.add(url);
            end = tag3start + "</a>".length(); //$NON-NLS-1$
            start = s.indexOf("<a href=", end); //$NON-NLS-1$
            tag2start = start >= end ? s.indexOf(">", start+"<a href=".length()) : -1; //$NON-NLS-1$ //$NON-NLS-2$
            tag3start = tag2start > start ? s.indexOf("</a>", tag2start + ">".length()) : -1; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Text after the last complete link, including any unterminated tag, is copied unchanged.
        sb.append(s.substring(end));
        
        return sb;
    }
    
}
