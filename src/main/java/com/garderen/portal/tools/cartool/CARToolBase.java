package com.garderen.portal.tools.cartool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements common methods and that are not specific to any given type of
 * CAR.
 */
public abstract class CARToolBase implements CARTool, CARToolConstants
{
  /*
   * The CARTool retrieves all of its properties based on the prefix
   * "vap.cartool". */
  public static final String PROPERTIES_PREFIX = "vap.cartool";
 
  /**
   * This is the caller's own Properties object; the constructor removes keys from it, so the
   * caller sees those removals too.
   */
  private Properties fullProps              = null;
  /**
   * Required keys must resolve, from the properties or from component.xml, before the XML is
   * built.
   */
  private Vector     requiredKeys           = new Vector();
	/**
	 * Optional keys are matched as prefixes, because each is given with an index suffix such as
	 * ".1" or ".2".
	 */
	private Vector     optionalKeys           = new Vector();
	/**
	 * Holds each required key found unset, with an empty value; a key is removed once it is filled
	 * from component.xml.
	 */
	private Properties missingProps           = new Properties();
  private XPath      xpath; //set in constructor

  protected boolean  componentXMLExists = false; 
  protected String   componentXMLPathAndName = null;
  protected Document existingComponentXML = null;
  protected Document componentXML = null;
  /**
   * Once "props" or "xml" is set, it is never switched to the other value.
   */
  protected String   optionalPropertiesSource = "unset"; // "props" or "xml"
  protected String   fs = null;
  protected StringBuffer buildWarnings = null;
  
  /**
   * Construct a CARTool from a set of properties. Takes all properties passed
   * in and strips out everything but what pertains to the CARTool (having
   * the prefix "vap.cartool".
   * 
   * @param props set of properties to use to build CAR
   */
  protected CARToolBase( Properties props )
  {
    // No copy is made, so extractCARToolProperties below strips the caller's object.
    fullProps = props;
    
    // throw away everything except cartool properties
    extractCARToolProperties(fullProps);
    
    // Required properties.  These must be set by the user or found somewhere
    // Components must of course be specific enough to determine which ones
    // are missing
    requiredKeys.add(COMPONENT_ID);
    requiredKeys.add(MAJOR_VERSION);
    requiredKeys.add(MINOR_VERSION);
    requiredKeys.add(BUILD_VERSION);
    requiredKeys.add(TITLE);
    requiredKeys.add(DESCRIPTION);
    
    optionalKeys.add(REQ_COMP_TYPE);
    optionalKeys.add(REQ_COMP_ID);
    optionalKeys.add(REQ_COMP_MAJOR);
    optionalKeys.add(REQ_COMP_MINOR);
    optionalKeys.add(PREV_COMP_TYPE);
    optionalKeys.add(PREV_COMP_ID);
    optionalKeys.add(PREV_COMP_MAJOR);
    optionalKeys.add(PREV_COMP_MINOR);
    
    // Joins the project and destination paths; it falls back to "/" when the system property is
    // absent.
    fs = System.getProperty("file.separator");
    
    if( null == fs )
    {
      //FIXME: a message, preferrably a warning, should go in here.
      fs = "/";
    }
    
    buildWarnings = new StringBuffer();
    
    // The xpath object is created here rather than lazily.
	xpath = XPathFactory.newInstance().newXPath();
  }
    
  
  /**
   * Executes all of the typical steps for Building a CAR file:
   * <UL>
   * <LI>confirmPrerequisiteInformation()
   * <LI>identifyMissingProperties()
   * <LI>gatherMissingProperties()
   * <LI>locateOptionalProperties()
   * <LI>confirmNoMissingProperties()
   * <LI>createOrUpdateComponentXMLDocument()
   * <LI>writeComponentXMLDocumentToFile()
   * <LI>vetComponentXMLFile()
   * <LI>createCarFile()
   * </UL>
   */
  public void executeTypicalSequence() throws CARToolException 
  {
	// Order matters: gatherMissingProperties reads the file only if identifyMissingProperties
	// found gaps. locateOptionalProperties must see the source left by gathering. The XML is built
	// only after confirmNoMissingProperties passes.
	confirmPrerequisiteInformation();
	identifyMissingProperties();
	gatherMissingProperties();
	locateOptionalProperties();
	confirmNoMissingProperties();
	createOrUpdateComponentXMLDocument();
	writeComponentXMLDocumentToFile();
	vetComponentXMLFile();
	createCarFile();
  }
  
  
  /** 
   * Performs operations needed to confirm that all bare minimum information
   * for a reasonable XML file and jar is present.
   */ 
  public void confirmPrerequisiteInformation() throws CARToolException 
  {
    // Fails before anything is read or written.
    if( fullProps.getProperty(COMPONENT_TYPE) == null )
	{
      throw new CARToolException("The componenttype attribute is required.");	
    }
	
	String projectDir = fullProps.getProperty(PROJECT_DIR);
    // The project directory is both where component.xml lives and the root that is jarred.
    if( null == projectDir || !fileExists(projectDir) )
	{
      throw new CARToolException("The projectdir attribute was not specified or the directory does not exist.");
	}
	
	if( fullProps.getProperty(CARFILE_NAME) == null)
	{
      throw new CARToolException("The carfilename attribute is required.");	
	}
  }

	
  /**
   *  Called by gatherMissingProperties. Identifies which properties, if
   *  any, are missing from the set of Java Properties.
   */
  public void identifyMissingProperties()
  {
    // Adding a key already in missingProps only resets its value, so calling this twice adds no
    // duplicates.
    identifyMissingProperties(fullProps, missingProps, requiredKeys);	
  }
  
  
  /**
   * Checks for all mandatory properties. If any are found to be missing,
   * they are found in the XML file.*/
  public void gatherMissingProperties() throws CARToolException 
  {
	// This should be called before locateOptionalProperties()
	
	// first check for the file itself.  Set up the filename while we're there.
	String projectDir = fullProps.getProperty(PROJECT_DIR);
	// This is also the output path for writeComponentXMLDocumentToFile, even when the file did not
	// exist. Example: "/work/app" + "/" gives "/work/app/component.xml".
	componentXMLPathAndName = projectDir + fs + "component.xml";
	if( fileExists(componentXMLPathAndName) )
	{
      componentXMLExists = true;
      // The file is parsed even when nothing is missing, because updateComponentXMLDocument edits
      // this document.
      existingComponentXML = getDOMFromFile(componentXMLPathAndName);
	}
	
    // If we found the file, load anything that might be missing
	if( componentXMLExists && missingProps.size() > 0 )
	{
	  // fillInPropsFromXML parses the file again and replaces existingComponentXML.
	  fillInPropsFromXML(componentXMLPathAndName);
	}
  } 
  
  
  /**
   * Optional properties cannot be gathered by the tool.  If optional 
   * properties are supplied on the command line, they will override what is 
   * in the component.xml file if one exists.  If any cannot be found this way
   * processing will continue without them.*/
  public void locateOptionalProperties() throws CARToolException
  {
	// An "xml" source set while gathering is kept. Any property name starting with an optional key
	// counts, for example "vap.cartool.required.component.type.1".
	if( "unset".equals(optionalPropertiesSource) && anyKeyIntersection(optionalKeys,fullProps) )
	{
	  optionalPropertiesSource = "props";
	}
	// else optional properties are in the xml
  }

  
  /*
   * If any required properties are unset at this point, processing will stop.*/
  public void confirmNoMissingProperties() throws CARToolException
  {
    // Keys filled from the XML were removed, so anything left was neither given nor found.
    if( !missingProps.isEmpty() )
	{
      throw new CARToolException("The following required properties were not set: "+missingProps.toString());
    }	
  }
  
  
  /**
   * If the component.xml file was found, update it with all the properties 
   * that were added by the command line or by loading the props file.  If
   * it wasn't found, create one. */
  public void createOrUpdateComponentXMLDocument() throws CARToolException
  {
	// componentXMLExists is set only by gatherMissingProperties; if that step is skipped, a new
	// document is built and any existing file is overwritten.
	if( componentXMLExists)
	{
	  updateComponentXMLDocument();
	}
	else
	{
	  createComponentXMLDocument();
	}
  }
  
    
  private void updateComponentXMLDocument() throws CARToolException
  {
	/* CARToolBase(Properties) makes sure that fullProps will only contain 
	 * elements having to do with a component. Most properties can take care 
	 * of themselves here.  
	 */
	
    componentXML = existingComponentXML;
    Node root = componentXML.getFirstChild();
	Attr tempAttr = null;
	
    // Every remaining property is visited, but only the six required keys change attributes.
    Enumeration e = fullProps.keys();
    while( e.hasMoreElements() )
    {
      String key = (String) e.nextElement();
    
	  try
	  {
        if( key.equals(COMPONENT_ID) )
        {
          // When the attribute is absent, the result is null; setValue then throws a
          // NullPointerException, which is reported as a missing element for this key.
          tempAttr = (Attr)(xpath.evaluate("/component/@component-id",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(COMPONENT_ID));
        }

        if( key.equals(MAJOR_VERSION) )
        {
		  tempAttr = (Attr)(xpath.evaluate("/component/@major-version",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(MAJOR_VERSION));
        }
	
        if( key.equals(MINOR_VERSION) )
        {
		  tempAttr = (Attr)(xpath.evaluate("/component/@minor-version",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(MINOR_VERSION));
        }
	
      	if( key.equals(BUILD_VERSION) )
	    {
		  tempAttr = (Attr)(xpath.evaluate("/component/@build-version",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(BUILD_VERSION));	
	    }
	
		if( key.equals(TITLE) )
	    {
		  tempAttr = (Attr)(xpath.evaluate("/component/@title",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(TITLE));
	    }
	
		if( key.equals(DESCRIPTION) )
	    {
		  tempAttr = (Attr)(xpath.evaluate("/component/@description",root,XPathConstants.NODE));
		  tempAttr.setValue(fullProps.getProperty(DESCRIPTION));
	    }
		
		tempAttr = null;
	  }
      catch(XPathExpressionException xe)
      {
        throw new CARToolException(xe);
      }
      catch(NullPointerException npe)
      {
        throw new CARToolException("No element found for property "+ key + ".",npe);
      }
    }	
	
	// Optional properties given override the optional components of the same kind.
	if( "props".equals(optionalPropertiesSource) )
	{
	  replaceOptionalComponents("epideploy:required-component",REQ_COMP_TYPE,REQ_COMP_ID,REQ_COMP_MAJOR,REQ_COMP_MINOR);
	  replaceOptionalComponents("epideploy:previous-component",PREV_COMP_TYPE,PREV_COMP_ID,PREV_COMP_MAJOR,PREV_COMP_MINOR);
	}
  }
  
  /* Replaces the elements named tagName with those given by the indexed
   * properties, if any are given.  They go before the first previous-component
   * or detail element left, as createComponentXMLDocument() orders them.*/
  private void replaceOptionalComponents( String tagName, String typeKey, String idKey, String majorKey, String minorKey ) throws CARToolException
  {
	// Indices are read from 1 to count, so indexed properties must run from 1 without gaps.
	// Example: type.1 and type.2 give a count of 2.
	int count = countPropertyOcurrances(typeKey,fullProps);
	if( count == 0 )
	{
	  return;
	}
	Element root = componentXML.getDocumentElement();
	NodeList nl = componentXML.getElementsByTagName(tagName);
	// getElementsByTagName returns a live list, so removing item 0 shrinks it until the loop ends.
	while( nl.getLength() > 0 )
	{
	  nl.item(0).getParentNode().removeChild(nl.item(0));
	}
	try
	{
	  // When neither element exists, before is null, and insertBefore appends at the end of the
	  // root.
	  Node before = (Node)xpath.evaluate("/component/previous-component | /component/detail",componentXML,XPathConstants.NODE);
	  for( int i=1;i<=count;i++ )
	  {
	    Element compEl = componentXML.createElement(tagName);
	    compEl.setAttribute("component-type",fullProps.getProperty(typeKey + "." + i));
	    compEl.setAttribute("component-id",fullProps.getProperty(idKey + "." + i));
	    compEl.setAttribute("major-version",fullProps.getProperty(majorKey + "." + i));
	    compEl.setAttribute("minor-version",fullProps.getProperty(minorKey + "." + i));
	    // Inserting each new element before the same node keeps them in index order.
	    root.insertBefore(compEl,before);
	  }
	}
	catch(XPathExpressionException xe)
	{
	  throw new CARToolException(xe);
	}
  }
  
  private void createComponentXMLDocument() throws CARToolException
  {
	/* CARToolBase(Properties) makes sure that fullProps will only contain 
	 * elements having to do with a component. Many properties can take care 
	 * of themselves here. */
	
    componentXML = getNewDOM();
    Element el = componentXML.createElement("epideploy:component");
	// The prefix used in element names is declared as an attribute on the root.
	el.setAttribute("xmlns:epideploy","http://www.epicentric.com/deployment"); // hard coded
    el.setAttribute("component-type", fullProps.getProperty(COMPONENT_TYPE));
	el.setAttribute("component-id", fullProps.getProperty(COMPONENT_ID));
	el.setAttribute("major-version", fullProps.getProperty(MAJOR_VERSION));
	el.setAttribute("minor-version", fullProps.getProperty(MINOR_VERSION));
	el.setAttribute("build-version", fullProps.getProperty(BUILD_VERSION));
	el.setAttribute("title", fullProps.getProperty(TITLE));
	el.setAttribute("description", fullProps.getProperty(DESCRIPTION));
	
	// With "unset", no optional elements are written. Required components are appended before
	// previous components.
	if( !"unset".equals(optionalPropertiesSource) )
	{
	  int optionalRequired = countPropertyOcurrances(REQ_COMP_TYPE,fullProps);
	  for( int i=1;i<=optionalRequired;i++ )
	  {
	    Element reCompEl = componentXML.createElement("epideploy:required-component");
	    reCompEl.setAttribute("component-type",fullProps.getProperty(REQ_COMP_TYPE + "." + i));
	    reCompEl.setAttribute("component-id",fullProps.getProperty(REQ_COMP_ID + "." + i));
	    reCompEl.setAttribute("major-version",fullProps.getProperty(REQ_COMP_MAJOR + "." + i));
	    reCompEl.setAttribute("minor-version",fullProps.getProperty(REQ_COMP_MINOR + "." + i));
	    el.appendChild(reCompEl);
	  }

	  int optionalPrevious = countPropertyOcurrances(PREV_COMP_TYPE,fullProps);
  	  for( int i=1;i<=optionalPrevious;i++ )
  	  {
  	    Element reCompEl = componentXML.createElement("epideploy:previous-component");
  	    reCompEl.setAttribute("component-type",fullProps.getProperty(PREV_COMP_TYPE + "." + i));
  	    reCompEl.setAttribute("component-id",fullProps.getProperty(PREV_COMP_ID + "." + i));
  	    reCompEl.setAttribute("major-version",fullProps.getProperty(PREV_COMP_MAJOR + "." + i));
  	    reCompEl.setAttribute("minor-version",fullProps.getProperty(PREV_COMP_MINOR + "." + i));
  	    el.appendChild(reCompEl);
  	  }
	}
    
	// The root is attached only after all its children are built.
	componentXML.appendChild(el);
  }
  
  
  public void writeComponentXMLDocumentToFile() throws CARToolException
  {
    // The file is rewritten inside the project directory, so the new component.xml is included in
    // the jar.
    convertDOMToXML(componentXML, componentXMLPathAndName);
  }
  
  
  public void vetComponentXMLFile() throws CARToolException
  {
    //Not yet implemented.
  }
  
  
  /**
   * Create the Car file in the destination directory. */
  public void createCarFile() throws CARToolException
  {
	//The CAR file is written as a plain jar of the project directory.
	
	try
	{
	  String destdir        = fullProps.getProperty(CARFILE_DESTDIR);
	  String carfilename    = fullProps.getProperty(CARFILE_NAME);
	  // Example: destdir "/out" and name "app.car" give "/out/app.car". An unset destdir joins as
	  // the text "null".
	  FileOutputStream fos = new FileOutputStream(new File(destdir + fs + carfilename));
	  JarOutputStream  jos = new JarOutputStream(fos);
	
      String projectdir = fullProps.getProperty(PROJECT_DIR);
      // Entry names are relative to the project directory.
      writeToJarOutputStream(new File(projectdir),jos);
		
	  // Closing the jar stream first finishes the jar's trailing data through fos.
	  jos.close();
	  fos.close();
	}
    catch(FileNotFoundException fnfe)
	{
      throw new CARToolException(fnfe);
	}
    catch(IOException ioe)
	{
      throw new CARToolException(ioe);
	}
  }
  
  
  /**
   * If warnings occurred during process execution, reports all 
   * warnings in a single StringBuffer.  If no warnings occurred,
   * this method returns 'null'.
   */
  public StringBuffer reportWarnings()
  {
    // The same buffer object is returned, not a copy.
    StringBuffer returnValue = null;
    if (buildWarnings.length()!=0 )
    {
      returnValue = buildWarnings;
    }
    return returnValue;
    
  }
  
  
  private void writeToJarOutputStream(File file, JarOutputStream jos) throws CARToolException
  {
    // Only files get entries, so empty directories do not appear in the jar.
    File[] kids = file.listFiles();
    File tempFile = null;
		
	for( int i = 0;i<kids.length;i++ )
	{
	  tempFile = kids[i];
	  if( tempFile.isDirectory() )
	  {
	    writeToJarOutputStream(kids[i], jos);  
	  }
	  else
	  {
		try
		{
		  String tempPath = tempFile.getAbsolutePath();
          //+1 skips the file separator after the project directory
          int startsAt = new File(fullProps.getProperty(PROJECT_DIR)).getAbsolutePath().length() + 1;
		  String prefix = tempPath.substring(startsAt);
		  // Strips the file name and keeps the directory part with its trailing separator; the
		  // result is empty for top-level files.
		  prefix = prefix.substring(0,(prefix.lastIndexOf(tempFile.getName())));
		  // Jar entry names use '/', so '\' separators are converted.
		  prefix = prefix.replace('\\','/');
		  int retval = 1;
		  byte[] buf = new byte[4096];
		  
		  JarEntry je = new JarEntry(prefix + tempFile.getName());
		  jos.putNextEntry(je);
		  
          FileInputStream fis = new FileInputStream(tempFile);
          
          //copy 'tempFile' into the jar entry in 4K chunks until end of file
          do
          {
            // read may return fewer than 4096 bytes, so only retval bytes are written; -1 marks
            // the end.
            retval = fis.read(buf,0,4096);
          	if (retval!=-1)
          	{
          	 jos.write(buf,0,retval);
          	}
          	
          }
          while (retval!=-1);
          
          jos.closeEntry();
          fis.close();
		}
		catch(IOException ioe)
		{
          throw new CARToolException(ioe);
		}
      }	
    }
  }
	
	
  /**
   * Called by identifyMissingProperties.  Loops through required_keys Vector,
   * and for each key that has no defined value in source_properties,
   * adds the key with an empty value to missing_properties.*/
  protected Properties identifyMissingProperties( Properties source_properties, Properties missing_properties, Vector required_keys )
  {
	//fill in missing_properties with keys found in required_keys that
	//do not match with any key in source_properties.
	String tempKey = null;
	for( int i=0; i < required_keys.size();i++)
	{
      tempKey = (String)required_keys.elementAt(i);
      String tempValue = source_properties.getProperty(tempKey);
	  if( null == tempValue )
	  {
        // An empty value marks the key, because Properties does not accept null values.
        missing_properties.setProperty(tempKey,"");
	  }
    }
	
	return missing_properties;
  }
	
	
  private void fillInPropsFromXML(String pathAndName) throws CARToolException
  {
	Element el = null; // temp buffer
	NodeList nl = null; // also temp buffer
	Enumeration keys = missingProps.propertyNames();
	String key = null;
    String tempValue = null;
    try
    {
	  // Parses the file again and replaces the document loaded by gatherMissingProperties.
	  existingComponentXML = getDOMFromFile(pathAndName);
      Node root = existingComponentXML.getFirstChild();
      // If no /component element is found, el is null, and the first getAttribute call is reported
      // as a missing element.
      el = (Element)xpath.evaluate("/component",root,XPathConstants.NODE);
      
      while( keys.hasMoreElements() )
      {
        key = (String) keys.nextElement();

        try
        {
          // COMPONENT_TYPE is not among the base required keys, so this branch applies only if it
          // is added to getRequiredKeys().
          if( key.equals(COMPONENT_TYPE) )
          {
            // getAttribute returns "" for an absent attribute, so the key counts as filled with an
            // empty value.
            tempValue = el.getAttribute("component-type");
            fullProps.setProperty(key,tempValue);
            missingProps.remove(key);
          } 
          else if( key.equals(COMPONENT_ID) )
          {
            tempValue = el.getAttribute("component-id");
            fullProps.setProperty(key,tempValue);
            missingProps.remove(key);
          }
          else if( key.equals(MAJOR_VERSION) )
          {
       	    tempValue = el.getAttribute("major-version");
            fullProps.setProperty(key,tempValue);
            missingProps.remove(key);
          }
          else if( key.equals(MINOR_VERSION) )
          {
        	  tempValue = el.getAttribute("minor-version");
              fullProps.setProperty(key,tempValue);
              missingProps.remove(key);
          }
          else if( key.equals(BUILD_VERSION) )
          {
            tempValue = el.getAttribute("build-version");
            fullProps.setProperty(key,tempValue);
            missingProps.remove(key);
          }
          else if( key.equals(TITLE) )
          {
            tempValue = el.getAttribute("title");
            fullProps.setProperty(key,tempValue);
            missingProps.remove(key);
          }
          else if( key.equals(DESCRIPTION) )
          {
            tempValue = el.getAttribute("description");
            fullProps.setProperty(key,tempValue);
 				    missingProps.remove(key);
          }
          
          tempValue = null;
        }
        catch(NullPointerException npe)
        {
          throw new CARToolException("No element found for property "+ key + ".",npe);
        }
      }
	  }
	  catch(XPathExpressionException xe)
	  {
      throw new CARToolException(xe);
	  }
	  
	  // Optional properties given are kept; the file's are read only if none are.
	  if( "unset".equals(optionalPropertiesSource) && !anyKeyIntersection(optionalKeys,fullProps) )
	  {
        nl= existingComponentXML.getElementsByTagName("epideploy:required-component");
        // Property indices start at 1, while the NodeList starts at 0.
        for( int i=1;i<=nl.getLength();i++)
      	{
          // The source becomes "xml" only when at least one element exists; otherwise it stays
          // "unset".
          optionalPropertiesSource = "xml";
          el = (Element)nl.item(i-1); //NL.item counts from 0.
          fullProps.setProperty(REQ_COMP_TYPE + "." + i,el.getAttribute("component-type"));
          fullProps.setProperty(REQ_COMP_ID + "." + i,el.getAttribute("component-id"));
          fullProps.setProperty(REQ_COMP_MAJOR + "." + i,el.getAttribute("major-version"));
          fullProps.setProperty(REQ_COMP_MINOR + "." + i,el.getAttribute("minor-version"));
      	}

        nl = existingComponentXML.getElementsByTagName("epideploy:previous-component");
        for( int i=1;i<=nl.getLength();i++)
        {
          optionalPropertiesSource = "xml";
          el = (Element)nl.item(i-1);
          fullProps.setProperty(PREV_COMP_TYPE + "." + i,el.getAttribute("component-type"));
          fullProps.setProperty(PREV_COMP_ID + "." + i,el.getAttribute("component-id"));
          fullProps.setProperty(PREV_COMP_MAJOR + "." + i,el.getAttribute("major-version"));
          fullProps.setProperty(PREV_COMP_MINOR + "." + i,el.getAttribute("minor-version"));
        }
	  }
  }
	
	
  boolean fileExists(String pathAndName)
  {
	File file = new File(pathAndName);
	return file.exists();
  }
	
	
  Document getDOMFromFile(String pathAndName) throws CARToolException
  {
	Document doc = null;
	try
	{
      File cXMLFile = new File(pathAndName);
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  // do not resolve external entities
	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  factory.setXIncludeAware(false);
	  factory.setExpandEntityReferences(false);
	  doc = factory.newDocumentBuilder().parse(cXMLFile);
	}
	catch( ParserConfigurationException pce)
	{
	  throw new CARToolException(pce);
	}
	catch( SAXException se)
	{
	  throw new CARToolException(se);
	}
	catch( IOException ie)
	{
	  throw new CARToolException(ie);
	}
	return doc;
  }
	
  
  Document getNewDOM() throws CARToolException
  {
	Document doc = null;
	try
	{
	  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	  doc = factory.newDocumentBuilder().newDocument();
	}
	catch( ParserConfigurationException pce)
	{
	  throw new CARToolException(pce);
	}
	
	return doc;
  }
	
	
  void convertDOMToXML(Document doc, String pathAndName) throws CARToolException
  {
	try
	{
	  File xml = new File(pathAndName);
	  
	  if( !xml.exists() )
	  {
          xml.createNewFile();
		
	  }
	  //save the Document to the file through an identity transform
	  FileOutputStream fos = new FileOutputStream(xml);
	  TransformerFactory tFactory = TransformerFactory.newInstance();
	  Transformer transformer = tFactory.newTransformer();
	    
	  Properties output_props = new Properties();
	  // The existing file is truncated and rewritten with indentation.
	  output_props.setProperty("indent", "yes");
	  output_props.setProperty("method", "xml");
	  transformer.setOutputProperties( output_props );
	  DOMSource source = new DOMSource(doc);
	  StreamResult result =  new StreamResult( fos );
	  transformer.transform(source, result);
	  fos.close();
	}
	catch(IOException ie)
	{
	  throw new CARToolException(ie);
	}
	catch(TransformerConfigurationException tce)
	{
      throw new CARToolException(tce);
	}
	catch(TransformerException te)
	{
	  throw new CARToolException(te);
	}
  }
  
  
  /**
   * Keeps only keys that begin with the prefix; indexOf returns 0 only for a match at the start.
   */
  void extractCARToolProperties(Properties full_props)
  {
    // throw away everything except properties beginning with
    // PROPERTIES_PREFIX ("vap.cartool")
    String tempKey = null;
    Enumeration e = full_props.propertyNames();
    while( e.hasMoreElements() )
    {
      tempKey = (String) e.nextElement();
      if( tempKey.indexOf(PROPERTIES_PREFIX) != 0 )
      {
        full_props.remove(tempKey);
      }
    }
  }
  
  
  //used for optional props which may occur multiple times and be
  //indexed
  int countPropertyOcurrances( String propertyNameWithoutIncrementer, Properties props)
  {
	Vector likeKeys = new Vector();
	String tempKey = null;
	Enumeration e = props.propertyNames();
	while( e.hasMoreElements() )
	{
      tempKey = (String) e.nextElement();
	  // This is a prefix match, so any key beginning with the given name is counted.
	  if( tempKey.indexOf(propertyNameWithoutIncrementer) == 0 )
	  {
		if( !likeKeys.contains(tempKey) )
		{
          likeKeys.add(tempKey);
		}
	  }
	}
	
	return likeKeys.size();
  }
  
  
  /* Returns true if any property name in props starts with one of the
   * keys, false otherwise.*/
  boolean anyKeyIntersection( Vector keys, Properties props)
  {
	boolean intersection = false;
	Enumeration keysEnum = keys.elements();
	while( !intersection && keysEnum.hasMoreElements() )
	{
      String current1 = (String) keysEnum.nextElement();
      Enumeration propsEnum = props.propertyNames();
	  while( !intersection && propsEnum.hasMoreElements() )
	  {
        String current2 = (String) propsEnum.nextElement();
	    if( current2.startsWith(current1) )
		{
          intersection = true;
		}
      }
	}
	
	return intersection;
  }
  
  
  /**
   * These getters return the live objects, so changes made by a subclass alter the base state.
   */
  protected Properties getFullProps()
  {
    return fullProps;
  }
  

  protected Vector getRequiredKeys()
  {
  	return requiredKeys;	
  }
  
  protected Vector getOptionalKeys()
  {
  	return optionalKeys;	
  }
  
  protected Properties getMissingProps()
  {
  	return missingProps;	
  }
  
  protected StringBuffer getBuildWarnings()
  {
  	return buildWarnings;
  }

}
