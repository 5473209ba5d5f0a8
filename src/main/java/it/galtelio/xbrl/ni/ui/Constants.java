/*
 * Holds the application name, one version label for each supported taxonomy, and the logo's
 * classpath file name, all read by the main window.
 */
package it.galtelio.xbrl.ni.ui;

public class Constants {
	public static final String APP_NAME = "XBRL_NI_GENERATOR";
	
	public static final String APP_VERSIONE_TAX_2014 = "TAX 20141117 - release 10-12-2015";
	public static final String APP_VERSIONE_TAX_2015 = "TAX 20151214 - release 16-12-2015";
	public static final String APP_VERSIONE_TAX_2016 = "TAX 20161114 - release 20-01-2017";
	public static final String LOGO_IMG_NAME = "xbrl_logo.jpg";
	
}
