package com.ti.ccstudio.resource.explorer.packages;

import org.eclipse.core.runtime.IPath;

/**
 * Does the IDE's part: creates the provider, asks it for its package XML paths and prints them,
 * then whether the content changed. Run it from a folder that stands in for drive C:.
 */
public final class DiscoveryExample {

    public static void main(String[] args) {
        ExternalPackageDiscovery discovery = new ExternalPackageDiscovery();
        for (IPath path : discovery.getResourceXMLPaths()) {
            System.out.println(path.toOSString());
        }
        System.out.println(discovery.contentChanged());
    }
}
