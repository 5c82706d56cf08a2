/*
 * Holds the product's release and build identifiers as string constants and hands them out through
 * the shared instance from get(); each getter returns its constant unchanged, and toString joins
 * several of them into a multi-line summary.
 */
package com.bralevo.core.version;

import java.util.Date;

public class Version {
    /**
     * The dotted display string is kept apart from the component fields below and is not built
     * from them, so changing a component does not change what getNumber returns.
     */
    private static final String VISIBLE_NUMBER		=	"8.0.2"; 
    private static final String MAJOR_NUMBER            =       "8"; 
    private static final String MINOR_NUMBER            =       "0";
    private static final String MINOR_MAINT             =       "0";
    private static final String MINOR_RELEASE           =       "0";
    private static final String SERVICE_NUMBER          =       "2"; 
    private static final String PATCH_NUMBER            =       "16"; 
    private static final String BUILD_NUMBER            =       "1351"; 
    /**
     * Empty, so getRevisionNumber returns "" and the Revision line in toString has nothing after
     * its label.
     */
    private static final String REVISION_NUMBER         =       "";
    private static final Date BUILD_DATE				=       new Date(1352390700000L);
    private static final String BUILD_MACHINE		    =	"buildhost.example";
    private static final String BUILD_JDK               =       "Java(TM) 2 Runtime Environment, Standard Edition 1.5.0_22-b03";
    private static final String BUILD_USER			    =	"builduser";
    private static final String BUILD_INFO			    =	"";
    private static final String COPYRIGHT_FROM_YEAR         =       "1988";
    private static final String COPYRIGHT_TO_YEAR           =       "2012";
    /**
     * Created once when the class initializes; get() returns this same object every time.
     */
    private static Version version                          =       new Version();
    
    public static Version get() {
        return version;
    }
    public String getMajorNumber(){ return MAJOR_NUMBER;}
    public String getMinorNumber(){ return MINOR_NUMBER;}
    public String getMaintNumber(){ return MINOR_MAINT;}
    public String getReleaseNumber(){ return MINOR_RELEASE;}
    public String getServiceNumber(){ return SERVICE_NUMBER;}
    public String getPatchNumber(){ return PATCH_NUMBER;}
    public String getBuildNumber(){ return BUILD_NUMBER;}
    public String getRevisionNumber(){ return REVISION_NUMBER;}
    /**
     * Returns the Date object held in the constant itself, so every caller receives the same
     * instance.
     */
    public Date getBuildDate() { return BUILD_DATE;}
    public String getBuildMachine() { return BUILD_MACHINE;}
    public String getBuildJDK() {return BUILD_JDK;}
    public String getBuildUser() { return BUILD_USER;}
    public String getBuildInfo() { return BUILD_INFO;}
    public String getNumber() { return VISIBLE_NUMBER;}
    
    public String toString() { 
        // Puts the display number, patch, build, revision, build date and machine each behind a
        // label, separated by newlines; the date is rendered with Date.toString.
        return "Version :" + getNumber() + "\n Patch: "+ getPatchNumber() + "\nBuild: " + getBuildNumber()+"\n" +
                      "Revision: "+ getRevisionNumber() + "\n" +
        			  "Date: " + getBuildDate() + "\n Machine: " + getBuildMachine(); 
    }
    
    /** get methods for the copyright years */
     public String getCopyrightFromYear() { return COPYRIGHT_FROM_YEAR;}
     public String getCopyrightToYear() {return COPYRIGHT_TO_YEAR;}      
}
