/*
 * Stand-in for the project utilities of the vendor's project core plug-in, which are not
 * available here.
 */
package com.ti.common.project.core.util;

import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;

/**
 * Project utilities.
 */
public class CTIProjectCoreUtils {

    /**
     * @return the file URI of a file-system location.
     */
    public static URI asURI(IPath location) {
        return URIUtil.toURI(location);
    }
}
