package com.telraren.wave.communicator.mta.data;

import android.content.Context;

import com.telraren.wave.thinclient.data.WaveChannelModel;

/**
 * Channel model that leaves the secondary line empty when nobody is talking.
 */
public class ChannelModelMta extends WaveChannelModel {
    @Override
    protected String getSecondaryTextNoTalkers(Context context){
        // No secondary text when there are no talkers.
        return null;
    }
}
