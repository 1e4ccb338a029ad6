package com.garderen.portal.tools.cartool;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class represents a CARTool tool for packaging up a Module component.
 */
public class ModuleCARTool extends CARToolBase implements ModuleCARToolConstants {

  // Variables retrieved from super.
  private Properties fullProps = null;
  private Vector requiredKeys = null;
  private Properties missingProps = null;
  
  private StringBuffer warnings = null;
  
  // PBD related
  protected String pbdPathAndName = null;
  protected Document pbdDocument = null;
  protected boolean pbdExists = false;
  
  // XPath stuff
  private XPath xpath;

  
  /**
   * Protected constructor.
   * 
   * @param props  a Properties object containing the required properties for 
   *               a ModuleCARTool
   */  
  protected ModuleCARTool(Properties props) {
    super(props);
    
    // Extract variables from base for convenience.
    fullProps = super.getFullProps();
    requiredKeys = super.getRequiredKeys();
    missingProps = super.getMissingProps();
    warnings = super.getBuildWarnings();
    
    // Configure the required keys vector.
    requiredKeys.add(DESCRIPTOR_ID);
    requiredKeys.add(WEB_DEPLOY_PATH);
    requiredKeys.add(LOCALE_KEY);
    // AUTO_DEPLOY is listed as required, but gatherMissingProperties always drops it from
    // missingProps, so it is never left reported as missing.
    requiredKeys.add(AUTO_DEPLOY);
    
    // XPath stuff
    xpath = XPathFactory.newInstance().newXPath();
    
  }  // ModuleCARTool cstor

 
  /**
   * Tests for missing properties.
   * @see com.garderen.portal.tools.cartool.CARToolBase#identifyMissingProperties()   
   */
  public void identifyMissingProperties() {
    
    super.identifyMissingProperties(fullProps, missingProps, requiredKeys);
      
  }  // identifyMissingProperties

  
  /**
   * Attempts to gather missing values from other sources, such as a pbd or
   * existing component.xml. 
   * 
   * @throws CARToolException  if reading a source fails
   */
  public void gatherMissingProperties() throws CARToolException {
    
    // The base pass runs first. Only keys it leaves in missingProps are then looked up in
    // component.xml and the PBD below.
    super.gatherMissingProperties();
    
    // Check remaining missing properties.   For each one, check whether a PBD 
    // exists that contains the required value(s), or parse an existing component.xml. 
    
    String fixedPath = "/WEB-INF/misc/config/beans/defs/".replace('/', File.separatorChar);
    // Example: PROJECT_DIR "/proj" and a PBD name "x.pbd" give
    // "/proj/WEB-INF/misc/config/beans/defs/x.pbd" on a '/' system.
    String pbdPath = fullProps.getProperty(PROJECT_DIR) + fixedPath;
    String pbdPathAndName = pbdPath + fullProps.getProperty(PBD_FILENAME);

    // The misc/config location is tried first; the plain config location is tried only when
    // nothing exists there.
    pbdExists = fileExists(pbdPathAndName);
    if ( ! pbdExists ) {
      
      // The pbd isn't in the usual location.  Try the alternate location instead.
      fixedPath = "/WEB-INF/config/beans/defs/".replace('/', File.separatorChar);
      pbdPath = fullProps.getProperty(PROJECT_DIR) + fixedPath;
      pbdPathAndName = pbdPath + fullProps.getProperty(PBD_FILENAME);
      pbdExists = fileExists(pbdPathAndName);
      
    }
    
    if ( ! pbdExists ) {
      
      // The PBD file cannot be found in either location.
      pbdPathAndName = null;
      // This is not fatal. Without a PBD, the PBD cross-checks in vetComponentXMLFile are skipped.
      warnings.append("No .pbd file was found in the expected locations. \n");
      
    } else {
    
      // The PBD file was found - get a DOM object.
      pbdDocument = getDOMFromFile(pbdPathAndName);
    }
        
    // component.xml is consulted before the PBD, so its values win and the PBD only fills keys
    // still missing afterwards.
    if (componentXMLExists) {
      
      // Check the existing componentXML document.   
      if ( missingProps.size() > 0 ) {
        
        // There are missing values that we can attempt to get from the existing component.xml
        fillInPropsFromXML();
      }
    }    
        
    if (pbdExists) {
 
      // Check the PBD file.
      if ( missingProps.size() > 0 ) {
        
        // There are missing values that we can attempt to get from the PBD.
        fillInPropsFromPBD();
      }
      
    }

    // Special custom logic for some properties.
    // web_deploy_path and locale_key have defaults if not found in other resources, 
    // and autodeploy should be removed from the missing properties.
    
    if (missingProps.containsKey(WEB_DEPLOY_PATH)) {
      // An empty deploy path is accepted; the element is still written, just with empty text.
      fullProps.setProperty(WEB_DEPLOY_PATH, "");
      missingProps.remove(WEB_DEPLOY_PATH);
    }
    
    if (missingProps.containsKey(LOCALE_KEY)) {
      // With an empty locale-key, vetComponentXMLFile skips the i18n file check.
      fullProps.setProperty(LOCALE_KEY, "");
      missingProps.remove(LOCALE_KEY);
    }
    
    if (missingProps.containsKey(AUTO_DEPLOY)) {
      // No value is stored. A new document then gets auto-deploy="false", and an existing
      // component.xml keeps its attribute as is.
      missingProps.remove(AUTO_DEPLOY);
    }
    
  }  // gatherMissingProperties


  /**
   * Updates the existing component xml document with the values in fullProps,
   * or creates the module-config structure if no existing component.xml was
   * found.
   * 
   * @see com.garderen.portal.tools.cartool.CARToolBase#createOrUpdateComponentXMLDocument()
   */
  public void createOrUpdateComponentXMLDocument() throws CARToolException {

    // createComponentXMLDocument appends to componentXML's root element, so componentXML must
    // already hold a document with a root at that point.
    super.createOrUpdateComponentXMLDocument();
    
    if (componentXMLExists) {
      
      // Modify the existing component XML document in memory.
      updateComponentXMLDocument();
      
    } else {
      
      // Create a new component XML document in memory.
      createComponentXMLDocument();
    }
    
  }  // createOrUpdateComponentXMLDocument
  
  
  /**
   * Update the structure of the existing component xml document.
   */
  private void updateComponentXMLDocument() throws CARToolException {
    
    // Update an existing component xml document. 
    componentXML = existingComponentXML;
    // The XPath expressions below are absolute, so they are evaluated from the document root
    // whatever this context node is.
    Node root = componentXML.getFirstChild();
    Element tempEl = null;
    
    // Check each property in the full properties and search for an existing
    // component of the same name. If found, then update the value. 
    Enumeration e = fullProps.keys();
    // Only keys stored directly in fullProps are visited, not defaults. Keys other than the four
    // module-config ones are ignored.
    while (e.hasMoreElements()) {
      
      String key = (String)e.nextElement();
      
      try {
        
        if (key.equals(AUTO_DEPLOY)) {
          // Node value in this case must be an Attr node, not simply one of the 
          // Element node's children.
          Attr tempAttr = (Attr) xpath.evaluate("/component/detail/module-config/@auto-deploy", root, XPathConstants.NODE);
          // If module-config itself is absent, tempEl is null and the NullPointerException becomes
          // a CARToolException naming the key.
          if (null == tempAttr) {
            // A module-config without the attribute - add it.
            tempEl = (Element) xpath.evaluate("/component/detail/module-config", root, XPathConstants.NODE);
            tempEl.setAttribute("auto-deploy", fullProps.getProperty(AUTO_DEPLOY));
          } else {
            tempAttr.setValue(fullProps.getProperty(AUTO_DEPLOY));
          }
        }
        
        if (key.equals(DESCRIPTOR_ID)) {
          // Get the first child of DESCRIPTOR_ID - the node of interest - and update
          // its value.
          tempEl = (Element) xpath.evaluate("/component/detail/module-config/descriptor-id", root, XPathConstants.NODE);
          // Unlike the two elements below, descriptor-id must already hold text. An empty element
          // yields a null child and ends in a CARToolException.
          Text descriptorIDText = (Text) tempEl.getFirstChild();
          descriptorIDText.setNodeValue(fullProps.getProperty(DESCRIPTOR_ID));
        }
        
        if (key.equals(WEB_DEPLOY_PATH)) {
          // Get the first child of WEB_DEPLOY_PATH - the node of interest - and update
          // its value.
          tempEl = (Element) xpath.evaluate("/component/detail/module-config/web-deployment-path", root, XPathConstants.NODE);
          Text webDeploymentPathText = (Text) tempEl.getFirstChild();
          if (null == webDeploymentPathText){
            // An empty element has no text child - create a text node
            // and add it so that the value will be written out to the new doc.
            webDeploymentPathText = componentXML.createTextNode(fullProps.getProperty(WEB_DEPLOY_PATH));
            tempEl.appendChild(webDeploymentPathText);
          } else {
            webDeploymentPathText.setNodeValue(fullProps.getProperty(WEB_DEPLOY_PATH));
          }
        }
        
        if (key.equals(LOCALE_KEY)) {
          // Get the first child of LOCALE_KEY - the node of interest - and update
          // its value.
          tempEl = (Element) xpath.evaluate("/component/detail/module-config/locale-key", root, XPathConstants.NODE);
          Text localeKeyText = (Text) tempEl.getFirstChild();
          if (null == localeKeyText){
            // An empty element has no text child - create a text node
            // and add it so that the value will be written out to the new doc.
            localeKeyText = componentXML.createTextNode(fullProps.getProperty(LOCALE_KEY));
            tempEl.appendChild(localeKeyText);
          } else {
            localeKeyText.setNodeValue(fullProps.getProperty(LOCALE_KEY));
          }
        }
        
      }
      catch(XPathExpressionException  xe) {
        throw new CARToolException(xe);
      }
      catch(NullPointerException  npe) {
        // Any absent element or text child lands here, and the message names the property key
        // being written.
        throw new CARToolException("No element found for property " + key + 
                                   ".", npe);
      }
      
    }

  }


  /**
   * Create the structure of the resulting component xml document. 
   */
  private void createComponentXMLDocument() {

    Element root = componentXML.getDocumentElement();
    
    Element detail = componentXML.createElement("epideploy:detail");
    
    Element moduleConfig = componentXML.createElement("module-config");
    // The auto-deploy attribute is always written, as "false" when no value was supplied or
    // gathered.
    if (null != fullProps.getProperty(AUTO_DEPLOY)) {
      moduleConfig.setAttribute("auto-deploy", fullProps.getProperty(AUTO_DEPLOY));
    } else {
      moduleConfig.setAttribute("auto-deploy", "false");
    }

    Element descriptorID = componentXML.createElement("descriptor-id");
    Text descriptorIDText = componentXML.createTextNode(fullProps.getProperty(DESCRIPTOR_ID));
    descriptorID.appendChild(descriptorIDText);
      
    Element webDeploymentPath = componentXML.createElement("web-deployment-path");
    Text webDeploymentPathText = componentXML.createTextNode(fullProps.getProperty(WEB_DEPLOY_PATH));
    webDeploymentPath.appendChild(webDeploymentPathText);

    Element localeKey = componentXML.createElement("locale-key");
    Text localeKeyText = componentXML.createTextNode(fullProps.getProperty(LOCALE_KEY));
    localeKey.appendChild(localeKeyText);

    // Children are appended in this order: descriptor-id, web-deployment-path, locale-key.
    moduleConfig.appendChild(descriptorID);
    moduleConfig.appendChild(webDeploymentPath);
    moduleConfig.appendChild(localeKey);
    
    detail.appendChild(moduleConfig);
    
    root.appendChild(detail);
    
  }  // createComponentXMLDocument
  

  /**
   * Look for and check for any issues suggesting invalid data in the resulting
   * component xml file.   These checks take place relative to the specific type
   * of portal resource being packaged.
   * Severe errors will cause a CARToolException to be thrown.
   * 
   * Checks to be performed:
   * 1) If a PBD exists, confirm that componentXML descriptor-id equals
   *    PORTALBEAN ID (/PORTALBEAN/@ID) and that componentXML locale-key equals  
   *    PORTALBEAN TYPE_UID (/PORTALBEAN/@TYPE_UID). Throw an exception if either
   *    does not match.  A missing locale-key value only adds a warning.
   * 2) If a localeKey is specified in the componentXML doc, confirm that a
   *    corresponding i18n.properties file exists.  Add a warning if not.
   * 
   * @see com.garderen.portal.tools.cartool.CARToolBase#vetComponentXMLFile()
   */
  public void vetComponentXMLFile() throws CARToolException{
    
    super.vetComponentXMLFile();
    
    Element componentXMLroot = componentXML.getDocumentElement();
    
    if (pbdExists) {
      // Check the .pbd file to verify existing values.  
      
      // Obtain the intended value from the .pbd and get the actual value
      // from the proposed componentXML for comparison by various checks. 
      Element pbdRoot = (Element) pbdDocument.getFirstChild();
      try {
        // A string-typed evaluation yields "" when the attribute is absent, so a missing ID only
        // matches an empty descriptor-id.
        String pbdValue = xpath.evaluate("/PORTALBEAN/@ID", pbdRoot);
        Element el = (Element) xpath.evaluate("/component/detail/module-config/descriptor-id", 
                                              componentXMLroot, 
                                              XPathConstants.NODE);
        String componentXMLValue = el.getFirstChild().getNodeValue();
        if (! pbdValue.equals(componentXMLValue)) {
          throw new CARToolException("The descriptor-id and PORTALBEAN ID do not match.");
        }
        
        try {
          pbdValue = xpath.evaluate("/PORTALBEAN/@TYPE_UID", pbdRoot);
          el = (Element) xpath.evaluate("/component/detail/module-config/locale-key", 
                                        componentXMLroot, 
                                        XPathConstants.NODE);
          componentXMLValue = el.getFirstChild().getNodeValue();
          if ( ! pbdValue.equals(componentXMLValue)) {
            throw new CARToolException("The locale-key and PORTALBEAN TYPE_UID do not match.");
          }
        }
        catch (NullPointerException npe1) {
          // Reached when locale-key is absent or has no text child. An absent TYPE_UID instead
          // evaluates to "" and is compared like any other value.
          warnings.append("The .pbd's PORTALBEAN element is missing a TYPE_UID attribute.  " +
                          "Including a TYPE_UID attribute is recommended but not required. \n");
        }
      }
      catch(XPathExpressionException  xe) {
        throw new CARToolException(xe);
      }
    }

    // Make sure that a properties file exists if a localeKey is defined.
    // A missing file only produces a warning.
    try {
      // Stays empty when locale-key has no text child, which skips the file check.
      String componentXMLValue = "";
      Element el = (Element) xpath.evaluate("/component/detail/module-config/locale-key", 
                                            componentXMLroot, 
                                            XPathConstants.NODE);
      Node firstChild = el.getFirstChild();
      if (null != firstChild) {
        componentXMLValue = firstChild.getNodeValue();
      }
      
      if ((null != componentXMLValue) && (! "".equals(componentXMLValue))) {
        
        // A value was entered for locale-key - now try to find the file.
        String i18nPropertiesFile = fullProps.getProperty(PROJECT_DIR) + "/" + 
                                    "WEB-INF" + "/" + 
                                    "i18n" + "/" + 
                                    componentXMLValue + ".properties";
        // A missing file is only a warning; packaging continues.
        if ( ! fileExists(i18nPropertiesFile) ) {
          warnings.append("A locale-key was specified but no i18n properties " +
                                "file exists: " + i18nPropertiesFile + ". \n");
        }
      }
      
    }
    catch(XPathExpressionException  xe) {
      throw new CARToolException(xe);
    }
    
  }
  
  
  /**
   * Pull needed information from the provided component xml doc.
   * Results are added to fullProps, and missingProps is updated accordingly.
   */  
  private void fillInPropsFromXML() throws CARToolException {
    
    Node root = existingComponentXML.getFirstChild();
    Element el = null;
    Attr at = null;
    
    Enumeration keys = missingProps.propertyNames();
    String key = null;
    String tempValue = null;
    
    // Each resolved key is removed from missingProps; keys other than the four handled here stay
    // missing.
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();
      
      try {
        
        if (key.equals(DESCRIPTOR_ID)) {
          el = (Element) xpath.evaluate("/component/detail/module-config/descriptor-id", 
              root, 
              XPathConstants.NODE);
          // descriptor-id must contain text here; an empty or absent element ends in the
          // CARToolException below.
          tempValue = el.getFirstChild().getNodeValue();
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);
          
        } else if (key.equals(WEB_DEPLOY_PATH)) {
          el = (Element) xpath.evaluate("/component/detail/module-config/web-deployment-path", 
              root, 
              XPathConstants.NODE);
          // An empty element has no text child.
          Node maybeNull = el.getFirstChild();
          // An empty element reads as "" rather than failing.
          if (null == maybeNull) {
            tempValue = "";
          } else {
            tempValue = el.getFirstChild().getNodeValue();
          }
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);
          
        } else if (key.equals(LOCALE_KEY)) {
          el = (Element) xpath.evaluate("/component/detail/module-config/locale-key", 
              root, 
              XPathConstants.NODE);
          // An empty element has no text child.
          Node maybeNull = el.getFirstChild();
          if (null == maybeNull) {
            tempValue = "";
          } else {
            tempValue = el.getFirstChild().getNodeValue();
          }
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);

        } else if (key.equals(AUTO_DEPLOY)) {
          at = (Attr) xpath.evaluate("/component/detail/module-config/@auto-deploy", 
              root, 
              XPathConstants.NODE);
          if (null == at) {
            // A module-config without the attribute defaults to "false".
            tempValue = "false";
          } else {
            tempValue = at.getNodeValue();
          }
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);
        }
        
      }
      catch(XPathExpressionException  xe) {
        throw new CARToolException(xe);
      }
      catch(NullPointerException  npe) {
        throw new CARToolException("No element found for property " + key + 
                                   ".", npe);
      }
      
      
    }  // while
    
  }  // fillInPropsFromXML

  
  /**
   * Pull needed info from the .pbd file using the provided DOM.
   * Results are added to fullProps, and missingProps is updated accordingly.
   */
  private void fillInPropsFromPBD() throws CARToolException {
    
    // The PBD document's first child must be the PORTALBEAN element for this cast to succeed.
    Element root = (Element) pbdDocument.getFirstChild();
    Attr at = null;
    
    Enumeration keys = missingProps.propertyNames();
    String key = null;
    String tempValue = null;
    
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();

      try {
        
        if (key.equals(DESCRIPTOR_ID)) {
          // An absent ID attribute evaluates to "", which is still stored and removes the key from
          // missingProps.
          tempValue = xpath.evaluate("/PORTALBEAN/@ID", root);
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);

        } else if (key.equals(WEB_DEPLOY_PATH)) {
          // Example: a FIELD with NAME="JSPDirName" and VALUE="news/" gives "/beans/news/". No
          // such FIELD gives "", and a FIELD without VALUE gives "/beans/".
          tempValue = "/beans/";
          Node tempNode = (Node) xpath.evaluate("/PORTALBEAN/DATA/FIELD[@NAME='JSPDirName']", 
              root,
              XPathConstants.NODE);
          if (null != tempNode) {
            // node will be null if the doc doesn't contain required values.
            tempValue = tempValue.concat(xpath.evaluate("@VALUE", tempNode));
          } else {
            tempValue = "";
          }
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);

        } else if (key.equals(LOCALE_KEY)) {
          // PBD files aren't guaranteed to have a TYPE_UID on PORTALBEAN.
          at = (Attr) xpath.evaluate("/PORTALBEAN/@TYPE_UID", root, XPathConstants.NODE);
          if (null != at) {
            tempValue = at.getNodeValue();
          }
          else {
            tempValue = "";
          }
          fullProps.setProperty(key, tempValue);
          missingProps.remove(key);
        }

        // Cleared on each pass so no value carries over to the next key.
        tempValue = null;
        
      }
      catch(XPathExpressionException  xe) {
        throw new CARToolException(xe);
      }
      catch(NullPointerException  npe) {
        throw new CARToolException("No element found for property " + key + 
                                   ".", npe);
      }
            
    }  // while
    
  }  // fillInPropsFromPBD

}
