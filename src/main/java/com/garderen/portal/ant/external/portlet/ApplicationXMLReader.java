package com.garderen.portal.ant.external.portlet;

import com.garderen.portal.ant.external.utils.DOMUtils;

import java.io.File;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Singleton class used to read a J2EE application.xml files and retrieve context-root
 * elements based on the web-uri.  This class stores context-roots in a Properties object.
 * 
 */
public class ApplicationXMLReader {

	/**
	 * The Properties object used to store web-uri -> context-root pairs.
	 */
	private static Properties props = null;
	/**
	 * The Singleton instance of this class.
	 */
	private static ApplicationXMLReader reader = null;
	
	/**
	 * Constructs a new ApplicationXMLReader.  The constructor is private,
	 * because this class is a singleton.  It is only invoked lazily by
	 * {@link #getInstance() getInstance()}.
	 */
	private ApplicationXMLReader() {
		// props is static and this constructor runs once through getInstance, so every caller
		// shares one map.
		props = new Properties();
	}

	/**
	 * Returns the singleton, lazily-instantiated ApplicationXMLReader for
	 * this JVM.
	 * 
	 * @return the singleton instance of ApplicationXMLReader
	 */
	public static ApplicationXMLReader getInstance() {
		// Created on first call; later calls return the same instance for the life of the JVM.
		if (null == reader) reader = new ApplicationXMLReader();
		
		return reader;
	}

	/**
	 * Reads an application.xml file and caches web-uri -> context-root pairs.
	 * 
	 * @param applicationXML a File representing the application.xml to read
	 */
	public void read(File applicationXML) throws BuildException {
		Document appXMLDOM = DOMUtils.getDOMFromFile(applicationXML.getAbsolutePath());
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// Each match is one web module; its web-uri becomes the key and its context-root the
			// value.
			NodeList list = (NodeList) xpath.evaluate("//application/module/web",appXMLDOM,XPathConstants.NODESET);
			String tempKey = null;
			String tempValue = null;
			Node tempNode = null;
			Element tempEl = null;
			for (int i=0; i < list.getLength(); i++) {
				tempNode = list.item(i);
				tempEl = (Element) xpath.evaluate("web-uri", tempNode, XPathConstants.NODE);
				// A missing web-uri or context-root leaves tempEl null, and the resulting
				// NullPointerException is turned into the BuildException below.
				Text tempText = (Text) tempEl.getFirstChild(); 
				tempKey = tempText.getNodeValue();
				tempEl = (Element) xpath.evaluate("context-root", tempNode, XPathConstants.NODE);
				tempText = (Text) tempEl.getFirstChild(); 
				tempValue = tempText.getNodeValue();
				// Entries accumulate across calls and a repeated web-uri replaces the earlier
				// value, so the map must be cleared between runs.
				props.setProperty(tempKey,tempValue);
			}
		} catch (XPathExpressionException xe) {
			throw new BuildException("Problem reading [" + applicationXML.getAbsolutePath() + "]",xe);
		} catch (NullPointerException npe) {
			throw new BuildException("The application.xml [" + applicationXML.getAbsolutePath() + 
					"] probably does not have web-uri or context-root elements" + " in the correct place.",npe);
		}
	}
	
	/**
	 * Returns the shared map itself, so clearing it here clears it for every user.
	 */
	public Properties getProps() { return props; }
	
}
