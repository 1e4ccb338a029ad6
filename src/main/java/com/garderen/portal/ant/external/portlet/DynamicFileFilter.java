package com.garderen.portal.ant.external.portlet;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * DynamicFileFilter is a file filter that will only return files that match the
 * criteria indicated in the constructor.  The types of filters available
 * are:
 * <ul>
 * 	<li>name</li>
 * 	<li>extension</li>
 * </ul>
 * The type is passed in through the constructor, and an invalid type results
 * in a filter that does not return any files.
 * 
 * 
 */
public class DynamicFileFilter implements FileFilter {
	
	/**
	 * A static, final representation of the <code>name</code> filter.
	 */
	public static final String NAME = "name";
	
	/**
	 * A static, final representation of the <code>extension</code> filter.
	 */
	public static final String EXTENSION = "extension";
	
	/**
	 * If the user provides only one criteria string, it is store here.
	 */
	private String criteria = null;
	
	/**
	 * If the user provides multiple criteria strings, they are stored here.
	 */
	private ArrayList multipleCriteria = null;
	
	/**
	 * One of the statics <code>NAME</code> or <code>EXTENSION</code>.
	 */
	private String type = null;
	
	/**
	 * Instantiates a new DynamicFileFilter with a <code>String</code> criteria.
	 * 
	 * @param type The filter <code>type</code> (equal to <code>name</code> or <code>extension</code>)
	 * @param criteria A <code>String</code> representing the criteria to return an array of files based on
	 */	
	public DynamicFileFilter(String type, String criteria) {
		this.criteria = criteria;
		this.multipleCriteria = null;
		this.type = type;
	}
	
	/**
	 * Instantiates a new DynamicFileFilter with an
	 * <code>ArrayList</code> of <code>String</code> criteria.
	 * 
	 * @param type The filter <code>type</code> (equal to <code>name</code> or <code>extension</code>)
	 * @param multipleCriteria An <code>ArrayList</code> of <code>String</code> values containing the criteria to return an array of files based on
	 */
	public DynamicFileFilter(String type, ArrayList multipleCriteria) {
		this.multipleCriteria = multipleCriteria;
		this.criteria = null;
		this.type = type;
	}

	/**
	 * Filters acceptable files.  Returns <code>true</code> if the criteria provided
	 * in the constructor is matched.  Returns <code>false</code> otherwise.
	 * 
	 * @param file The File to consider
	 * @return true if the file matches the criteria, false otherwise
	 */
	public boolean accept(File file) {
		
		// A type other than NAME or EXTENSION leaves this false, so such a filter accepts nothing.
		boolean result = false;
		
		if (NAME.equals(type)) {
			// Exact, case-sensitive comparison of the file name only, never the path.
			if (null != criteria) result = file.getName().equals(criteria);
			else result = multipleCriteria.contains(file.getName());
		} else if (EXTENSION.equals(type)) {
			// With a single criterion the test is a plain suffix match, so "war" would accept both
			// app.war and appwar.
			if (null != criteria) result = file.getName().endsWith(criteria);
			else {
				String name = file.getName();
				int dotIndex = name.lastIndexOf(".");
				// Files without an extension never match.
				if (dotIndex >= 0) {
					// The extension keeps its dot, e.g. app.tar.gz gives ".gz", so list criteria
					// must include the leading dot.
					String extension = name.substring(dotIndex,name.length());
					// The list form needs a non-null list; the single-string constructor leaves it
					// null, but then this branch is not reached.
					result = multipleCriteria.contains(extension);
				}
			}
		}
		
		return result; 
	}
}
