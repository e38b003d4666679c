/*
 * Maps codec ids to codecs for the platform devices: 10, the default, picks
 * WtcMediaCodecGSMPlatform and 1 picks WtcMediaCodecPcmPlatform.
 */
package com.telraren.wave.thinclient.media;

/** Factory for platform MediaDevice subclasses. */
public class WtcMediaDeviceFactoryPlatform extends WtcMediaDeviceFactory {

	public WtcMediaDeviceFactoryPlatform() {
		super((byte) 10);
	}

	@Override
	public void setAudioCodec(byte audioCodecId) throws IllegalArgumentException {
		switch (audioCodecId) {

			case 10:
				mAudioCodec = new WtcMediaCodecGSMPlatform();
				break;
			case 1:
				mAudioCodec = new WtcMediaCodecPcmPlatform();
				break;
			default:
				throw new IllegalArgumentException("Unsupported codec: " + audioCodecId);
		}
		// Stored only after a codec was picked, so an unsupported id throws and leaves both fields
		// unchanged.
		mAudioCodecId = audioCodecId;
	}
}
