/*
 * Adds nothing to SupportMapFragment; the Google Maps fragment works unchanged.
 */
package com.telraren.wave.communicator.oem;

import com.google.android.gms.maps.SupportMapFragment;

public class FragmentMap extends SupportMapFragment {
}
