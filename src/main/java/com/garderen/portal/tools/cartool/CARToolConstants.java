/*
 * Property names the CAR tool reads; each begins with "vap.cartool", which CARToolBase's
 * constructor keeps while dropping all other properties.
 */
package com.garderen.portal.tools.cartool;

/**
 * The constants that all other classes in the com.garderen.portal.tools.cartool
 * package will have access to.
 */
public interface CARToolConstants
{
  /**
   * confirmPrerequisiteInformation throws when this, PROJECT_DIR or CARFILE_NAME is unset;
   * CARToolFactory picks the tool class from this value.
   */
  public static final String COMPONENT_TYPE          = "vap.cartool.component.type";
  public static final String PROJECT_DIR             = "vap.cartool.component.projectdir";
  public static final String CARFILE_NAME            = "vap.cartool.carfilename";
  public static final String CARFILE_DESTDIR         = "vap.cartool.carfiledestdir";
  
  /**
   * This key through DESCRIPTION form the required set; any that is unset is read from the
   * matching attribute of an existing component.xml.
   */
  public static final String COMPONENT_ID            = "vap.cartool.component.id";
  public static final String MAJOR_VERSION           = "vap.cartool.major.version";
  public static final String MINOR_VERSION           = "vap.cartool.minor.version";
  public static final String BUILD_VERSION           = "vap.cartool.build.version";
  public static final String TITLE                   = "vap.cartool.title";
  public static final String DESCRIPTION             = "vap.cartool.description";
  
  /**
   * The optional keys take a suffix of ".1", ".2" and so on, one per entry; keys starting with
   * this name are counted, so "...type.1" and "...type.2" give two required-component elements.
   */
  public static final String REQ_COMP_TYPE           = "vap.cartool.required.component.type";
  public static final String REQ_COMP_ID             = "vap.cartool.required.component.id";
  public static final String REQ_COMP_MAJOR          = "vap.cartool.required.component.major.version";
  public static final String REQ_COMP_MINOR          = "vap.cartool.required.component.minor.version";
  public static final String PREV_COMP_TYPE          = "vap.cartool.previous.component.type";
  public static final String PREV_COMP_ID            = "vap.cartool.previous.component.id";
  public static final String PREV_COMP_MAJOR         = "vap.cartool.previous.component.major.version";
  public static final String PREV_COMP_MINOR         = "vap.cartool.previous.component.minor.version";
}
