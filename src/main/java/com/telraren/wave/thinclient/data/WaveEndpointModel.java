/*
 * Wraps one address-book entry for list display and for saving as the selected endpoint. Its id,
 * display name, numeric type and phone number are copied either from a WtcpAddressBookInfo by
 * update or from JSON written by toJsonObject. No live object is kept, so every getter returns the
 * stored copy. The type picks the action icon and a non-empty phone number becomes the secondary
 * text.
 */
package com.telraren.wave.thinclient.data;

import android.content.Context;

import com.telraren.wave.thinclient.R;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.util.WtcString;

import org.json.JSONException;
import org.json.JSONObject;

public class WaveEndpointModel extends GenericListItem<String, WtcpAddressBookInfo> {
	/**
	 * Type codes compared with mItemType in getActionImage; the value comes from parsing the
	 * address book's itemType string.
	 */
	private static final int ENDPOINT_ITEM_TYPE_WAVE  = 1;
	private static final int ENDPOINT_ITEM_TYPE_RADIO = 2;
	private static final int ENDPOINT_ITEM_TYPE_PHONE = 3;

	private String mItemId;
	private String mItemDisplayName;
	private int mItemType;
	private String mItemPhoneNumber;

	public WaveEndpointModel() {
		super();
	}

	public WaveEndpointModel(WtcpAddressBookInfo remoteObj) {
		update(remoteObj);
	}

	/**
	 * The JSON constructor accepts the output of toJsonObject; "id", "name" and "type" are
	 * required and throw JSONException when missing.
	 */
	protected WaveEndpointModel(String serialized) throws JSONException {
		this(new JSONObject(serialized));
	}

	private WaveEndpointModel(JSONObject deserialized) throws JSONException {
		super();
		// NOTE: ONLY SAVE THESE PROPERTIES... IF ANY OTHER PROPERTIES ARE
		// ADDED LATER, THEY SHOULDN'T BE RESTORED FROM DISK, AS IS DONE BELOW!
		mItemId = deserialized.getString("id");
		mItemDisplayName = deserialized.getString("name");
		mItemType = deserialized.getInt("type");
		// An endpoint saved without a phone number has no "phoneNumber" key.
		mItemPhoneNumber = deserialized.optString("phoneNumber", null);
	}

	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonEndpoint = new JSONObject();
		jsonEndpoint.put("id", getId());
		jsonEndpoint.put("name", getName());
		jsonEndpoint.put("type", getType());
		// With org.json, putting a null value removes the key, so an endpoint without a phone
		// number is written without "phoneNumber", which is why the constructor reads it with
		// optString.
		jsonEndpoint.put("phoneNumber", getPhoneNumber());
		return jsonEndpoint;
	}

	// ======================================================================
	// METHODS

	@Override
	public void update(WtcpAddressBookInfo remoteObj) {
		// Rejects a null argument before any field is touched.
		if (remoteObj == null) {
			throw new IllegalArgumentException("addressBookInfo cannot be null");
		}
		mItemId = remoteObj.itemId;
		mItemDisplayName = remoteObj.itemDisplayName;
		// parseInt throws NumberFormatException on a null or non-numeric itemType; the id and
		// display name have already been overwritten by then, and the phone number keeps its old
		// value.
		mItemType = Integer.parseInt(remoteObj.itemType);
		mItemPhoneNumber = remoteObj.itemPhoneNumber;
	}

	@Override
	public String toDebugString() {
		return (getId() + ":" + WtcString.quote(getName()));
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{id=").append(getId())
			.append(",name=").append(WtcString.quote(getName()))
			.append(",phoneNumber=").append(WtcString.quote(getPhoneNumber()))
		.append("}");
		return stringBuilder.toString();
	}

	public String getId() {
		return mItemId;
	}

	public String getName() {
		return mItemDisplayName;
	}

	public int getType() {
		return mItemType;
	}

	public String getPhoneNumber() {
		return mItemPhoneNumber;
	}

	@Override
	public String getPrimaryText() {
		return getName();
	}

	@Override
	public String getSecondaryText(Context context) {
		String secondaryText = null;
		// Null or empty phone numbers both give null secondary text.
		if (!WtcString.isNullOrEmpty(mItemPhoneNumber)) {
			secondaryText = mItemPhoneNumber;
		}
		return secondaryText;
	}

	@Override
	public boolean getIsEnabled() {
		// Always enable endpoint, so user can initiate message or call.
		return true;
	}

	@Override
	public boolean getActive() {
		// Never active (there is no endpoint status).
		return false;
	}

	@Override
	public int getActionImage() {
		// Stays -1 when the type matches none of the three codes, e.g. a parsed type of 4.
		int actionImage = -1;
		switch (mItemType) {
		case ENDPOINT_ITEM_TYPE_WAVE:
			actionImage = R.drawable.endpoint_type_wave;
			break;

		case ENDPOINT_ITEM_TYPE_RADIO:
			actionImage = R.drawable.endpoint_type_radio;
			break;

		case ENDPOINT_ITEM_TYPE_PHONE:
			actionImage = R.drawable.endpoint_type_phone;
			break;

		// TODO What to do in default case?
		}
		return actionImage;
	}
}
