package com.telraren.wave.thinclient;

/**
 * Class which holds values meant to be used to decide
 * which debugging output messages should be emitted.
 */
public class WtcDebug
{
    /**
     * Standard logging switch.
     */
    private static final boolean DBG = true;
    
    /*
     * More finely tuned debug level.
     */
    public static final int DBG_LEVEL = 1;
    
    /**
     * Verbose logging switch.
     */
    private static final boolean VDBG = false;


}
