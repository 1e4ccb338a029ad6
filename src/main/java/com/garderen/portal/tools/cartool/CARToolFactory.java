package com.garderen.portal.tools.cartool;

import java.util.Properties;

/**
 * Constructs the CARTool appropriate for the given component type. Makes use
 * of a set of Java Properties in order to properly create the reference to
 * different sub classes of the CARTool.
 */
public class CARToolFactory implements CARToolConstants
{
  /**
   * Values accepted for the component.type property.
   */
  public static final String MODULE_TYPES = "ModuleTypes";
  public static final String GENERIC_TYPE = "GenericTypes";
  
  //throws IllegalArgumentException when props doesn't contain property
  //component.type or when unsupported component type.
  public CARTool getCARTool( Properties props ) throws IllegalArgumentException
  {
    // The match is exact and case-sensitive. A missing type also throws, with "null" in the
    // message.
    String type = props.getProperty(COMPONENT_TYPE);
	CARTool tool = null;
	
	if( MODULE_TYPES.equals(type) )
	{
      tool = new ModuleCARTool( props);
	}
	else if( GENERIC_TYPE.equals(type) )
	{
	  tool = new GenericCARTool( props );	  
	}
	else
	{
      throw new IllegalArgumentException(type + " is not a supported component type.");
	}
	
	return tool;
  }
}
