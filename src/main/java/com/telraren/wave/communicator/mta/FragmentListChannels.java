/*
 * Reuses the OEM channel list but names ChannelModelMta as its item class; that model's code
 * returns null secondary text for channels with no talkers.
 */
package com.telraren.wave.communicator.mta;

import com.telraren.wave.communicator.mta.data.ChannelModelMta;
import com.telraren.wave.thinclient.data.WaveChannelModel;
import com.telraren.wave.thinclient.logging.WtcLog;

public class FragmentListChannels extends com.telraren.wave.communicator.oem.FragmentListChannels {
    @SuppressWarnings("unused")
    protected final static String TAG = WtcLog.TAG(FragmentListChannels.class);

    @Override
    protected Class<? extends WaveChannelModel> getItemClass (){
        return ChannelModelMta.class;
    }
}
