/*
 * Wraps one channel for list display and for saving to preferences. It keeps a local copy of id,
 * name and mute flag, filled either from a live WtcClientChannel by update (which also keeps that
 * channel) or from JSON through the protected string constructor. Getters read the live channel
 * when one is attached and otherwise fall back to the local copy or to neutral values (-1, null,
 * false). Mute is the exception: it is always read from the local field, and setIsMuted also
 * pushes the value to the live channel. toJsonObject writes exactly the three keys the JSON
 * constructor reads back, so WavePreferences can store and restore a channel under its session id.
 */
package com.telraren.wave.thinclient.data;

import android.content.Context;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.WtcClientChannel;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.util.StereoVolume;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class WaveChannelModel extends GenericListItem<Integer, WtcClientChannel> {
	/**
	 * Local snapshot that is saved to and restored from JSON; getters use it only while
	 * mRemoteChannel is null, except mLocalIsMuted, which always backs getIsMuted.
	 */
	private int mLocalId;
	private String mLocalName;
	private boolean mLocalIsMuted;

	/**
	 * Live channel, set only by update; it stays null for models built with the no-arg or JSON
	 * constructors.
	 */
	private WtcClientChannel mRemoteChannel;

	/**
	 * Leaves every field at its default, so getId returns 0, getName returns null and there is no
	 * live channel.
	 */
	public WaveChannelModel() {
		super();
	}

	/**
	 * update rejects null with IllegalArgumentException, so this constructor does too.
	 */
	public WaveChannelModel(WtcClientChannel channel) {
		update(channel);
	}

	protected WaveChannelModel(String jsonChannelAsString)
			throws JSONException {
		this(new JSONObject(jsonChannelAsString));
	}

	/**
	 * Each of the three keys must be present with the right type, or getInt, getString or
	 * getBoolean throws JSONException; WavePreferences catches that and treats the entry as no
	 * channel.
	 */
	private WaveChannelModel(JSONObject jsonChannel) throws JSONException {
		super();
		// NOTE: ONLY SAVE THESE PROPERTIES... IF ANY OTHER PROPERTIES ARE
		// ADDED LATER, THEY SHOULDN'T BE RESTORED FROM DISK, AS IS DONE BELOW!
		mLocalId = jsonChannel.getInt("id");
		mLocalName = jsonChannel.getString("name");
		mLocalIsMuted = jsonChannel.getBoolean("isMuted");
	}

	/**
	 * Key names must match those read in the JSON constructor; "id" is the session id that
	 * WavePreferences also uses as the storage key.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonChannel = new JSONObject();
		jsonChannel.put("id", getId());
		jsonChannel.put("name", getName());
		jsonChannel.put("isMuted", getIsMuted());
		return jsonChannel;
	}

	// ======================================================================
	// METHODS

	@Override
	public void update(WtcClientChannel remoteChannel) {
		if (remoteChannel == null) {
			throw new IllegalArgumentException("channel cannot be null");
		}

		// The mute flag is copied only here and in setIsMuted, so later mute changes made directly
		// on the live channel are not seen by getIsMuted.
		mLocalId = remoteChannel.getIdSession().value;
		mLocalName = remoteChannel.getName();
		mLocalIsMuted = remoteChannel.isMuted();

		mRemoteChannel = remoteChannel;
	}

	public String toDebugString() {
		return (getId() + ":" + WtcString.quote(getName()));
	}

	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{id=").append(getId())
			.append(",name=").append(WtcString.quote(getName()))
		.append("}");
		return stringBuilder.toString();
	}

	private int getIdSession() {
		return mRemoteChannel == null ? mLocalId
				: mRemoteChannel.getIdSession().value;
	}

	public String getName() {
		return mRemoteChannel == null ? mLocalName : mRemoteChannel.getName();
	}

	/**
	 * Returns -1 when no channel is attached; getSecondaryTextNoTalkers passes that value straight
	 * to the plural lookup.
	 */
	public int getEndpointCount() {
		return mRemoteChannel == null ? -1 : mRemoteChannel.getEndpointCount();
	}

	public WtcpEndpointInfoList getEndpointsTalking() {
		return mRemoteChannel == null ? null : mRemoteChannel.getEndpointsTalking();
	}

	public boolean getHasTalkers() {
		return mRemoteChannel == null ? false : mRemoteChannel.getHasTalkers();
	}

	public StereoVolume getVolume() {
		return mRemoteChannel == null ? null : mRemoteChannel.getVolume();
	}

	public boolean getReceiveable() {
		return mRemoteChannel == null ? false : mRemoteChannel.getRXable();
	}

	public boolean getTransmitable() {
		return mRemoteChannel == null ? false : mRemoteChannel.getTXable();
	}

	public boolean getIsActivated() {
		return mRemoteChannel == null ? false : mRemoteChannel.isActivated();
	}

	/**
	 * Reads the local flag even when a live channel is attached, so the result reflects the last
	 * update or setIsMuted call.
	 */
	public boolean getIsMuted() {
		return mLocalIsMuted;
	}

	/**
	 * The local flag is set first, so it changes even when no channel is attached; with a channel
	 * the same value is forwarded through mute.
	 */
	public void setIsMuted(boolean value) {
		mLocalIsMuted = value;
		if (mRemoteChannel != null) {
			mRemoteChannel.mute(mLocalIsMuted);
		}
	}

	public boolean getIsSimplex() {
		return mRemoteChannel == null ? false : mRemoteChannel.isSimplex();
	}

	public boolean getIsSelfTalking() {
		return mRemoteChannel == null ? false : mRemoteChannel.isTalking();
	}

	// ----------------------------------------------------------------------
	// CHANNEL STATUS

	protected String getSecondaryTextTalkers() {
		// Returns null when there is no live channel or no talkers; getSecondaryText relies on
		// that null to fall back to the endpoint count.
		String secondaryText = null;

		WtcpEndpointInfoList endpointsTalking = getEndpointsTalking();
		if (endpointsTalking != null && endpointsTalking.size() > 0) {
			// The list is sorted in place before joining, so talkers "B" and "A" come out as "A,
			// B", with no separator after the last name.
			endpointsTalking.sort();
			StringBuilder stringBuilder = new StringBuilder();
			for (Enumeration<WtcpEndpointInfo> talkerIt = endpointsTalking.elements();
					talkerIt.hasMoreElements(); ) {
				WtcpEndpointInfo endpointInfo = talkerIt.nextElement();
				stringBuilder.append(endpointInfo.getDisplayName());
				if (talkerIt.hasMoreElements()) {
					stringBuilder.append(", ");
				}
			}
			secondaryText = stringBuilder.toString();
		}

		return secondaryText;
	}

	protected String getSecondaryTextNoTalkers(Context context) {
		// The count both picks the plural form and fills the format argument, e.g. 3 gives the
		// "other" form with 3.
		int endpointCount = getEndpointCount();
		return context.getResources().getQuantityString(
				R.plurals.oem_num_channel_endpoints, endpointCount, endpointCount);
	}

	// ======================================================================
	// ======================================================================
	// GenericListItem interface implementation:

	@Override
	public Integer getId() {
		// Boxes the session id, so the id follows the live channel when one is attached.
		return getIdSession();
	}

	@Override
	public String getPrimaryText() {
		return getName();
	}

	@Override
	public String getSecondaryText(Context context) {
		// If channel has talkers, display current talkers.
		String secondaryText = getSecondaryTextTalkers();
		if (secondaryText == null) {
			// If no talkers (regardless of if channel is RX'able or TX'able),
			// display number of channel endpoints.
			secondaryText = getSecondaryTextNoTalkers(context);
		}
		return secondaryText;
	}

	@Override
	public boolean getIsEnabled() {
		// Enable channel if activated.
		return getIsActivated();
	}

	@Override
	public boolean getActive() {
		// Whether this channel has talking endpoints.
		return getHasTalkers();
	}

	@Override
	public int getActionImage() {
		// The icon follows the local mute flag, toggling between the mute image and the
		// full-volume image.
		return getIsMuted() ? R.drawable.audio_mute : R.drawable.audio_full;
	}
}
