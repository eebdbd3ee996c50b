package com.ti.ccstudio.errorparser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.custom.StyleRange;
import org.junit.Test;

/**
 * The rules of MarkerHyperlinkGenerator.parseLinks that the shown links rest on.
 */
public class MarkerHyperlinkGeneratorTest {

    ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
    ArrayList<String> urls = new ArrayList<String>();

    String parse(String text) {
        return MarkerHyperlinkGenerator.parseLinks(text, ranges, urls).toString();
    }

    @Test
    public void parseLinksRules() {
        // Two links, in single and double quotes: the ranges count characters of the stripped text.
        assertEquals("a x b yz c", parse("a <a href='u1'>x</a> b <a href=\"u2\">yz</a> c")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList("u1", "u2"), urls); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(2, ranges.get(0).start);
        assertEquals(1, ranges.get(0).length);
        assertEquals(6, ranges.get(1).start);
        assertEquals(2, ranges.get(1).length);

        // Empty link text gives a zero-length range, and the lists hold no earlier link.
        assertEquals("a  b", parse("a <a href='u'></a> b")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList("u"), urls); //$NON-NLS-1$
        assertEquals(0, ranges.get(0).length);

        // An unterminated tag is left as text.
        String unterminated = "a <a href='u'>x"; //$NON-NLS-1$
        assertEquals(unterminated, parse(unterminated));
        assertTrue(ranges.isEmpty() && urls.isEmpty());
    }
}
