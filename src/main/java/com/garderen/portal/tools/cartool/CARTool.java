package com.garderen.portal.tools.cartool;

/**
 * Methods required of a class implementing general functionality fo the Common
 * Application Repository tool.
 */
public interface CARTool
{
  /**
   * Runs every step below in order; each step relies on state left by the steps before it.
   */
  void executeTypicalSequence() throws CARToolException;
  
  /** 
   * Performs operations needed to confirm that all bare minimum information
   * for a reasonable XML file and jar is present.
   */ 
  void confirmPrerequisiteInformation() throws CARToolException;
  
  /**
   *  Called by gatherMissingProperties. Identifies which properties, if
   *  any, are missing from the set of Java Properties.
   */
  void identifyMissingProperties();
  
  /*
   * Checks for all mandatory properties. If any are found to be missing,
   * they are found in the XML file and added to the java properties.*/
  void gatherMissingProperties() throws CARToolException;
  
  /**
   * Optional properties cannot be gathered by the tool.  If optional 
   * properties are supplied on the command line, they will override what is 
   * in the component.xml file if one exists.  If any cannot be found this way
   * processing will continue without them.*/
  void locateOptionalProperties() throws CARToolException;
  
  /*
   * If any required properties are unset at this point, processing will stop.*/
  void confirmNoMissingProperties() throws CARToolException;
  
  /**
   * If the component.xml file was found, update it with all the properties 
   * that were added by the command line or by loading the props file.  If
   * it wasn't found, create one.*/
  void createOrUpdateComponentXMLDocument() throws CARToolException;
  
  /**
   * Writes the document built by createOrUpdateComponentXMLDocument, so that step must run first.
   */
  void writeComponentXMLDocumentToFile() throws CARToolException;
  
  /**
   * Runs after component.xml is written and before the CAR file is created.
   */
  void vetComponentXMLFile() throws CARToolException;
  
  /**
   * Create the Car file in the destination directory. */
  void createCarFile() throws CARToolException;
  
  /**
   * Returns the collected warnings, or null when none were recorded.
   */
  StringBuffer reportWarnings();
}
