package com.garderen.portal.tools.cartool;

/**
 * This interface defines constants used in a ModuleCARTool.
 */
public interface ModuleCARToolConstants {

	// Properties passed to ModuleCARTool.
  public static final String PBD_FILENAME =
    "vap.cartool.pbd.name";
      
	// Properties extracted from other sources when not passed to ModuleCARTool.
  public static final String DESCRIPTOR_ID =
    "vap.cartool.moduleconfig.descriptorid";

  /**
   * These are keys into the tool's Properties. When no source supplies them, gathering sets
   * WEB_DEPLOY_PATH and LOCALE_KEY to "" and AUTO_DEPLOY falls back to "false".
   */
  public static final String WEB_DEPLOY_PATH =
    "vap.cartool.moduleconfig.webdeploymentpath";
  
  public static final String LOCALE_KEY =
    "vap.cartool.moduleconfig.localekey";
  
  public static final String AUTO_DEPLOY =
    "vap.cartool.moduleconfig.autodeploy";

  
}  // ModuleCARToolConstants
