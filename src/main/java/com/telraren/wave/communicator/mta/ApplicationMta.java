/*
 * Gives the OEM application base this package's ActivityMain as its main activity class.
 */
package com.telraren.wave.communicator.mta;

import com.telraren.wave.communicator.oem.ApplicationOem;

public class ApplicationMta extends ApplicationOem {

    @Override
    public Class<?> getActivityMainClass(){ return ActivityMain.class; }

}
