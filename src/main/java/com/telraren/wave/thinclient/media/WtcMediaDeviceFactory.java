package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.WtcClient;

/** Factory for MediaDevice subclasses. */
public abstract class WtcMediaDeviceFactory {

	/**
	 * Set only by the subclass's setAudioCodec.
	 */
	protected WtcMediaCodec mAudioCodec;
	protected byte mAudioCodecId;

	/** Creates itself using the default codec id (1) */
	@SuppressWarnings("unused")
	public WtcMediaDeviceFactory() {
		this(WtcClient.AUDIO_CODEC_DEFAULT);
	}

	/** Creates itself using the specified codec.
	 * @throws IllegalArgumentException If audioCodecId is invalid.
	 * @param audioCodecId The id of the audio codec to use.
	 */
	public WtcMediaDeviceFactory(byte audioCodecId) throws IllegalArgumentException {
		// setAudioCodec runs before subclass field initializers, so overrides may touch only the
		// base fields.
		setAudioCodec(audioCodecId);
	}

	/** Extenders must override this method to initialize mAudioCodec. */
	abstract public void setAudioCodec(byte audioCodecId) throws IllegalArgumentException;

	public byte getAudioCodec() {
		return mAudioCodecId;
	}

	/**
	 * Each device made here shares the same mAudioCodec instance.
	 */
	public WtcMediaDeviceMicrophonePlatform createMicrophone() {
		return new WtcMediaDeviceMicrophonePlatform(mAudioCodec);
	}

	public WtcMediaDeviceSpeakerPlatform createSpeaker() {
		return new WtcMediaDeviceSpeakerPlatform(mAudioCodec);
	}
}
