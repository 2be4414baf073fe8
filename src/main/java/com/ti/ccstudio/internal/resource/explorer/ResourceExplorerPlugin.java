package com.ti.ccstudio.internal.resource.explorer;

/**
 * The plug-in's log. With no IDE around, errors go to standard error.
 */
public final class ResourceExplorerPlugin {

    private ResourceExplorerPlugin() {
    }

    public static void log(Throwable e) {
        e.printStackTrace();
    }
}
