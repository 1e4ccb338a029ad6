/*
 * Holds the packaging facts for one portlet WAR or EAR, with a setter and getter for each. These
 * facts are the zip and EAR flags, the WAR and EAR names, the source, temp, destination and EAR
 * directories, and the context root. The destination directory is seeded at construction from the
 * static value in PortletWARInfoManager. The manager later keys this object by its source
 * directory and may fill in or replace the context root.
 */
package com.garderen.portal.ant.external.portlet;

public class PortletWARInfo {
    private boolean shipsZipped = false;
    private boolean hasEAR = false;
    private boolean isEAR = false;    
    private boolean contextRootIsDefault = false;
    private String warName = null;
    private String earName = null;
    private String sourceDir = null;
    private String tempDir = null;
    private String destDir = null;
    private String earDir = null;
    private String contextRoot = null;
    
    /**
     * Fields are initialised before this body runs, so sourceDir is still null here. When the
     * manager has no destination directory, getAbsolutePath throws and destDir ends up null until
     * setDestDir is called. Call PortletWARInfoManager.setDestDir before creating instances to
     * have it seeded.
     */
    public PortletWARInfo() {
        try {
            destDir = 
                PortletWARInfoManager.getDestDir().
                    getAbsolutePath();
        } catch (NullPointerException npe) {
            destDir = sourceDir;
        }
    }
    
    public void setShipsZipped(boolean shipsZipped) {
        this.shipsZipped = shipsZipped;
    }
    
    public void setHasEAR(boolean hasEAR) {
        this.hasEAR = hasEAR;
    }
    
    public void setIsEAR(boolean isEAR) {
        this.isEAR = isEAR;
    }
    
    /**
     * True means the manager's setDefaults filled in the context root from the WAR name; a match
     * in bulkUpdateContextRoot sets it back to false.
     */
    public void setContextRootIsDefault(boolean contextRootIsDefault) {
        this.contextRootIsDefault = contextRootIsDefault;
    }
    
    public void setWarName(String warName) {
        this.warName = warName;
    }
    
    public void setEarName(String earName) {
        this.earName = earName;
    }
    
    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }
    
    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }
    
    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }
    
    public void setEarDir(String earDir) {
        this.earDir = earDir;
    }
    
    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }
    
    public boolean shipsZipped() {
        return shipsZipped;
    }
    
    public boolean hasEAR() {
        return hasEAR;
    }
    
    public boolean isEAR() {
        return isEAR;
    }
    
    public boolean contextRootIsDefault() {
        return contextRootIsDefault;
    }
    
    public String getWarName() {
        return warName;
    }
    
    public String getEarName() {
        return earName;
    }
    
    public String getSourceDir() {
        return sourceDir;
    }
    
    public String getTempDir() {
        return tempDir;
    }
    
    public String getDestDir() {
        return destDir;
    }
    
    public String getEarDir() {
        return earDir;
    }
    
    public String getContextRoot() {
        return contextRoot;
    }
    
    /**
     * Builds one "name: value" line per field, each ending in a newline, so a manager dump shows
     * each WAR as a block; null string fields print as the word null.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("shipsZipped: " + shipsZipped + "\n");
        buf.append("hasEAR: " + hasEAR + "\n");
        buf.append("isEAR: " + isEAR + "\n");
        buf.append("contextRootIsDefault: " + 
                    contextRootIsDefault() + "\n");
        buf.append("warName: " + getWarName() + "\n");
        buf.append("earName: " + ((null == getEarName())? "null":getEarName()) + "\n");
        buf.append("sourceDir: " + getSourceDir() + "\n");
        buf.append("tempDir: " + getTempDir() + "\n");
        buf.append("destDir: " + ((null == getDestDir())? "null":getDestDir()) + "\n");
        buf.append("earDir: " + ((null == getEarDir())? "null":getEarDir()) + "\n");
        buf.append("contextRoot: " + ((null == getContextRoot())? "null":getContextRoot()) + "\n");
        
        return buf.toString();
    }
}
