/*
 * Extends the session manager with call and channel history and with location sharing. After the
 * base class handles channel activity and call events, it forwards them to a HistoryManager, and a
 * user reset deletes the stored history. Location sharing runs a LocationManagerOem while channels
 * and endpoints are ready and the preference allows it. Each fix is published as the "LOC"
 * endpoint property, and an empty value is published when sharing stops or the client disconnects.
 */
package com.telraren.wave.communicator.oem.session;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import com.telraren.wave.communicator.oem.data.PreferencesOem;
import com.telraren.wave.communicator.oem.data.WaveHistoryItemProviderOem;
import com.telraren.wave.communicator.oem.location.LocationManagerOem;
import com.telraren.wave.communicator.oem.location.WtcLocation;
import com.telraren.wave.thinclient.WtcClient;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.session.PushToTalkManager;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionErrorHandler;
import com.telraren.wave.thinclient.session.WaveSessionEvent;
import com.telraren.wave.thinclient.session.WaveSessionManager;

public class WaveSessionManagerOem
  extends WaveSessionManager
  implements WavePreferences.ResetUserListener,
             LocationManagerOem.LocationListenerOem {
  static private final String TAG = WtcLog.TAG(WaveSessionManagerOem.class);

  /**
   * Endpoint property that carries the WtcLocation text, or an empty string when no location is
   * shared.
   */
  static private final String ENDPOINT_PROPERTY_KEY_LOCATION = "LOC";

  private final HistoryManager            mHistoryManager;
  private final LocationManagerOem        mLocationManager;

  public WaveSessionManagerOem(PushToTalkManager.EndpointModeManager endpointModeManager,
                               WavePlatformManager platformManager,
                               WaveSessionErrorHandler sessionErrorHandler) {
    // Without an explicit looper, the base class is given the main thread's looper.
    this(endpointModeManager, platformManager, sessionErrorHandler,
         Looper.getMainLooper());
  }

  public WaveSessionManagerOem(PushToTalkManager.EndpointModeManager endpointModeManager,
                               WavePlatformManager platformManager,
                               WaveSessionErrorHandler sessionErrorHandler,
                               Looper looper) {
    super(endpointModeManager, platformManager, sessionErrorHandler, looper);

    // Registers for user resets so that onResetUser() can clear the stored history.
    getPreferences().setResetUserListener(this);
    mHistoryManager = new HistoryManager(platformManager, this);
    mLocationManager = new LocationManagerOem(platformManager.getContext());
  }

  public HistoryManager getHistoryManager() {
    return mHistoryManager;
  }

  public LocationManagerOem getLocationManager() {
    return mLocationManager;
  }

  @Override
  public PreferencesOem getPreferences() {
    return (PreferencesOem) super.getPreferences();
  }

  @Override
  protected void onChannelActivity(WaveSessionEvent.WaveSessionEventChannelActivity sessionEvent) {
    super.onChannelActivity(sessionEvent);

    // History is updated only after the base class has processed the event.
    mHistoryManager.onChannelActivity(sessionEvent);
  }

  @Override
  protected void onPhoneCallConnected(WaveSessionEvent.WaveSessionEventPhoneCallConnected sessionEvent) {
    super.onPhoneCallConnected(sessionEvent);

    mHistoryManager.onPhoneCallConnected(sessionEvent);
  }

  @Override
  protected void onPhoneCallHangup(WaveSessionEvent.WaveSessionEventPhoneCallHangup sessionEvent) {
    super.onPhoneCallHangup(sessionEvent);

    mHistoryManager.onPhoneCallHangup(sessionEvent);
  }

  @Override
  public void onResetUser() {
    Context context = mPlatformManager.getContext();
    ContentResolver contentResolver = context.getContentResolver();
    Uri dataUri = WaveHistoryItemProviderOem.getDataUri(context);
    // No selection is passed, so the provider is asked to delete all history rows.
    contentResolver.delete(dataUri, null, null);
  }

  @Override
  protected void onChannelsAndEndpointsReady(WaveSessionEvent sessionEvent) {
    super.onChannelsAndEndpointsReady(sessionEvent);

    final boolean locationSharingEnabled =
                    getPreferences().getLocationSharingEnabled();
    // Sharing begins only once channels and endpoints are ready, and only if the stored preference
    // enables it.
    locationSharingStart(locationSharingEnabled);
  }

  @Override
  protected Message onClientDisconnected(Message msg) {
    // Sharing is stopped and the property cleared before the base class processes the disconnect;
    // a send refused for lack of a secure connection is logged and ignored in shareLocation().
    locationSharingStart(false);
    return super.onClientDisconnected(msg);
  }

  public void setLocationSharingEnabled(boolean locationSharingEnabled) {
    // The preference is saved even if sharing cannot start yet, and onChannelsAndEndpointsReady()
    // reads it later.
    getPreferences().setLocationSharingEnabled(locationSharingEnabled);
    locationSharingStart(locationSharingEnabled);
  }

  private void locationSharingStart(boolean start) {
    // Without ready channels and endpoints, a start request falls through to the stop branch.
    if (start && getChannelsAndEndpointsReady()) {
      final int intervalMs = getPreferences().getLocationSharingIntervalMs();
      // This manager is detached around start(), whose internal stop() would otherwise notify it
      // with null. It is reattached afterwards, so it only receives fixes from the new run.
      mLocationManager.removeListener(this);
      mLocationManager.start(intervalMs);
      mLocationManager.addListener(this);
    } else {
      // Detaching before stop() skips the null notification, and the explicit shareLocation(null)
      // below clears the property whether or not location updates were running.
      mLocationManager.removeListener(this);
      mLocationManager.stop();
      shareLocation(null);
    }
  }

  private void shareLocation(Location location) {
    String value = "";
    if (location != null) {
      // The app's package name is used as the provider name; toString() does not include it, so it
      // never reaches the property.
      String provider = mPlatformManager.getPackageName();
      value = (new WtcLocation(provider, location)).toString();
    }
    WtcpKeyValueList properties = new WtcpKeyValueList();
    properties.put(ENDPOINT_PROPERTY_KEY_LOCATION, value);

    WtcClient client = getClient();
    if (client != null) {
      WtcLog.info(TAG, "shareLocation: client.endpointPropertiesSet(" + properties + ")");
      try {
        client.endpointPropertiesSet(properties);
      } catch (IllegalStateException e) {
        // Only the secure-connection refusal, matched ignoring case, is treated as a send while
        // disconnected and ignored; any other IllegalStateException is logged and rethrown.
        if (!e.getMessage().equalsIgnoreCase("message requires secure connection")) {
          WtcLog.error(TAG, "shareLocation: EXCEPTION client.endpointPropertiesSet(properties)", e);
          throw e;
        } else {
          WtcLog.warn(TAG, "shareLocation: client.endpointPropertiesSet(properties) when disconnected; ignoring");
        }
      }
    } else {
      WtcLog.warn(TAG, "shareLocation: client == null; ignoring");
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    WtcLog.info(TAG, "onLocationChanged(location=" + location + ")");

    // Each fix that LocationManagerOem delivers, including its repeated push every interval, is
    // published as the endpoint property.
    shareLocation(location);
  }

}
