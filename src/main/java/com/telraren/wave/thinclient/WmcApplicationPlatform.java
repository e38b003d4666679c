package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;

/** A configuration interface to abstract out settings and other configuration information
 * from the application specific implementations. */
public interface WmcApplicationPlatform {
    /** Obtains the <code>Activity</code> main class. */
    public Class<?> getActivityMainClass();
    
    /** Obtains the debug enabled status. */
    public boolean getDebugEnabled();
    
    /** Obtains the preferences. */
    public WavePreferences getPreferences();
    
    /** Obtains the active <code>WavePlatformManager</code>. */
    public WavePlatformManager getPlatformManager();
    
    /** Obtains the active <code>WaveSessionManager</code>. */
    public WaveSessionManager getSessionManager();
}
