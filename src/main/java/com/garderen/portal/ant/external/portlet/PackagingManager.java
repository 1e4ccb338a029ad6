/*
 * Error-reporting contract passed to WebXMLManipulator; PackageTask implements it, throwing or
 * logging according to failonerror.
 */
package com.garderen.portal.ant.external.portlet;

public interface PackagingManager {
	
	/**
	 * PackageTask passes a null t when there is no underlying exception, only a message.
	 */
	public void dealWithErrors(Throwable t, String message);
	
}
