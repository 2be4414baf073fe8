package com.ti.ccstudio.resource.explorer;

import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * A provider of resource content that the IDE loads: it hands the IDE the package XML files to show.
 */
public interface IResourceContentProvider2 {

    IPath getResourceXMLPath();

    boolean contentChanged();

    List<IPath> getResourceXMLPaths();
}
