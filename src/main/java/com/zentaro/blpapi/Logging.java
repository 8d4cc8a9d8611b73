/*
 * Lets a client receive log records through its own Callback, stop receiving them, and emit one
 * test record. registerCallback wraps the Callback in an internal listener that passes every
 * argument straight through. It then hands that listener and a minimum level to LogConfig, which
 * decides when to invoke it. logTestMessage writes one record at the requested level to a fixed
 * logger.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.infr.util.CallbackHandler2;
import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides logging callback configuration and logging test
 */
public class Logging {
    /**
     * Implementations receive the same five values, in the same order, that LogConfig passes to
     * the adapter built in registerCallback.
     */
    public interface Callback {
        /**
         * callback invoked for every log message, see registerCallback
         */                       
        
        void onMessage(long threadId,
                       java.util.logging.Level level,
                       Datetime timeStamp,
                       String loggerName,
                       String message);
    }

    /**
     * minLevel is not checked here; it goes to LogConfig unchanged as the threshold. A null
     * callback is still registered, and the NullPointerException appears only when a message is
     * forwarded.
     */
    public static 
    void registerCallback(Callback callback, java.util.logging.Level minLevel)
    {        
        CallbackHandler2.LogListener logListener = new CallbackHandler2.LogListener() {
            @Override
            public void onMessage(
                    long threadId, Level level, Datetime timeStamp, String loggerName, String message) {
                // Forwards each argument unchanged, so the client sees exactly what the logging
                // layer produced.
                callback.onMessage(threadId,level,timeStamp,loggerName,message);                
            }            
        };
        
        LogConfig.registerCallback(logListener,minLevel);
    }
    /**
     * do not allow any more callback
     */    
    public static void deregisterCallback() { LogConfig.deregisterCallback(); };
    
    /**
     * do a simple test for the underlying logging subsystem
     */    
    public static void logTestMessage(java.util.logging.Level level)
    {
        // The fixed logger name lets a test record be told apart from library output.
        Logger logger = LogConfig.getLogger("blpapi.Logging.logTestMessage");
        // Only the standard levels match a branch, and any other level lands in the final WARNING
        // branch. A null level throws NullPointerException here.
        if (level.equals(java.util.logging.Level.SEVERE)) {
            logger.log(java.util.logging.Level.SEVERE,"Client-initiated logging test at 'SEVERE' level");
        }
        else if (level.equals(java.util.logging.Level.WARNING)) {
            logger.log(java.util.logging.Level.WARNING,"Client-initiated logging test at 'WARNING' level");
        }
        else if (level.equals(java.util.logging.Level.INFO) ) {
            logger.log(java.util.logging.Level.INFO,"Client-initiated logging test at 'INFO' level");
        }
        else if (level.equals(java.util.logging.Level.CONFIG) ) {
            logger.log(java.util.logging.Level.CONFIG,"Client-initiated logging test at 'CONFIG' level");
        }
        else if (level.equals(java.util.logging.Level.FINE) ) {
            logger.log(java.util.logging.Level.FINE,"Client-initiated logging test at 'FINE' level");
        }
        else if (level.equals(java.util.logging.Level.FINER) ) {
            logger.log(java.util.logging.Level.FINER,"Client-initiated logging test at 'FINER' level");
        }
        else if (level.equals(java.util.logging.Level.FINEST) ) {
            logger.log(java.util.logging.Level.FINEST,"Client-initiated logging test at 'FINEST' level");
        }
        else if (level.equals(java.util.logging.Level.ALL) ) {
            // ALL is the lowest level value, so this record passes only a logger whose level is
            // also ALL.
            logger.log(java.util.logging.Level.ALL,"Client-initiated logging test at 'ALL' level");
        }
        
        else if (level.equals(java.util.logging.Level.OFF) ) {
            //nothing is logged at OFF
        }
        else {
            // An unrecognised level produces a warning record rather than an exception.
            logger.log(java.util.logging.Level.WARNING,"Attempt to test logging at unknown logging level");
        }
        }    
}
