package com.garderen.portal.ant.external.cartool;

import com.garderen.portal.tools.cartool.CARTool;
import com.garderen.portal.tools.cartool.CARToolException;
import com.garderen.portal.tools.cartool.CARToolFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * <p>
 * CARToolTask is an <a href="http://ant.apache.org/">Apache Ant</a> task that
 * allows developers to build <code>.car</code> files that can be used with the
 * Vignette Application Portal.
 * </p>
 * <p>
 * You can optionally specify an external properties file (
 * <code>propertiesfile</code>) if you do not want to load the project
 * properties. The attributes map to these properties:
 * 
 * <ul>
 * 	<li><code>destdir</code></li> This attribute specifies a directory where the
 * <code>.car</code> file should be built
 * (<code>vap.cartool.carfiledestdir</code>).
 * If not set, this defaults to <code>${basedir}</code>. 
 *  <li><code>componenttype</code></li>
 *  	Sets <code>vap.cartool.component.type</code>
 * 	<li><code>projectdir</code></li>
 *  	Sets <code>vap.cartool.component.projectdir</code>
 * 	<li><code>carfilename</code></li>
 *  	Sets <code>vap.cartool.carfilename</code>
 * </ul>
 * </p>
 */
public class CARToolTask extends Task {

	/**
	 * The properties handed to the CARTool.
	 */
	private Properties props = new Properties();
	
	private String componenttype = null;
	private File projectdir = null;
	private String carfilename = null;
	private File propertiesfile = null;
	private File destdir = null;
	
	/**
	 * Set the component type.
	 */
	public void setComponenttype(String type) {
		componenttype = type;
		props.setProperty("vap.cartool.component.type",componenttype);
	}
	
	/**
	 * Set the project directory, resolved against the Ant project.
	 */
	public void setProjectdir(String filePathAndName) {
		// Relative paths are resolved against the Ant project's base directory.
		projectdir = project.resolveFile(filePathAndName);
		props.setProperty("vap.cartool.component.projectdir",projectdir.getAbsolutePath());
	}	
	
	/**
	 * Specify the name of the <code>.car</code> file.
	 */
	public void setCarfilename(String name) {
		carfilename = name;
		props.setProperty("vap.cartool.carfilename",carfilename);
	}

	/**
	 * Set a properties file containing cartool configuration properties.
	 */
	public void setPropertiesfile(String filePathAndName) {
		propertiesfile = project.resolveFile(filePathAndName);
	}	
	
	/**
	 * Set the directory the <code>.car</code> file is written to.  The
	 * directory is created if it does not exist.
	 */
	public void setDestdir(String filePathAndName) {
		destdir = project.resolveFile(filePathAndName);
		// mkdir creates only the last path element; missing parent directories are not created.
		if (!destdir.exists()) destdir.mkdir();
		props.setProperty("vap.cartool.carfiledestdir",destdir.getAbsolutePath());
	}

	/**
	 * Builds the <code>.car</code> file with the collected properties and
	 * logs any warnings reported by the CARTool.
	 */
	@SuppressWarnings("unchecked")
	public void execute() throws BuildException {
		
		// If no external Properties file is specified, then set the project's properties.
		if (propertiesfile == null) {
			// Project properties are copied after all attribute setters have run, so a project
			// property with the same key replaces the value an attribute put there.
			Hashtable projectProps = project.getProperties();
			// Hashtable.putAll copies every entry, including keys not starting with vap.cartool.
			props.putAll(projectProps);
		} else {
			// Otherwise load the external Properties file.
			try {
				// Keys present in the file likewise override any value set through an attribute,
				// since load runs after the setters.
				props.load(new FileInputStream(propertiesfile));
			} catch (FileNotFoundException fnf) {
				throw new BuildException(
						"The file " + propertiesfile.getAbsolutePath() + " could not be found.",
						fnf);
			} catch (Exception e) {
				throw new BuildException(e);
			}
		}

		// The default is set after the properties are loaded, so it always replaces any
		// vap.cartool.carfiledestdir from the project or the file, but only when destdir was not
		// given as an attribute.
		if (null == destdir) {
			destdir = project.getBaseDir();
			props.setProperty("vap.cartool.carfiledestdir",destdir.getAbsolutePath());
		}

		try {
			CARTool cartool = new CARToolFactory().getCARTool(props);
			cartool.executeTypicalSequence();
			project.log(this,"Created " + destdir.getAbsolutePath() + 
					File.separator + carfilename, Project.MSG_INFO);
			StringBuffer warnings = cartool.reportWarnings();
			// A null buffer means the tool reported no warnings.
			if (null != warnings) {
				project.log(this,"Warnings:",Project.MSG_WARN);
				project.log(this,warnings.toString(),Project.MSG_WARN);
			}
		} catch (CARToolException cte) {
			// Wrapping in BuildException makes Ant fail the build on any tool error.
			throw new BuildException(cte);
		}
	}

}
