package com.garderen.portal.tools.cartool;

import java.util.Properties;

/**
 * A general CARTool to handle those types of CARs that are not portlets
 * or modules. */
public class GenericCARTool extends CARToolBase
{
  /**
   * Uses the base steps unchanged.
   */
  public GenericCARTool( Properties props )
  {
    super( props );
  }
}
