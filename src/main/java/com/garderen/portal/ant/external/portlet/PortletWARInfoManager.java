/*
 * Keeps one shared registry of PortletWARInfo objects keyed by each one's source directory, plus a
 * static destination directory that every PortletWARInfo constructor reads. getInstance creates
 * the map on first use. Callers then add entries, call setDefaults to give entries without a
 * context root their WAR name, and apply Properties overrides with bulkUpdateContextRoot. reset
 * discards every entry.
 */
package com.garderen.portal.ant.external.portlet;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/* This is a Singleton object to keep track of the objects that hold
 * knowledge of various attributes of Portlet WAR files including
 * contents, context roots, and so on. */
public class PortletWARInfoManager {
    private static PortletWARInfoManager manager = null;
    private static HashMap infoObjects = null;
    private static File destDir = null;
    
    private PortletWARInfoManager(){}
    
    /**
     * The map is only created here or by reset, so getInfo, addInfo and the iterators need one of
     * them called first.
     */
    public static PortletWARInfoManager getInstance() {
        if (null == manager) {
            manager = new PortletWARInfoManager();
            reset();
        }
        return manager;
    }
    
    public static void setDestDir(File destDir) {
        PortletWARInfoManager.destDir = destDir;
    }
    
    public static File getDestDir() {
        return destDir;
    }
    
    /* Returns the PortletWARInfo object for a WAR file
     * given the path to the source WAR file. */
    public PortletWARInfo getInfo(String sourceDir) {
        return (PortletWARInfo)infoObjects.get(sourceDir);
    }
    
    public HashMap getAll() {
        return infoObjects;
    }
    
    public Iterator getAllAsIterator() {
        return infoObjects.values().iterator();
    }
        
    /**
     * The key is the source directory at the moment of adding. A second info with the same source
     * directory replaces the first, and later changes to sourceDir do not move the entry.
     */
    public void addInfo(PortletWARInfo info) {
        infoObjects.put(info.getSourceDir(), info);
    }
    
    public void setDefaults() {
        PortletWARInfo tempInfo = null;
        
        for (Iterator values = infoObjects.values().iterator(); values.hasNext();) {
            tempInfo = (PortletWARInfo)values.next();
            if (null == tempInfo.getContextRoot() && null != tempInfo.getWarName()) {
                tempInfo.setContextRoot(tempInfo.getWarName());
                tempInfo.setContextRootIsDefault(true);
            }
        }
    }
    
    /**
     * Each property key is matched as a suffix of the source directory. For example, key news.war
     * matches /build/news.war and sets its context root to that key's value. A fresh Enumeration
     * is taken per info because it can only be walked once. When several keys match, the last one
     * enumerated wins.
     */
    public void bulkUpdateContextRoot(Properties newKeysAndValues) {
        PortletWARInfo tempInfo = null;
        

        for (Iterator values = infoObjects.values().iterator(); values.hasNext();) {
            Enumeration keys = newKeysAndValues.propertyNames();
            tempInfo = (PortletWARInfo)values.next();
            String tempSourceDir = tempInfo.getSourceDir();
            while(keys.hasMoreElements()) {
                String tempKey = (String)keys.nextElement();
                if (tempSourceDir.endsWith(tempKey)) {
                    tempInfo.setContextRoot(newKeysAndValues.getProperty(tempKey));
                    tempInfo.setContextRootIsDefault(false);
                }
            }
        }
    }
    
    public static void reset(){
        infoObjects = new HashMap();
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("\n");
        
        for (Iterator it = infoObjects.values().iterator(); it.hasNext();) {
            buf.append(it.next().toString());
            buf.append("\n");  
        }
        
        return buf.toString();
    }
}
