/*
 * Polls Android location providers on a cycle and hands the latest fix to registered listeners on
 * a timer. start() arms two handler messages. A provider timeout drives updateLocation(), which
 * tries GPS and then network and requests updates from the first one that is enabled. A location
 * timer drives updateListeners(), which pushes the last fix every interval. Each fix from the
 * platform listener stops updates, records the location and schedules the next provider cycle one
 * interval later. All mutable state, including the provider queue, the pending messages and the
 * listener set, is guarded by the listener set's monitor.
 */
package com.telraren.wave.communicator.oem.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationManagerOem {
  static private final String TAG = WtcLog.TAG(LocationManagerOem.class);

  /**
   * Callback that receives the latest fix each interval, or null once a running manager stops.
   */
  public static interface LocationListenerOem {
    public void onLocationChanged(Location location);
  }

  /**
   * How long a provider has to deliver a fix before updateLocation() moves on to the next queued
   * provider.
   */
  static private final int PROVIDER_TIMEOUT_MS = 1500;

  /**
   * Order in which updateLocation() tries providers, and in which getIsLocationEnabled() looks for
   * an enabled one.
   */
  static private final String[] PREFERRED_LOCATION_PROVIDER_ORDER =
    {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

  static private final int MSG_PROVIDER_TIMEOUT = 100;
  static private final int MSG_LOCATION_TIMER   = 101;

  private final LocationManager            mLocationManager;
  /**
   * Queue of providers still to try in the current cycle; it is refilled from the preferred order
   * only when empty, and it is cleared after each fix.
   */
  private final List<String>               mLocationProviders;
  private final LocationProviderListener   mLocationProviderListener;
  private final Set<LocationListenerOem>   mLocationListeners;

  private final Handler                    mHandler;

  private boolean                          mIsRunning;
  private int                              mIntervalMs;
  /**
   * Most recent fix; it is null until the first fix after start() and again after stop(), which
   * keeps updateListeners() quiet until a fix arrives.
   */
  private Location                         mLastKnownLocation;

  public LocationManagerOem(Context context) {
    mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    mLocationProviders = new ArrayList<String>();
    mLocationProviderListener = new LocationProviderListener(this);
    mLocationListeners = new HashSet<LocationListenerOem>();

    // Handler() binds to the looper of the thread running this constructor, so timeout and timer
    // work runs on that thread.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MSG_PROVIDER_TIMEOUT:
            updateLocation();
            break;

          case MSG_LOCATION_TIMER:
            updateListeners();
            break;
        }
      }
    };

    WtcLog.debug(TAG, "<init>: mLocationManager.getAllProviders()...");
    for (String provider : mLocationManager.getAllProviders()) {
      WtcLog.debug(TAG, "<init>:    provider=" + WtcString.quote(provider));
    }
  }

  /**
   * True when GPS or the network provider is enabled; the manager does not need to be running.
   */
  public boolean getIsLocationEnabled() {
    return (findFirstEnabledPreferredLocationProvider() != null);
  }

  public void start(int intervalMs) {
    WtcLog.info(TAG, "+start(intervalMs=" + intervalMs + ")");

    // Clamps the period to at least one second; for example, a request of 250 ms runs with 1000
    // ms.
    if (intervalMs < 1000) {
      intervalMs = 1000;
    }

    synchronized (mLocationListeners) {
      // Restarts from any state: if a run is active, stop() clears its messages and updates and
      // tells listeners null.
      stop();
      mLastKnownLocation = null;
      mIntervalMs = intervalMs;
      mIsRunning = true;
      // The first provider request starts at once, while the location timer first fires one
      // interval later.
      updateLocation();
      sendMessageDelayed(mIntervalMs, MSG_LOCATION_TIMER, 0, 0, null);
    }

    WtcLog.info(TAG, "-start(intervalMs=" + intervalMs + ")");
  }

  public void stop() {
    WtcLog.info(TAG, "+stop()");

    synchronized (mLocationListeners) {
      // Calling stop() when not running does nothing, so listeners get no extra null.
      if (mIsRunning) {
        mLocationManager.removeUpdates(mLocationProviderListener);
        mHandler.removeMessages(MSG_LOCATION_TIMER);
        mHandler.removeMessages(MSG_PROVIDER_TIMEOUT);
        mLastKnownLocation = null;
        mIsRunning = false;
        // With mIsRunning now false, this notifies every listener with null and does not re-arm
        // the timer.
        updateListeners();
      }
    }

    WtcLog.info(TAG, "-stop()");
  }

  public void addListener(LocationListenerOem listener) {
    synchronized (mLocationListeners) {
      mLocationListeners.add(listener);
    }
  }

  public void removeListener(LocationListenerOem listener) {
    synchronized (mLocationListeners) {
      mLocationListeners.remove(listener);
    }
  }

  /**
   * Returns the first provider in preferred order that is currently enabled, or null when none is.
   */
  private String findFirstEnabledPreferredLocationProvider() {
    String firstEnabledPreferredLocationProvider = null;
    List<String> enabledProviders = mLocationManager.getProviders(true);
    for (String preferredProvider : PREFERRED_LOCATION_PROVIDER_ORDER) {
      if (enabledProviders.contains(preferredProvider)) {
        firstEnabledPreferredLocationProvider = preferredProvider;
        break;
      }
    }
    return firstEnabledPreferredLocationProvider;
  }

  private void updateListeners() {
    synchronized (mLocationListeners) {
      // While running with no fix yet, nothing is sent; a stopped manager sends null so listeners
      // can clear their state.
      if (!mIsRunning || (mLastKnownLocation != null)) {
        for (LocationListenerOem listener : mLocationListeners) {
          listener.onLocationChanged(mLastKnownLocation);
        }
      }

      // Re-arms itself, so listeners get the same last fix each interval until a newer one
      // arrives.
      if (mIsRunning) {
        sendMessageDelayed(mIntervalMs, MSG_LOCATION_TIMER, 0, 0, null);
      }
    }
  }

  private void sendMessageDelayed(int delayMillis,
                                  int what, int arg1, int arg2, Object obj) {
    synchronized (mLocationListeners) {
      // Dropping any pending message with the same code keeps at most one of each kind queued, so
      // rescheduling moves the deadline instead of adding a second message.
      mHandler.removeMessages(what);
      Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);

      WtcLog.info(TAG, "sendMessageDelayed: mHandler.sendMessageDelayed(" +
                       "msg=" + msg + ", delayMillis=" + delayMillis + ")");

      mHandler.sendMessageDelayed(msg, delayMillis);
    }
  }

  private void updateLocation() {
    WtcLog.info(TAG, "+updateLocation()");
    synchronized (mLocationListeners) {
      if (mIsRunning) {
        // A new cycle starts from the full preferred order, with GPS first.
        if (mLocationProviders.size() == 0) {
          for (String provider : PREFERRED_LOCATION_PROVIDER_ORDER) {
            mLocationProviders.add(provider);
          }
        }

        // Disabled providers are consumed and skipped. The loop stops after requesting updates
        // from the first enabled provider, which leaves the rest queued as fallbacks.
        while (mLocationProviders.size() > 0) {
          String provider = mLocationProviders.remove(0);
          WtcLog.info(TAG, "updateLocation: provider=" + WtcString.quote(provider));
          if (mLocationManager.isProviderEnabled(provider)) {
            // Drops the previous provider's request so only one provider feeds the listener at a
            // time.
            mLocationManager.removeUpdates(mLocationProviderListener);
            mLocationManager.requestLocationUpdates(provider, 0, 0f, mLocationProviderListener);
            break;
          } else {
            WtcLog.warn(TAG, "updateLocation: " +
                             "provider " + WtcString.quote(provider) + " disabled; ignoring");
          }
        }

        // If providers are still queued, the current one gets 1500 ms before the next is tried; if
        // the queue is empty, the next cycle waits a full interval. For example, a queue of [gps,
        // network] with GPS enabled leaves [network], so the timeout is 1500 ms. If that timeout
        // fires, network is requested, the queue empties, and the next retry comes after
        // mIntervalMs.
        sendMessageDelayed((mLocationProviders.size() == 0)
                           ? mIntervalMs
                           : PROVIDER_TIMEOUT_MS,
                           MSG_PROVIDER_TIMEOUT, 0, 0, null);
      } else {
        WtcLog.warn(TAG, "updateLocation: mIsRunning == false; ignoring");
      }
    }

    WtcLog.info(TAG, "-updateLocation()");
  }

  private void onLocationChanged(Location location) {
    WtcLog.debug(TAG, "onLocationChanged(location=" + location + ")");
    synchronized (mLocationListeners) {
      // One fix per cycle is enough: updates stop and the queue is emptied, so the next timeout
      // starts again from GPS.
      mLocationManager.removeUpdates(mLocationProviderListener);
      mLocationProviders.clear();
      final boolean isFirstLocation = (mLastKnownLocation == null);
      mLastKnownLocation = location;
      // Only the first fix is pushed at once; later fixes wait for the location timer.
      if (isFirstLocation) {
        updateListeners();
      }
      // Replaces any pending 1500 ms fallback with a full-interval wait before polling again.
      sendMessageDelayed(mIntervalMs, MSG_PROVIDER_TIMEOUT, 0, 0, null);
    }
  }

  private void onProviderDisabled(String provider) {
    WtcLog.debug(TAG, "onProviderDisabled(provider=" + WtcString.quote(provider) + ")");
    synchronized (mLocationListeners) {
      // Stops the current request whichever provider was reported. The rescheduled timeout then
      // moves on to the next queued provider, or waits an interval when none remain.
      mLocationManager.removeUpdates(mLocationProviderListener);

      sendMessageDelayed((mLocationProviders.size() == 0)
                         ? mIntervalMs
                         : PROVIDER_TIMEOUT_MS,
                         MSG_PROVIDER_TIMEOUT, 0, 0, null);
    }
  }

  private void onProviderEnabled(String provider) {
    WtcLog.debug(TAG, "onProviderEnabled(provider=" + WtcString.quote(provider) + ")");
  }

  private void onStatusChanged(String provider, int status, Bundle extras) {
    WtcLog.debug(TAG, "onStatusChanged(provider=" + WtcString.quote(provider) +
                      ", status=" + status +
                      ", extras=" + WtcUtilsPlatform.toString(extras) +
                      ")");
  }

  /**
   * Static adapter that forwards the platform's LocationListener callbacks to the manager's
   * private handlers.
   */
  private static class LocationProviderListener implements LocationListener {
    private final LocationManagerOem mManager;

    public LocationProviderListener(LocationManagerOem manager) {
      mManager = manager;
    }

    @Override
    public void onLocationChanged(Location location) {
      mManager.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      mManager.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
      mManager.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
      mManager.onProviderDisabled(provider);
    }
  }
}
