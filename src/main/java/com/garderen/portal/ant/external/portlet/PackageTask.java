package com.garderen.portal.ant.external.portlet;

import com.garderen.portal.ant.external.utils.PortletFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>
 * PackageTask is an <a href="http://ant.apache.org/">Apache Ant</a> task that
 * allows developers to build <code>WAR</code> files that can be used with the
 * Vignette Application Portal as well as prepare WAR or EAR files for use with
 * the Vignette Application Portal.
 * </p>
 * <p>
 * At least one source must be given: 
 * <ul>
 * 	<li><code>file</code></li> This attribute specifies a <code>WAR</code> or <code>EAR</code> file to be processed.
 * 	<li><code>dir</code></li> This attribute specifies a directory to be processed and treated at the same level as the <code>file</code> attribute.
 * 	<li><code>fileset</code></li> This element specifies a set of <code>WAR</code> or <code>EAR</code> files to be processed.
 * 	<li><code>dirset</code></li> This element specifies a set of directories to be processed.
 * </ul>
 * </p>
 * <p>
 * Further attributes: 
 * <ul> 
 * 	<li><code>contextroot</code></li> This attribute specifies a context root for a <code>WAR</code> file.  It is only used if a single portlet application is found.
 * 	<li><code>propertiesfile</code></li> This attribute specifies a <code>WAR</code> file to context root mapping.  It is only used if more than one portlet application is found.
 * 	<li><code>destdir</code></li> This attribute specifies a directory where the repackaged files should be written.
 *  <li><code>needsecurityfilter</code></li> This attribute is handed to the web.xml processing.  If not set, the default
 *  	will be <code>true</code>
 * 	<li><code>rename</code></li> Defaults to <code>true</code>.  This attribute specifies whether to prefix any repackaged files or directories
 * 	<li><code>failonerror</code></li> Defaults to <code>true</code>.  Set how the Ant task will cope with errors.  If true, any encountered failure will throw a {@link org.apache.tools.ant.BuildException BuildException}, which will stop an <a href="http://ant.apache.org/">Apache Ant</a> script.  If false, the error is logged and the script will continue
 * </ul>
 * </p>
 */
public class PackageTask extends Task implements PackagingManager {

	/**
	 * @see PackageTask#setFile(File) setFile
	 */
	private File file = null;

	/**
	 * @see PackageTask#setDir(File) setDir
	 */
	private File dir = null;

	/**
	 * @see PackageTask#addFileset(FileSet) addFileset
	 */
	private Vector filesets = null;
	
	/**
	 * @see PackageTask#addDirset(DirSet) addDirset
	 */
	private Vector dirsets = null;
	
	/**
	 * @see PackageTask#setContextroot(String) setContextroot
	 */
	private String contextroot = null;
	
	/**
	 * @see PackageTask#setNeedsecurityfilter(String)
	 */
	private boolean needSecurityFilter = true;

	/**
	 * @see PackageTask#setPropertiesfile(File) setPropertiesfile
	 */
	private File propertiesfile = null;

	/**
	 * @see PackageTask#setDestdir(File) setDestdir
	 */
	private File destdir = null;

	/**
	 * @see PackageTask#setRename(boolean) setRename
	 */
	private boolean rename = true;

	/**
	 * @see PackageTask#setFailonerror(boolean) setFailonerror
	 */
	private boolean failonerror = true;

	private boolean ignoreContextroot = false;
	
	/**
	 * Only has an effect when failonerror is false; otherwise checkargs has already thrown.
	 */
	private boolean terminalError = false;

	private Properties multipleContextRoots = null;
	
	private PortletWARInfoManager manager = null;
	
	private PackagingManager alternativePackagingManager;
	
	/**
	 * Specifies a <code>WAR</code> or <code>EAR</code> file to be processed.
	 */
	public void setFile(File file) {this.file = file;}

	public void setDir(File dir) {this.dir = dir;}
	
	public void addFileset(FileSet fileset) {
		if (null == filesets) filesets = new Vector();
		filesets.addElement(fileset);
	}
	
	public void addDirset(DirSet dirset) {
		if (null == dirsets) dirsets = new Vector();
		dirsets.addElement(dirset);
	}
	
	/**
	 * Specify a context root for a <code>WAR</code> file.  It is only used
	 * if a single portlet application is found.
	 */
	public void setContextroot(String contextroot) {this.contextroot = contextroot;}
	
	/**
	 * Whether a security filter is needed.  If not set, the default
	 * will be <code>true</code>
	 */
	public void setNeedsecurityfilter(String flag) {
		// Only "true", ignoring case, gives true; any other value, including null, turns the
		// filter off.
		this.needSecurityFilter = Boolean.valueOf(flag).booleanValue();
	}
	
	/**
	 * Specify a <code>WAR</code> file to context root mapping for one
	 * or more <code>WAR</code> files.  It is only used if more than one
	 * portlet application is found.
	 */
	public void setPropertiesfile(File propertiesfile) {this.propertiesfile = propertiesfile;}

	public void setDestdir(File destdir) {this.destdir = destdir;}
	
	public void setRename(boolean rename) {this.rename = rename;}
	
	public void setFailonerror(boolean failonerror) {this.failonerror = failonerror;}
	
	public File getDestDir() {
		return this.destdir;
	}
	
	public void setAlternativePackagingManager(PackagingManager alternativePackagingManager) {
		this.alternativePackagingManager = alternativePackagingManager;
	}
	
	/**
	 * Explodes the given sources, assigns context roots, processes the
	 * web.xml files, repackages everything and copies the results to
	 * their destinations.
	 */
	public void execute() throws BuildException {
		
		checkargs();
		// The manager is a shared singleton; the finally block resets it so the next task run
		// starts empty.
		manager = PortletWARInfoManager.getInstance();
		
		if (!terminalError) {
			Exploder exploder = null;
			try {
				// The manager needs to know where to write packaged war files.
				PortletWARInfoManager.setDestDir(this.destdir);
	
				// Prepare the explosion directory and process the incoming source.
				exploder = new Exploder(this);
				exploder.eraseExplodeDir();
				// Unset file or dir attributes are null and are ignored by explode.
				exploder.explode(file);
				exploder.explode(dir);
				if (null != filesets) {
					for (int i = 0; i < filesets.size(); i++) {
						exploder.explode((FileSet) filesets.get(i));
					}
				}
				if (null != dirsets) {
					for (int i = 0; i < dirsets.size(); i++) {
						exploder.explode((DirSet) dirsets.get(i));
					}
				}
				// The count covers WARs and exploded WAR directories, not EARs; an EAR holding two
				// WARs counts as 2.
				System.out.println("Repackaging " + exploder.getWarCounter() + " portlet application(s).");
				if (exploder.getWarCounter() == 0) {
					// With failonerror false this only logs, and execution continues with nothing
					// to process.
					dealWithErrors(null,"No valid .war files, exploded .war files or .ear files were found.");
				} else if (exploder.getWarCounter() == 1) {
					// Take the first portlet app.
					if (null != propertiesfile) project.log(this,"A propertiesfile was specified but only one " +
							"valid .war file, exploded .war file or .ear file was found.  " +
							"The propertiesfile attribute will be ignored.",Project.MSG_WARN);
					// Order: defaults first, then the contextroot attribute, then the
					// application.xml mappings last.
					manager.setDefaults();
					// The manager can hold more entries than the counter, because an EAR also gets
					// its own entry.
					PortletWARInfo info = (PortletWARInfo) manager.getAllAsIterator().next();
					if (null != this.contextroot) {
						info.setContextRoot(this.contextroot);
						info.setContextRootIsDefault(false);
					}
					// A double hitter on the context root, e.g. if the only portlet app is an app.xml file.
					manager.bulkUpdateContextRoot(ApplicationXMLReader.getInstance().getProps());
				} else { // There are multiple app files.
					if (null != this.contextroot) project.log(this,"A contextroot was specified but more " +
							"than one valid .war file, exploded .war file or .ear file was found.  " +
							"The contextroot attribute will be ignored.",Project.MSG_WARN);
					if (null == this.propertiesfile) project.log(this,"No propertiesfile was specified " +
							"but multiple valid .war files, exploded .war files or .ear files were found.  " +
							"The default contextroot, or the contextroot specified in application.xml, " +
							"will be used for each.",Project.MSG_WARN);
					// Cache multiple contextRoots
					this.multipleContextRoots = new Properties();
					// The cache stays empty when no propertiesfile was given, so that bulk update
					// has nothing to apply.
					try {
						if (null != this.propertiesfile)
							this.multipleContextRoots.load(new FileInputStream(this.propertiesfile));
					} catch (IOException ioe) {
						dealWithErrors(ioe,"Could not find [" + this.propertiesfile.getAbsolutePath() + "]");
					}
					manager.setDefaults();
					// The application.xml mappings are applied after the properties file.
					manager.bulkUpdateContextRoot(this.multipleContextRoots);
					manager.bulkUpdateContextRoot(ApplicationXMLReader.getInstance().getProps());
				}
				WebXMLManipulator manipulator;
				// When set, the alternative manager handles web.xml processing errors instead of
				// this task.
				if (this.alternativePackagingManager == null) {
					manipulator = new WebXMLManipulator(this);
				} else {
					manipulator = new WebXMLManipulator(this.alternativePackagingManager);
				}
				
				manipulator.setNeedSecurityFilter(needSecurityFilter);
				// Must run before repack, while every temp location is still a directory.
				manipulator.process(manager.getAll());
				
		
				// Regenerate all the WAR files, and create EAR files, if necessary.
				exploder.repack();
				
				// Now move the packaged .war files into their final destinations.
				Iterator infoObjects = manager.getAllAsIterator();
				PortletWARInfo tempInfo = null;
				File source = null;
				File destination = null;
				while (infoObjects.hasNext()) {
					try {
						tempInfo = (PortletWARInfo) infoObjects.next();
						source = new File(tempInfo.getTempDir());
						// WARs inside an EAR have no destination and travel only inside the
						// rebuilt EAR.
						if (null != tempInfo.getDestDir()) {
							destination = new File(tempInfo.getDestDir());
							if (rename) PortletFileUtils.copyAndRename(source,destination,"PRE_");
							else PortletFileUtils.copyFileOrDir(source, destination);
						}
					} catch (IOException ioe) {
						dealWithErrors(ioe,"Could not copy file [" + 
								source.getAbsolutePath() + 
								"] to destination [" + destination.getAbsolutePath() +
								"].");
					} catch (NullPointerException npe) {
						dealWithErrors(npe,"Could not copy file [" + 
								source.getAbsolutePath() + 
								"] to destination [" + destination.getAbsolutePath() +
								"].");
					}
				}
			} catch (BuildException be) {
				// Errors raised while packaging are handled according to failonerror.
				dealWithErrors(be,be.getMessage());
			} finally {
				// Reset critical static members and clean up the explosion directory.
				PortletWARInfoManager.reset();
				// The reader's map is static and read only adds to it, so it is cleared here.
				ApplicationXMLReader.getInstance().getProps().clear();
				// exploder is still null if an error came before it was created.
				if (null != exploder) exploder.deleteExplodeDir();
			}
		}
	}

	private void checkargs() throws BuildException {
		// The vectors stay null until a nested element is added, so any nested fileset or dirset,
		// even an empty one, satisfies this check.
		if (null == this.file && null == this.filesets && null == this.dir && null == this.dirsets) {
			this.terminalError = true;
			dealWithErrors(null,"Specify one of: the file attribute, dir attribute, a <fileset>, a <dirset>.");
		}
		// Checked up front even though the file is only used when more than one application is
		// found.
		if (null != this.propertiesfile && !this.propertiesfile.exists()) {
			this.terminalError = true;
			dealWithErrors(null,"The specified propertiesfile [" + 
					this.propertiesfile.getAbsolutePath() + "] does not exist.");
		}
	}
	
	/**
	 * When failonerror is false this only logs and returns, so callers continue past the failed
	 * step.
	 */
	public void dealWithErrors(Throwable t, String message) throws BuildException {
		if (this.failonerror) {
			if (null != t) throw new BuildException(message,t);
			throw new BuildException(message);
		} else {
			project.log(this,message,Project.MSG_ERR);
		}
	}
}
