/*
 * Wraps an Android Location and converts it to and from a comma-separated key=value text with the
 * keys t, la, lo, a, v and h. The parsing constructor reads that text and toString() writes it.
 * Time is written and read as yyyyMMddHHmmss in GMT through one shared formatter.
 */
package com.telraren.wave.communicator.oem.location;

import android.location.Location;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WtcLocation {
  static private final String TAG = WtcLog.TAG(WtcLocation.class);

  /**
   * Shared by toString() and tryGetTime(), so written and parsed times use the same pattern and
   * zone.
   */
  static private final SimpleDateFormat sDateFormatGmt =
    new SimpleDateFormat("yyyyMMddHHmmss");

  static {
    sDateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  private final Location mLocation;

  public WtcLocation(String provider) {
    mLocation = new Location(provider);
  }

  public WtcLocation(String provider, String value) {
    this(provider);

    // Keys are matched case-insensitively, and parts without exactly one '=' or with unknown keys
    // are skipped. For example, "LA=1.5,lo=2,x" sets latitude 1.5 and longitude 2.0 and ignores
    // "x". A malformed number throws NumberFormatException, while a malformed time only logs and
    // leaves the time at 0.
    String[] parts = value.split(",");
    for (String part: parts) {
      String[] partKeyValue = part.split("=");
      if (partKeyValue.length == 2) {
        String partKey = partKeyValue[0].toLowerCase();
        String partValue = partKeyValue[1];
        if (partKey.compareTo("a") == 0) {
          mLocation.setAltitude(Float.parseFloat(partValue));
        } else if (partKey.compareTo("h") == 0) {
          mLocation.setBearing(Float.parseFloat(partValue));
        } else if (partKey.compareTo("la") == 0) {
          mLocation.setLatitude(Double.parseDouble(partValue));
        } else if (partKey.compareTo("lo") == 0) {
          mLocation.setLongitude(Double.parseDouble(partValue));
        } else if (partKey.compareTo("t") == 0) {
          mLocation.setTime(tryGetTime(partValue));
        } else if (partKey.compareTo("v") == 0) {
          mLocation.setSpeed(Float.parseFloat(partValue));
        }
      }
    }
  }

  public WtcLocation(String provider, Location location) {
    this(provider);
    // Copies the source location's values into the wrapped Location.
    mLocation.set(location);
  }

  @Override
  public String toString() {
    // The output keys match those the parsing constructor reads, so the text can be parsed back.
    // format() receives the time as a long, which DateFormat treats as milliseconds since the
    // epoch.
    StringBuffer loc = (new StringBuffer())
                         .append("t=")
                           .append(sDateFormatGmt.format(mLocation.getTime()))
                         .append(",la=")
                           .append(Double.toString(mLocation.getLatitude()))
                         .append(",lo=")
                           .append(Double.toString(mLocation.getLongitude()))
                         .append(",a=")
                           .append(Double.toString(mLocation.getAltitude()))
                         .append(",v=")
                           .append(Float.toString(mLocation.getSpeed()))
                         .append(",h=")
                           .append(Float.toString(mLocation.getBearing()));
    return loc.toString();
  }

  /**
   * Returns epoch milliseconds for a yyyyMMddHHmmss GMT value, or logs and returns 0 when the
   * value cannot be parsed.
   */
  private static long tryGetTime(String value) {
    long time = 0;
    try {
      Date d = sDateFormatGmt.parse(value);
      time = d.getTime();
    } catch (ParseException e) {
      WtcLog.error(TAG, "tryGetTime: " +
                        "Unable to parse value=" + WtcString.quote(value));
    }
    return time;
  }

}
