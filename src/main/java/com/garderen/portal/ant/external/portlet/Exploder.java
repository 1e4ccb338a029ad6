package com.garderen.portal.ant.external.portlet;

import com.garderen.portal.ant.external.utils.PortletFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.FileSet;

/**
 * Exploder is a class that will extract source
 * <code>WAR</code> files or <code>WAR</code> files contained within
 * <code>EAR</code> files to a given directory.
 * 
 *
 */
public class Exploder {
	
	/** A reference to the current Project. */
	private Project project = null;
	/** A reference to the currently executing Task. */
	private PackageTask task = null;
	/** The exploder destination directory. */
	private File explodeDir = null;
	/** A FileFilter used to locate WAR files. */
	private DynamicFileFilter warFilter = null;
	/** A FileFilter used to locate EAR files. */
	private DynamicFileFilter earFilter = null;
	private String[] filteredExtensions = new String[] { 
			".ear",
			".war"
	};
	/**
	 * The shared manager is keyed by source path, so infos built here are what PackageTask later
	 * reads.
	 */
	private PortletWARInfoManager infoManager = PortletWARInfoManager.getInstance();
	private int abstractFileSetCounter = 0;
	private int warCounter = 0;
	private ApplicationXMLReader reader = null;
	
	@SuppressWarnings("unchecked")
	public Exploder(PackageTask task) {
		this.task = task;
		this.project = task.getProject();
		ArrayList extensions = new ArrayList();
		this.reader = ApplicationXMLReader.getInstance();
		for (int i = 0; i < filteredExtensions.length; i++) extensions.add(this.filteredExtensions[i]);
		this.warFilter = new DynamicFileFilter(DynamicFileFilter.EXTENSION,".war");
		this.earFilter = new DynamicFileFilter(DynamicFileFilter.EXTENSION,".ear");
		try {
			// The directory name is fixed, so every run that uses this temp directory uses the
			// same path.
			this.explodeDir = new File(System.getProperty("java.io.tmpdir") + 
					File.separator + "portlet_pack");
		} catch (NullPointerException npe) {
			throw new BuildException("Couldn't get java.io.tmpdir.",npe);
		}
	}

	
	/**
	 * Erases and re-creates the exploder destination directory.
	 */
	public void eraseExplodeDir() {
		// Deleting first keeps leftovers from an earlier run from being repackaged.
		deleteExplodeDir();
		explodeDir.mkdirs();
	}

	/**
	 * Deletes the exploder destination directory.
	 */
	public void deleteExplodeDir() {
		try {
			if (explodeDir.exists()) PortletFileUtils.deleteDir(explodeDir);
		} catch (IOException ioe) {
			task.dealWithErrors(ioe,"Could not erase temp directory. " + 
					explodeDir.getAbsolutePath());
		}		
	}
	
	/**
	 * Getter for the exploder destination directory.
	 * 
	 * @return the exploder destination directory
	 */
	public File getExplodeDir() { return explodeDir; }
	
	public int getWarCounter() { return warCounter; }
	
	/**
	 * Explodes all the valid source <code>WAR</code> files found in the file
	 * set into the <code>explodeDir</code>.
	 * 
	 * @param fileset an <code>AbstractFileSet</code> containing the source files to explode
	 */
	public void explode(AbstractFileSet fileset) {
		if (null != fileset) {
			// Each fileset gets its own subdirectory, fileset1, fileset2 and so on, so equal
			// relative paths in different sets do not collide.
			abstractFileSetCounter++;
			DirectoryScanner ds = fileset.getDirectoryScanner(project);
			File rootSourcePath = fileset.getDir(project);
			File rootDestinationPath = new File(explodeDir,"fileset" + abstractFileSetCounter);
			String[] relativePaths = null;
			// A FileSet yields archive files and a DirSet yields directories, which are expected
			// to be exploded WARs.
			if (fileset instanceof FileSet) relativePaths = ds.getIncludedFiles();
			else relativePaths = ds.getIncludedDirectories();
			for (int i = 0; i < relativePaths.length; i++) {
				explode(new File(rootSourcePath,relativePaths[i]),rootDestinationPath);
			}
		}		
	}

	/**
	 * Explodes a <code>war</code> file into the <code>explodeDir</code>.
	 * 
	 * @param file the file to explode
	 */
	public void explode(File file) {
		if (null != file) explode(file,explodeDir);
	}
	
	/**
	 * General method that explodes a <code>war</code> file, essentially making the necessary copies
	 * of a the given <code>war</code> file.
	 *  
	 * @param file a <code>File</code>, either a <code>war</code> to explode or an <code>ear</code>
	 * @param explodeDestination an explode destination
	 */
	public void explode(File file, File explodeDestination) {

		String sourceDir = file.getAbsolutePath();
		// Lookup is by absolute source path, so an info already registered for the same path is
		// reused rather than duplicated.
		PortletWARInfo info = infoManager.getInfo(sourceDir);
			
		// Matching is by name only, so a directory whose name ends in .war takes this branch
		// rather than the exploded-directory one.
		if (warFilter.accept(file)) { // WAR
			warCounter++;
			if (null == info) {
				info = new PortletWARInfo();
				info.setSourceDir(sourceDir);
				infoManager.addInfo(info);
			}				
			// This also reads META-INF/application.xml into the shared reader as a side effect.
			if (livesInEARFile(file)) {
				info.setHasEAR(true);
				info.setEarDir(file.getParentFile().getAbsolutePath());
				// Don't copy over exploded WARs.
				info.setDestDir(null);
			} else {
				// The current source war file doesn't live in an EAR file.
				String destdir = getOutputDestination(file,explodeDestination);
				// We'll be copying exploded files if there's a destdir specified.
				// Otherwise the inplace setting will place the packaged war back in its origin.
				info.setDestDir(null == destdir ? info.getSourceDir() : destdir);
			} 
			// The temp directory and the war name both come from the directory returned here, and
			// zipFile relies on them matching.
			explodeDestination = PortletFileUtils.getDestDir(file,explodeDestination);
			info.setShipsZipped(true);
			info.setTempDir(explodeDestination.getAbsolutePath());
			info.setWarName(explodeDestination.getName());
			try {
				PortletFileUtils.unzip(file,explodeDestination);
			} catch (IOException ioe) {
				task.dealWithErrors(ioe,"Could not unzip file " + file.getAbsolutePath());
			}
		} else if (earFilter.accept(file)) { // EAR
			if (null == info) {
				info = new PortletWARInfo();
				info.setSourceDir(sourceDir);
				infoManager.addInfo(info);
			}			
			info.setIsEAR(true);
			info.setEarName(PortletFileUtils.truncateFileExtension(file));
			info.setShipsZipped(true);
			info.setTempDir(explodeDestination.getAbsolutePath() + File.separator + info.getEarName());
			String destdir = getOutputDestination(file,explodeDestination);
			// We'll be copying exploded files if there's a destdir specified.
			// Otherwise the inplace setting will place the packaged war back in its origin.
			info.setDestDir(null == destdir ? info.getSourceDir() : destdir);
			explodeDestination = PortletFileUtils.getDestDir(file,explodeDestination);
			try {
				PortletFileUtils.unzip(file,explodeDestination);
			} catch (IOException ioe) {
				task.dealWithErrors(ioe,"Could not unzip file " + file.getAbsolutePath());
			}
			// Only WARs at the top level of the unpacked EAR are recursed into; there
			// livesInEARFile finds the EAR's META-INF and marks them as EAR members.
			File[] children = explodeDestination.listFiles();
			for (int i = 0; i < children.length; i++) {
				if (warFilter.accept(children[i])) 
					explode(children[i],explodeDestination);
			}
		} else if (file.isDirectory() && isValidWARDirectory(file)) { // exploded WAR directory
			// Exploded directories are counted like WARs; EAR entries themselves never increase
			// the counter.
			warCounter++;
			if (null == info) {
				info = new PortletWARInfo();
				info.setSourceDir(sourceDir);
				infoManager.addInfo(info);
			}
			// Not zipped, so repack skips this entry and the copied directory itself is what gets
			// delivered.
			info.setShipsZipped(false);
			// Placed directly under explodeDir by directory name, regardless of the destination
			// passed in.
			explodeDestination = new File(explodeDir, file.getName());
			info.setTempDir(explodeDestination.getAbsolutePath());
			info.setWarName(file.getName());
			String destdir = getOutputDestination(file,explodeDestination);
			// We'll be copying exploded files if there's a destdir specified.
			// Otherwise the inplace setting will place the packaged war back in its origin.
			info.setDestDir(null == destdir ? info.getSourceDir() : destdir);
			try {
				PortletFileUtils.copyDir(file,explodeDestination);
			} catch (IOException ioe) {
				task.dealWithErrors(ioe,"Could not unzip file " + file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Repackages each <code>war</code> file found in the
	 * <code>explodeDir</code>.  If the <code>war</code> file lives inside an 
	 * <code>EAR</code>, the <code>EAR</code> file will be regenerated, too.
	 */
	public void repack() {
		// WARs are zipped in the first pass so that each EAR directory already holds its rebuilt
		// WARs when the second pass zips the EAR.
		Iterator infoObjects = infoManager.getAllAsIterator();
		while (infoObjects.hasNext()) zipFile((PortletWARInfo) infoObjects.next(),false);
		infoObjects = infoManager.getAllAsIterator();
		while (infoObjects.hasNext()) zipFile((PortletWARInfo) infoObjects.next(),true);
	}	
	
	private void zipFile(PortletWARInfo tempInfo, boolean doEAR) {
		String filename = doEAR ? tempInfo.getEarName() : 
			tempInfo.getWarName();
		String fileExtension = doEAR ? ".ear" :
			".war";
		File zippedFile = null;
		// Only entries that shipped zipped, and only the kind handled in this pass.
		if (tempInfo.shipsZipped() && tempInfo.isEAR() == doEAR) {
			File directoryToZip = new File(tempInfo.getTempDir());
			try {
				/*
				This effectively causes zippedFile to be a sibling (in the file system)
				of the file specified by directoryToZip.
				*/
				File tempDir = new File(tempInfo.getTempDir());
				// The archive sits next to its directory, e.g. tempDir .../fileset1/app gives
				// .../fileset1/app.war.
				zippedFile = new File(tempDir.getParentFile(),filename + fileExtension);
				if (zippedFile.exists()) {
					zippedFile.delete();
					zippedFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(zippedFile);
			    JarOutputStream jos = new JarOutputStream(fos);
			    PortletFileUtils.writeToJarOutputStream(directoryToZip,directoryToZip,jos);
			    jos.close();
			    fos.close();
			} catch (FileNotFoundException fnfe) {
				task.dealWithErrors(fnfe,"Trouble zipping " + 
						tempInfo.getTempDir());
			} catch (IOException ioe) {
				task.dealWithErrors(ioe,"Trouble zipping " + 
						tempInfo.getTempDir());
			}
			try {
				// Removing the directory leaves only the archive, so an EAR zipped in the second
				// pass contains the .war rather than its exploded contents.
				PortletFileUtils.deleteDir(directoryToZip);
			} catch (IOException ioe) {
				task.dealWithErrors(ioe,"Could not delete directory " + directoryToZip.getAbsolutePath());
			}
			// From here on tempDir points to the archive, which is what the copy step in
			// PackageTask reads.
			tempInfo.setTempDir(zippedFile.getAbsolutePath());
		}
	}  
	
	/**
	 * Ensures that the given <code>File</code> is a valid <code>File</code>.
	 * 
	 * A File must have a <code>web.xml</code> file in a <code>WEB-INF</code>
	 * directory to be valid.
	 * 
	 * @param root the given file
	 * @return true if the given <code>File</code> is a valid WAR directory, false otherwise
	 */
	private boolean isValidWARDirectory(File root) {
		boolean webXMLexists = false;
		try {
			// An empty listing makes [0] throw, which is treated as "no WEB-INF"; the name match
			// is case-sensitive.
			File webinf = root.listFiles(new DynamicFileFilter(
					DynamicFileFilter.NAME, "WEB-INF"))[0];
			File webxml = webinf.listFiles(new DynamicFileFilter(
					DynamicFileFilter.NAME, "web.xml"))[0];
			webXMLexists = webxml.exists();
		} catch (ArrayIndexOutOfBoundsException ae) {
			// No WEB-INF or web.xml found.
		}
		return webXMLexists;
	}
	
	/**
	 * Checks if the given <code>war</code> live in an <code>EAR</code> file.
	 * 
	 * A <code>war</code> file is considered to be part of an <code>EAR</code>
	 * file if <code>application.xml</code> lives in a <code>META-INF</code>
	 * directory in the same directory as the given <code>war</code> file.
	 * 
	 * @param file the <code>war</code> file to investigate
	 * @return <code>true</code> if the file lives in an <code>EAR</code> file
	 */
	private boolean livesInEARFile(File file) {
		boolean inEAR = false;

		// A WAR counts as an EAR member when it sits next to META-INF/application.xml, i.e. at the
		// root of an unpacked EAR.
		File parent = file.getParentFile();
		File metaInf = new File(parent,"META-INF");
		File[] metaInfChildren = metaInf.listFiles();
		
		if (null != metaInfChildren) {
			for (int i = 0; i < metaInfChildren.length; i++) {
				if (metaInfChildren[i].getName().equals("application.xml")) {
					// Retrieve the context-root mappings from application.xml.
					inEAR = true;
					reader.read(metaInfChildren[i]);
					break;
				}
			}
		}
		return inEAR;
	}

	/**
	 * Builds the output path for the given source inside the task's
	 * destination directory.
	 * 
	 * @param source the source file
	 * @param explodeDestination the explode destination
	 * @return the output path, or <code>null</code> if no destination directory is set
	 */
	private String getOutputDestination(File source, File explodeDestination) {
		String outputPath = null;
		if (null != task.getDestDir()) {
			String rootOutputPath = task.getDestDir().getAbsolutePath();
			// E.g. destdir /out and source app.war give /out/app.war.
			outputPath = rootOutputPath + File.separator + source.getName();
		}
		return outputPath;
	}
	
}
