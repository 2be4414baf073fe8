package com.ti.ccstudio.resource.explorer.packages;

import com.ti.ccstudio.internal.resource.explorer.PackageGenerator;
import com.ti.ccstudio.internal.resource.explorer.ResourceExplorerPlugin;
import com.ti.ccstudio.resource.explorer.IResourceContentProvider2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Provider for external package generator. Generates package XML files for StellarisWare
 * installed at C:\StellarisWare and C:\ti\StellarisWare, and for TivaWare folders found in C:\ti.
 */
public final class ExternalPackageDiscovery implements IResourceContentProvider2 {

    enum VERSION_PARSER { stellaris_ware, tiva_ware }

    /**
     * Static and filled by every constructor call; keys are paths, so repeated construction
     * overwrites entries rather than duplicating them. HashMap iteration order is unspecified, so
     * directories are scanned in no fixed order.
     */
    private static Map<IPath, VERSION_PARSER> productDirs = new HashMap<IPath, VERSION_PARSER>();

    private PackageGenerator generator = PackageGenerator.getInstance();
    private boolean contentChanged = false;
    private List<IPath> xmlFiles = null;

    private DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"); //$NON-NLS-1$

    public ExternalPackageDiscovery() {
        // Look for StellarisWare in both C:\StellarisWare and C:\ti\StellarisWare
        productDirs.put(new Path("C:/ti/StellarisWare"), VERSION_PARSER.stellaris_ware); //$NON-NLS-1$
        productDirs.put(new Path("C:/StellarisWare"), VERSION_PARSER.stellaris_ware); //$NON-NLS-1$

        // Look for TivaWare in C:\ti
        Path tiFolderPath = new Path("c:/ti"); //$NON-NLS-1$
        File tiFolder = tiFolderPath.toFile();
        String[] folders = tiFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Case-insensitive match anywhere in the name, e.g. "TivaWare_C_Series".
                if (name.matches("(?i).*tivaware.*")) { //$NON-NLS-1$
                    return true;
                }
                return false;
            }
        });

        // list returns null when c:/ti is missing or not a directory.
        if (folders != null) {
            for (String folder : folders) {
                if (folder != null) {
                    productDirs.put(tiFolderPath.append(folder), VERSION_PARSER.tiva_ware);
                }
            }
        }
    }

    @Override
    public IPath getResourceXMLPath() {
        // Always null; callers get paths from getResourceXMLPaths.
        return null;
    }

    @Override
    public boolean contentChanged() {
        return contentChanged;
    }

    @Override
    public List<IPath> getResourceXMLPaths() {
        // Discovery runs only once; later calls return the same list.
        if (xmlFiles == null) {
            // Holders the anonymous Job reads and writes; done is atomic, as the job and the scan
            // run on different threads. Setting done stops the progress loop and the scan below.
            final AtomicBoolean done = new AtomicBoolean(false);
            final String[] msg = { "" }; //$NON-NLS-1$
            Job progressJob = new Job("Discovering Example Project") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Redraws the task name every 100 ms so the message set by the scan stays
                    // current until done is set.
                    while (!done.get()) {
                        monitor.beginTask("", -1); //$NON-NLS-1$
                        monitor.setTaskName(msg[0]);
                        if (monitor.isCanceled()) {
                            done.set(true);
                            continue;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            continue;
                        }
                    }
                    return Status.OK_STATUS;
                }
            };
            progressJob.schedule();

            xmlFiles = new ArrayList<IPath>();

            for (Map.Entry<IPath, VERSION_PARSER> entry : productDirs.entrySet()) {
                IPath dir = entry.getKey();
                // Cancelling the progress job stops the scan at the next directory. The partial
                // list is kept and, being non-null, is returned on later calls without a rescan.
                if (done.get()) {
                    break;
                }

                if (!dir.toFile().exists()) {
                    continue;
                }

                msg[0] = "Searching for example project in " + dir.toOSString();
                IPath packagePath = generator.getAutoGeneratedPackagePath(dir.lastSegment());
                IPath cacheFolderPath = packagePath.removeLastSegments(1);
                // A missing package file always triggers generation; otherwise the product's
                // version or timestamp decides.
                boolean generate = !packagePath.toFile().exists();
                if (!generate) {
                    // Check version
                    try {
                        VERSION_PARSER value = entry.getValue();
                        if (value == VERSION_PARSER.stellaris_ware) {
                            generate = isStellarisWareVersionChanged(dir, cacheFolderPath);
                        }
                        else if (value == VERSION_PARSER.tiva_ware) {
                            generate = isFolderModified(dir, cacheFolderPath);
                        }
                    } catch (IOException e) {
                        ResourceExplorerPlugin.log(e);
                        // Doing the best to detect StellarisWare update by comparing last modified time on folders
                        generate = isFolderModified(dir, cacheFolderPath);
                    }
                }

                IPath xmlFile = null;
                if (generate) {
                    try {
                        msg[0] = "Generating example project content for " + dir.toOSString();
                        xmlFile = generator.generate(dir, null, new NullProgressMonitor());
                        // Set only when generation succeeds, and never reset to false.
                        contentChanged = true;
                    } catch (IOException e) {
                        ResourceExplorerPlugin.log(e);
                        // Forget the revision and timestamp stored by the check, so the next run
                        // generates again.
                        cacheFolderPath.append(".version").toFile().delete(); //$NON-NLS-1$
                        cacheFolderPath.append(".update").toFile().delete(); //$NON-NLS-1$
                    }
                }
                else {
                    xmlFile = packagePath;
                }

                if (xmlFile != null) {
                    xmlFiles.add(xmlFile);
                }
            }
            // Also ends the progress job's loop when the scan finishes normally.
            done.set(true);
        }

        return xmlFiles;
    }

    /**
     * @param productPath
     * @param cacheFolderPath
     * @return <code>true</code> if StellarisWare version in <code>productPath</code> is different
     *      than one in <code>cacheFolderPath</code>
     */
    private boolean isStellarisWareVersionChanged(IPath productPath, IPath cacheFolderPath) throws IOException {
        // Create .version file if necessary
        File versionFile = cacheFolderPath.append(".version").toFile(); //$NON-NLS-1$
        if (!versionFile.exists()) {
            versionFile.createNewFile();
        }

        // Right now the way to get version is to parse Makefile of StellarisWare
        File makefile = productPath.append("Makefile").toFile(); //$NON-NLS-1$
        if (!makefile.exists()) {
            throw new FileNotFoundException(makefile.getAbsolutePath());
        }

        String versionFileLine = null;
        try (BufferedReader versionFileReader = new BufferedReader(new FileReader(versionFile))) {
            versionFileLine = versionFileReader.readLine();
        }

        String line = null;
        String makefileLine = null;
        try (BufferedReader makefileReader = new BufferedReader(new FileReader(makefile))) {
            while ((line = makefileReader.readLine()) != null) {
                if (line.contains("This is part of revision")) { //$NON-NLS-1$
                    makefileLine = line;
                    break;
                }
            }
        }

        boolean versionChanged = true;
        if (makefileLine != null) {
            // A freshly created .version file is empty, so readLine gives null. The first check
            // therefore always reports a change and stores the revision line.
            versionChanged = !makefileLine.equals(versionFileLine);
            if (versionChanged) {
                // Update version file
                BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
                writer.write(makefileLine);
                writer.close();
            }
        }
        else {
            // No revision line found, so the caller logs this and falls back to comparing folder
            // timestamps.
            throw new EOFException(getClass().getSimpleName() + ": StellarisWare version not found!");
        }

        return versionChanged;
    }

    /**
     * @param productPath
     * @param cacheFolderPath
     * @return <code>true</code> if <code>productPath</code> was modified after the timestamp
     *      stored in <code>cacheFolderPath</code>, or if no readable timestamp is stored yet
     */
    private boolean isFolderModified(IPath productPath, IPath cacheFolderPath) {
        boolean updateTimestampFile = false;

        Date productModifiedDate = new Date(productPath.toFile().lastModified());

        // Timestamp file in the cache folder
        File lastModifiedFile = cacheFolderPath.append(".update").toFile(); //$NON-NLS-1$

        try {
            // Truncate the input of milliseconds
            productModifiedDate = formatter.parse(formatter.format(productModifiedDate));

            if (lastModifiedFile.exists()) {
                String line;
                try (BufferedReader reader = new BufferedReader(new FileReader(lastModifiedFile))) {
                    line = reader.readLine();
                }

                Date packageModifiedDate = formatter.parse(line);
                // Equal times count as unmodified. An empty or unparsable .update file lands in
                // the catch below, which counts the product as modified and rewrites the file.
                updateTimestampFile = productModifiedDate.after(packageModifiedDate);
            }
            else {
                updateTimestampFile = true;
            }
        } catch (Exception e) {
            ResourceExplorerPlugin.log(e);
            updateTimestampFile = true;
        }

        // If product is modified, update the timestamp file
        if (updateTimestampFile) {
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(lastModifiedFile));
                String formattedDate = formatter.format(productModifiedDate);
                writer.write(formattedDate);
                writer.close();
            } catch (Exception e) {
                ResourceExplorerPlugin.log(e);
            }
        }

        return updateTimestampFile;
    }

}
