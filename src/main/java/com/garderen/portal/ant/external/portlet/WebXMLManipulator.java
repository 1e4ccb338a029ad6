package com.garderen.portal.ant.external.portlet;

import com.garderen.portal.ant.external.utils.DOMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WebXMLManipulator {
	private final String header_comment = " ADDED BY VIGNETTE PORTLET PACKAGING TOOL.  DO NOT EDIT ";
	private final String footer_comment = " END THIS VIGNETTE PACKAGING TOOL ADDITION. ";
	private final String CONTEXT_PARAM = "context-param";
	private final String FILTER = "filter";
	private final String FILTER_MAPPING = "filter-mapping";
	private final String LISTENER = "listener";
	private final String SERVLET = "servlet";	
	private final String SERVLET_MAPPING = "servlet-mapping";
	private final String[] portletElements_withSecurityFilter = new String[] {
			CONTEXT_PARAM, FILTER, FILTER_MAPPING,
			LISTENER, SERVLET, SERVLET_MAPPING };
	private final String[] portletElements_withoutSecurityFilter =
        new String[] { CONTEXT_PARAM, LISTENER, SERVLET, SERVLET_MAPPING };
	private ArrayList addedElements = null;
	private PackagingManager manager = null;
	private boolean needSecurityFilter = true;
	private XPath xpath;

	public WebXMLManipulator(PackagingManager manager) {
		this.manager = manager;
		xpath = XPathFactory.newInstance().newXPath();
	}

	public void process(HashMap portletWARInfoObjects) {
		Iterator it = portletWARInfoObjects.values().iterator();
		PortletWARInfo tempInfo = null;
		File tempWebXMLFile = null;

		while (it.hasNext()) {
			tempInfo = (PortletWARInfo) it.next();
			if (!tempInfo.isEAR()) {
				tempWebXMLFile = new File(tempInfo.getTempDir() + File.separator + "WEB-INF"
						+ File.separator + "web.xml");
				process(tempWebXMLFile, tempInfo);
			}
		}
	}

	private void process(File webXML, PortletWARInfo info) {
		addedElements = new ArrayList();
		Properties outputProperties = new Properties();
		Document webXMLDOM = DOMUtils.getDOMandDocTypeFromFile(webXML.getAbsolutePath(), outputProperties);
		NodeList existingComments = null;
		Node tempEl;

		// See if there were previous comments
		try {
			existingComments = (NodeList) xpath.evaluate("//comment()", webXMLDOM, XPathConstants.NODESET);
		} catch (XPathExpressionException xe) {
			manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());
		}

		boolean update = false;
		for (int j = 0; j < existingComments.getLength(); j++) {
			if (existingComments.item(j).getNodeValue().equals(header_comment)) {
				update = true;
				break;
			}
		}

		String[] elements = getPortletElements();
		for (int i = 0; i < elements.length; i++) {
			if (update) { // This means the elements were previously added
				String elementName = elements[i]; // i.e., listener,
													// filter-mapping, etc.
				boolean elementFound = false;

				for (int k = 0; k < existingComments.getLength(); k++) {
					if (existingComments.item(k).getNodeValue().equals(header_comment)) {
						for (tempEl = existingComments.item(k).getNextSibling(); !(tempEl instanceof Element); tempEl = tempEl
								.getNextSibling()) {}
	
						Element el = (Element) tempEl;
						if (el.getNodeName().equals(elementName)) {
							// Found an element in web.xml that has to be replaced.  Process.
							elementFound = true;
							if (!elementName.equals(CONTEXT_PARAM)) {
								Node parent = el.getParentNode();
								Element newChild = addNewChild(webXMLDOM, elementName);
								parent.replaceChild(newChild, el);
								
							} else { // context-param needs to check value of existing context root
								String newContextRoot = null;
								if (info.contextRootIsDefault()) {
									try {
										Text text = (Text) ((Node)xpath.evaluate("param-value", el, XPathConstants.NODE)).getFirstChild();
										newContextRoot = text.getNodeValue();
									} catch (XPathExpressionException xe) {
										manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());
									}
								} else {
									newContextRoot = info.getContextRoot();
								}
								try {
									Element newChild = addNewChild(webXMLDOM,elementName); 
									Text paramValue = (Text)((Node)xpath.evaluate("param-value", newChild, XPathConstants.NODE)).getFirstChild();
									paramValue.setNodeValue(newContextRoot);								
									Node parent = el.getParentNode();
									parent.replaceChild(newChild, el);

								} catch (XPathExpressionException xe) {
									manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());								
								}
							}
						}
					}
				}
				
				if (!elementFound) {
					manager.dealWithErrors(
						null,
						"Some required elements were missing from ["+webXML.getAbsolutePath()+
							"] but Portal-specific comments were found in the file.  Customization of Portal-specific elements " +
							"is not suported.  Please revert customizations. [" + elementName);
				}
			} else { // The default option creates elements w/comments
				String elementName = elements[i]; // i.e., listener, filter-mapping, etc.
					
				NodeList similarNodes = null;
				try {
					similarNodes = (NodeList) xpath.evaluate("//"+elementName, webXMLDOM, XPathConstants.NODESET);
				} catch (XPathExpressionException xe) {
					manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());
				}
					
				Element newChild = null;
				Element root = null;
				Element insertBefore = null;
	
				if (similarNodes.getLength() == 0) { // No similar nodes, insert
														// where appropriate
					insertBefore = (Element) getNodeToInsertBefore(webXMLDOM, elementName);
					if (null != insertBefore) {
						try {
							root = (Element) xpath.evaluate("web-app", webXMLDOM, XPathConstants.NODE);
							newChild = addNewChild(webXMLDOM, elementName);
							root.insertBefore(newChild, insertBefore);
						} catch (XPathExpressionException xe) {
							manager.dealWithErrors(xe, "Problem transforming web.xml ["	+ webXML.getAbsolutePath());
						} catch (DOMException de) {
							manager.dealWithErrors(de, new StringBuilder().
								append("Problem inserting element [").
								append(newChild.getNodeName()).
								append("] into [").
								append(root.getNodeName()).
								append("] before [").
								append(insertBefore.getNodeName()).
								append("] in").
								append(" file ").
								append(webXML.getAbsolutePath()).
								toString());
						}
					} else {
						newChild = addNewChild(webXMLDOM, elementName);
					}
				} else { // Similar nodes, insert before the first one found
					try {
						root = (Element) xpath.evaluate("web-app", webXMLDOM, XPathConstants.NODE);
						insertBefore = (Element) similarNodes.item(0);
						newChild = addNewChild(webXMLDOM, elementName);
						root.insertBefore(newChild, insertBefore);
					} catch (ClassCastException ce) {
						manager.dealWithErrors(ce, "Problem casting [" + similarNodes.item(0).getNodeName() + " to Element.");	
					} catch (XPathExpressionException xe) {
						manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());						
					}
				}
	    
				addedElements.add(newChild);
				
				// Set the context root as the value of the added context-param
				if (newChild.getNodeName().equals(CONTEXT_PARAM)) {
					try {
						Element contextroot = (Element)xpath.evaluate("web-app/context-param[param-name='contextPath']", webXMLDOM, XPathConstants.NODE);
						contextroot = (Element)xpath.evaluate("param-value", contextroot, XPathConstants.NODE);
						Text value = (Text) contextroot.getFirstChild();
						value.setNodeValue(info.getContextRoot());
					} catch (XPathExpressionException xe) {
						manager.dealWithErrors(xe, "Problem transforming web.xml [" + webXML.getAbsolutePath());						
					}
				}
			}
		}
			
		if (!update) {
			addComments(webXMLDOM);
		}
		
		// Replace the old web.xml
        DOMUtils.convertDOMToXMLWithProperties(webXMLDOM, webXML.getAbsolutePath(), outputProperties);
		addedElements = null;

	}

	private Element addNewChild(Document doc, String elementType) {
		Element returnElement = null;
		DocumentType docType = doc.getDoctype();

		if (elementType.equals(CONTEXT_PARAM)) {
			returnElement = doc.createElement(CONTEXT_PARAM);
			if (docType != null) {
				Element tempEl = doc.createElement("param-name");
				tempEl.appendChild(doc.createTextNode("contextPath"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("param-value");
				tempEl.appendChild(doc.createTextNode("TO_BE_REPLACED"));
				returnElement.appendChild(tempEl);
				
				tempEl = doc.createElement("description");
				tempEl.appendChild(doc.createTextNode("The context root to which this web application is deployed.  Used by the Portal JSR 168 implementation."));
				returnElement.appendChild(tempEl);				
			} else {
				Element tempEl = doc.createElement("description");
				tempEl.appendChild(doc.createTextNode("The context root to which this web application is deployed.  Used by the Portal JSR 168 implementation."));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("param-name");
				tempEl.appendChild(doc.createTextNode("contextPath"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("param-value");
				tempEl.appendChild(doc.createTextNode("TO_BE_REPLACED"));
				returnElement.appendChild(tempEl);
			}
		} else if (elementType.equals(FILTER)) {
			returnElement = doc.createElement(FILTER);
	
			Element tempEl = doc.createElement("filter-name");
			tempEl.appendChild(doc.createTextNode("PortletApplicationSecurityFilter"));
			returnElement.appendChild(tempEl);
	
			tempEl = doc.createElement("filter-class");
			tempEl.appendChild(doc.createTextNode("com.garderen.portal.portlet.jsrcontainer.PortletApplicationSecurityFilter"));
			returnElement.appendChild(tempEl);
		} else if (elementType.equals(FILTER_MAPPING)) {
			returnElement = doc.createElement(FILTER_MAPPING);
	
			Element tempEl = doc.createElement("filter-name");
			tempEl.appendChild(doc.createTextNode("PortletApplicationSecurityFilter"));
			returnElement.appendChild(tempEl);
	
			tempEl = doc.createElement("url-pattern");
			tempEl.appendChild(doc.createTextNode("/*"));
			returnElement.appendChild(tempEl);
		} else if (elementType.equals(LISTENER)) {
			returnElement = doc.createElement(LISTENER);
	
			Element tempEl = doc.createElement("listener-class");
			tempEl.appendChild(doc.createTextNode("com.garderen.portal.portlet.jsrcontainer.PortletApplicationServletContextListener"));
			returnElement.appendChild(tempEl);
		} else if (elementType.equals(SERVLET)) {
			returnElement = doc.createElement(SERVLET);
			if (docType != null) { // DTD (as opposed to schema) so maintain
									// order in doc
				Element tempEl = doc.createElement("servlet-name");
				tempEl.appendChild(doc.createTextNode("PortletCommandServlet"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("display-name");
				tempEl.appendChild(doc.createTextNode("Portlet Command Servlet"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("description");
				tempEl.appendChild(doc.createTextNode("Utilized by Portal to invoke JSR 168 portlets"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("servlet-class");
				tempEl.appendChild(doc
						.createTextNode("com.garderen.portal.portlet.jsrcontainer.PortletCommandServlet"));
				returnElement.appendChild(tempEl);
			} else { // Schema (as opposed to DTD), reverse order in doc
				Element tempEl = doc.createElement("description");
				tempEl.appendChild(doc.createTextNode("Utilized by Portal to invoke JSR 168 portlets"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("display-name");
				tempEl.appendChild(doc.createTextNode("Portlet Command Servlet"));
				returnElement.appendChild(tempEl);

				tempEl = doc.createElement("servlet-name");
				tempEl.appendChild(doc.createTextNode("PortletCommandServlet"));
				returnElement.appendChild(tempEl);
	
				tempEl = doc.createElement("servlet-class");
				tempEl.appendChild(doc.createTextNode("com.garderen.portal.portlet.jsrcontainer.PortletCommandServlet"));
				returnElement.appendChild(tempEl);
			}
		} else if (elementType.equals(SERVLET_MAPPING)) {
			returnElement = doc.createElement(SERVLET_MAPPING);

			Element tempEl = doc.createElement("servlet-name");
			tempEl.appendChild(doc.createTextNode("PortletCommandServlet"));
			returnElement.appendChild(tempEl);

			tempEl = doc.createElement("url-pattern");
			tempEl.appendChild(doc.createTextNode("/portletCommand/*"));
			returnElement.appendChild(tempEl);
		}

		doc.getDocumentElement().appendChild(returnElement);
		
		return returnElement;
	}

	private void addComments(Document doc) {
		Element parent;
		Node child;

		try {
			parent = (Element) xpath.evaluate("web-app", doc, XPathConstants.NODE);

			for (int i = 0; i < addedElements.size(); i++) {
				child = (Node) addedElements.get(i);
				parent.insertBefore(doc.createComment(header_comment), child);
				child = child.getNextSibling();
				parent.insertBefore(doc.createComment(footer_comment), child);
			}
		} catch (XPathExpressionException xe) {
			manager.dealWithErrors(xe, "Problem transforming web.xml");
		}
	}

	private Node getNodeToInsertBefore(Document webxml, String thisElementName) {
		String[] webXMLElementNames = {"icon", "display-name", "description",
				"distributable", CONTEXT_PARAM,
                FILTER, FILTER_MAPPING, LISTENER,
				SERVLET, SERVLET_MAPPING, "session-config", "mime-mapping",
				"welcome-file-list", "error-page", "taglib", "resource-env-ref",
				"resource-ref", "security-constraint", "login-config",
				"security-role", "env-entry", "ejb-ref", "ejb-local-ref"};

		Node returnNode = null;
		int placeOfAddition = getIndex(thisElementName, webXMLElementNames);
		int placeOfExisting;

		NodeList existingNodes = webxml.getDocumentElement().getChildNodes();
		for (int i = placeOfAddition; i < webXMLElementNames.length; i++) {
			for (int j = 0; j < existingNodes.getLength(); j++) {
				placeOfExisting = getIndex(existingNodes.item(j).getNodeName(), webXMLElementNames);
				if (placeOfExisting >= placeOfAddition) {
					returnNode = existingNodes.item(j);
					break;
				}
			}
		}
		
		return returnNode;
	}

	private int getIndex(String object, String[] array) {
		int place = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(object)) {
				place = i;
				break;
			}
		}

		return place;
	}
	
	public void setNeedSecurityFilter(boolean flag) {
	    needSecurityFilter = flag;
    }
    
    private String[] getPortletElements() {
        if (needSecurityFilter) {
            return portletElements_withSecurityFilter;
        } else {
            return portletElements_withoutSecurityFilter;
        }
    }
}
