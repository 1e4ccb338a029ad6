/*
 * Copies, deletes, unpacks and packs files and directory trees for build tasks. Copying and
 * deleting recurse through directories, and single files are copied by Ant's FileUtils.
 * copyAndRename builds on both to keep a prefixed backup of an existing destination before
 * replacing it. unzip expands a ZIP archive into a directory and skips entries whose resolved path
 * falls outside it. writeToJarOutputStream walks a directory tree into a caller-supplied jar
 * stream, naming entries relative to a prefix directory, while getDestDir and
 * truncateFileExtension derive an extract directory from an archive's name.
 */
package com.garderen.portal.ant.external.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.util.FileUtils;

public class PortletFileUtils
{
    /**
     * Example: archive /dist/portal.war with parent /tmp gives /tmp/portal.
     */
    public static File getDestDir(File file, File destDirParent)
    {
        File destDir = new File(destDirParent,
                                truncateFileExtension(file));

        return destDir;
    }

    /**
     * Drops everything from the last dot on, so a.b.war becomes a.b. The name must contain a dot,
     * because lastIndexOf returns -1 otherwise and substring(0, -1) throws.
     */
    public static String truncateFileExtension(File file)
    {
        String filename = file.getName();
        int end = filename.lastIndexOf(".");

        String truncatedfilename = filename.substring(0,
                                                      end);

        return truncatedfilename;
    }

    /**
     * When destination exists, it is copied to the prefix plus its name in the same directory,
     * replacing any earlier backup there, then deleted, and only then is source copied in. With
     * prefix old_ and destination deploy/app.war, the old file ends up as deploy/old_app.war. The
     * backup is written before the original is removed, and removing the original first keeps a
     * directory copy from mixing with stale contents.
     */
    public static void copyAndRename(File source, File destination,
            String prefix) throws IOException
    {
        if (destination.exists())
        {
            String renamedFileName = prefix
                                     + destination.getName();

            // get a File by this name
            File renamedFile = new File(destination.getParentFile(),
                                        renamedFileName);

            // if it exists already, rip it out like bad tartar.
            if (renamedFile.exists())
            {
                deleteFileOrDir(renamedFile);
            }

            // copy the existing file to the new File with the prefix
            copyFileOrDir(destination,
                          renamedFile);

            // get the old one out of there.
            deleteFileOrDir(destination);

            // finally, copy 'er in
            copyFileOrDir(source,
                          destination);
        }
        else
        {
            // just copy the file or dir
            copyFileOrDir(source,
                          destination);
        }
    }

    /**
     * Directories go through the recursive copyDir; anything else is copied as one file by Ant's
     * FileUtils.
     */
    public static void copyFileOrDir(File source, File destination)
            throws IOException
    {
        if (source.isDirectory())
        {
            copyDir(source,
                    destination);
        }
        else
        {
            FileUtils.newFileUtils().copyFile(source,
                                              destination);
        }
    }
    
    /**
     * Directories are removed bottom-up through deleteDir, and a plain file is deleted directly.
     */
    public static void deleteFileOrDir(File file) throws IOException
    {
        if (file.isDirectory())
        {
            deleteDir(file);
        }
        else
        {
            file.delete();
        }
    }

    /**
     * Uses listFiles as the directory test. It returns null for a plain file, which is then
     * copied, and an array for a directory, whose children are copied one by one to matching paths
     * under destination. An empty directory gives an empty array, so nothing is created for it at
     * the destination.
     */
    public static void copyDir(File source, File destination)
            throws IOException
    {
        File[] children = source.listFiles();

        if (null != children)
        {
            // it's  drectory
            for (int i = 0; i < children.length; i++)
            {
                // copy all of the children
                copyDir(children[i],
                        new File(destination, children[i].getName()));
            }
        }
        else
        {
            // just file contents
            FileUtils.newFileUtils().copyFile(source,
                                              destination);
        }

    }

    /**
     * Children are removed depth-first before the directory itself, since File.delete cannot
     * remove a directory that still has entries. A plain file gets null from listFiles and is
     * deleted directly.
     */
    public static void deleteDir(File directory) throws IOException
    {
        File[] children = directory.listFiles();

        if (null != children)
        {
            for (int i = 0; i < children.length; i++)
            {

                deleteDir(children[i]);
            }

            //and delete myself.
            directory.delete();
        }
        else
        {
            // it's a file, delete it!
            directory.delete();
        }
    }

    /**
     * Each entry is written to destDir plus its stored name. Directory entries become directories,
     * while file entries get any missing parents created and their bytes streamed in, overwriting
     * an existing file of that name.
     */
    public static void unzip(File file, File destDir) throws IOException
    {
        // does the destDir exist?
        if (!destDir.exists())
        {
            // create it
            destDir.mkdirs();
        }

        ZipFile zipFile = new ZipFile(file);

        Enumeration entries = zipFile.entries();

        ZipEntry entry = null;

        // Canonical form resolves .. segments and symbolic links, so the containment check below
        // compares real locations.
        String destRoot = destDir.getCanonicalPath();

        while (entries.hasMoreElements())
        {
            entry = (ZipEntry) entries.nextElement();

            String pathAndName = destDir.getAbsolutePath() + File.separator
                                 + entry.getName();

            File destDirORFile = new File(pathAndName);

            // skip entries that would end up outside of destDir
            String destPath = destDirORFile.getCanonicalPath();
            // With root /out, an entry ../etc/x resolves outside and is skipped. The separator
            // suffix keeps a sibling such as /out2/x from passing as a prefix match of /out.
            if (!destPath.equals(destRoot)
                    && !destPath.startsWith(destRoot + File.separator))
            {
                continue;
            }

            if (entry.isDirectory())
            {
                // create the directory in the system
                destDirORFile.mkdirs();

            }
            else
            {
                // if this file doesn't exist, make a new one
                if (!destDirORFile.exists())
                {
                    File parent = destDirORFile.getParentFile();

                    // if the parent doesn't exist, make it
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }

                    destDirORFile.createNewFile();
                }

                // copyInputStream closes both the entry stream and the file stream once the entry
                // is copied.
                copyInputStream(zipFile.getInputStream(entry),
                                new BufferedOutputStream(
                                        new FileOutputStream(destDirORFile)));

            }
        }

        zipFile.close();
    }

    /**
     * Adds every file and subdirectory under directoryToJar to jos, naming each by its path
     * relative to prefixFile with forward slashes, and leaves the stream open for the caller to
     * finish. prefixFile must be directoryToJar itself or one of its ancestors, because each name
     * is cut from the child's absolute path at that prefix's length plus one separator.
     */
    public static void writeToJarOutputStream(File directoryToJar,
                                              File prefixFile, JarOutputStream jos) throws IOException
    {
        File[] kids = directoryToJar.listFiles();

        File currentChildFile = null;

        for (int i = 0; i < kids.length; i++)
        {
            currentChildFile = kids[i];

            // strip the prefix directory from the absolute path
            String currentChildPath = currentChildFile.getAbsolutePath();
            // Example: prefixFile /build/app and child /build/app/WEB-INF/web.xml leave
            // WEB-INF/web.xml, and cutting at the last web.xml leaves the directory part WEB-INF/.
            String prefix = currentChildPath.substring(prefixFile.getAbsolutePath()
                                                       .length()
                                                       + 1);
            // get rid of just the actual file name
            prefix = prefix.substring(0,
                                      prefix.lastIndexOf(currentChildFile.getName()));

            // if this is dos os, we need to switch the separator
            prefix = prefix.replace('\\', '/');

            if (currentChildFile.isDirectory())
            {
                // add the entry
                JarEntry je = new JarEntry(prefix + currentChildFile.getName()
                                           + "/");
                jos.putNextEntry(je);

                jos.closeEntry();

                // write all of the kids
                writeToJarOutputStream(kids[i],
                                       prefixFile,
                                       jos);

            }
            else
            {
                int retval = 1;
                byte[] buf = new byte[4096];

                // it's a file, add the entry
                JarEntry je = new JarEntry(prefix + currentChildFile.getName());
                jos.putNextEntry(je);

                // now write all of the bytes
                FileInputStream fis = new FileInputStream(currentChildFile);

                // get 4K at a time
                do
                {
                    // read gives the count of bytes actually read, which may be fewer than 4096,
                    // and -1 at end of file. Only that count is written, and -1 ends the loop.
                    retval = fis.read(buf,
                                      0,
                                      4096);

                    if (retval != -1)
                    {
                        jos.write(buf,
                                  0,
                                  retval);
                    }

                } while (retval != -1);

                jos.closeEntry();
                fis.close();
            }
        }
    }

    /**
     * Copies until read reports -1, then closes both streams, so callers must not reuse either
     * one.
     */
    private static void copyInputStream(InputStream in, OutputStream out)
            throws IOException
    {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0)
        {
            out.write(buffer,
                      0,
                      len);
        }

        in.close();
        out.close();
    }
}
