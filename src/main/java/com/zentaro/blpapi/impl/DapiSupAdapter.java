/*
 * Loads a native support library and uses it to decide which address a session should connect to,
 * starting bbcomm locally when the client mode calls for it. resolveBbcommAddress branches on the
 * mode. Mode 0 starts bbcomm only for a loopback address on the default bbcomm port, mode 1 always
 * tries, and other modes return the address untouched. The library name is fixed once in the
 * static initializer from the JVM data model.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.CodeSource;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DapiSupAdapter {
    static native int getDefaultBbcommPort();

    static native int startBbcomm(int waitSeconds);
    
    private static String buildLoadErrorMessage()
    {
    	String errorMessage = "";

    	errorMessage += "Failed to load the library: '" + libraryName + "', the following paths were searched:\n";

        errorMessage += "\tjava.library.path: '";
        errorMessage += System.getProperty("java.library.path");
        errorMessage += "'\n\n";

        // Location this class was loaded from
        errorMessage += "blpapi library is loaded from: '";
        CodeSource codeSource = 
        	DapiSupAdapter.class.getProtectionDomain().getCodeSource();
        File jarFile = new File(codeSource.getLocation().getPath());
        errorMessage += jarFile;
        errorMessage += "'\n";

    	return errorMessage;
    }
    
    public static InetSocketAddress resolveBbcommAddress(SessionOptions.ClientMode clientMode, InetSocketAddress serverAddress) {
    	// Stays OFF for modes that never load the library. Each case raises it before loading, so
    	// a link failure is logged at that mode's level: INFO for 0, WARNING for 1.
    	Level failureLevel = Level.OFF;
    	
    	try {
        	boolean isLoopbackAddress = serverAddress.getAddress().isLoopbackAddress();

        	switch (clientMode.intValue()) {
    		case 0:
    			failureLevel = Level.INFO;
    			System.loadLibrary(libraryName);
    			if (!isLoopbackAddress) {
    				return serverAddress;
    			}
    			int bbcommPort = getDefaultBbcommPort();
    			// Only a loopback address on exactly the default port falls through; a loopback
    			// address on any other port is returned as given.
    			if (bbcommPort != serverAddress.getPort()) {
    				return serverAddress;
    			}
    			// falls through: start bbcomm on the default local port
    		case 1:
    			failureLevel = Level.WARNING;
    			System.loadLibrary(libraryName);
    			int port = startBbcomm(15);
    			if (0 < port) {
        			// A positive result is the port bbcomm listens on. A loopback host is kept,
        			// and any other host is replaced by 127.0.0.1.
        			serverAddress = isLoopbackAddress 
        							? new InetSocketAddress(serverAddress.getAddress(), port) 
        							: new InetSocketAddress("127.0.0.1", port) ;
    			} else {
    				logger.severe("Fail to start bbcomm.");
    			}
    			break;
    		default:
    			break;
    		}
    	} catch (UnsatisfiedLinkError e) {
    	    logger.log(failureLevel, buildLoadErrorMessage());
        } catch (Throwable e) {
        }

        return serverAddress;
    }

    static Logger logger = LogConfig.getLogger("blpapi.DapiSupAdapter");
    
    static {
    	// Runs after logger is set. The later libraryName declaration has no initializer, so the
    	// value chosen here survives, and it stays null if reading the property is refused.
    	libraryName = null;
    	try {
    	if ("64".equals(System.getProperty("sun.arch.data.model")))
    	    libraryName = "blpdapisup_64";
    	else
    	    libraryName = "blpdapisup";
    	} catch (SecurityException e) {
    		// that's ok
    	}
    }

    static String libraryName;
};
