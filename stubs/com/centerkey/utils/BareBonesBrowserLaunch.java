/*
 * Stand-in for the BareBonesBrowserLaunch utility, which no registry serves: it opens a file or
 * an address with the system's browser or viewer (xdg-open on Linux, open on macOS, the file
 * protocol handler on Windows). Where there is none, the failure is logged, not thrown.
 */
package com.centerkey.utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BareBonesBrowserLaunch {
	private static Logger log = Logger.getLogger(BareBonesBrowserLaunch.class);

	public static void openURL(String url) {
		String os = System.getProperty("os.name").toLowerCase();
		String[] command;
		if (os.startsWith("windows")) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else if (os.startsWith("mac")) {
			command = new String[] { "open", url };
		} else {
			command = new String[] { "xdg-open", url };
		}
		try {
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			log.error("Nessun programma per aprire " + url + ": " + e.getMessage());
		}
	}
}
