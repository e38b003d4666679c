/*
 * Independent static helpers for Android UI work that share no state. They set a debug subtitle on
 * the action bar, force the overflow-menu button through reflection, and show or hide the soft
 * keyboard. They also pin or free the screen orientation, format a duration by its largest whole
 * unit, and cache child-view lookups in a view's tag.
 */
package com.telraren.wave.communicator.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telraren.wave.communicator.oem.R;
import com.telraren.wave.thinclient.logging.WtcLog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class UtilsOem {
	private static final String TAG = WtcLog.TAG(UtilsOem.class);
	
	public static void showDebugSubtitle(ActionBar actionBar, boolean debugOn) {
		// When debug is off, passing null clears any subtitle.
		String subtitle = debugOn ? "<font color='#ff0000'>DEBUG</font>" : null;
		actionBar.setSubtitle(subtitle != null ? Html.fromHtml(subtitle) : null);
	}
	
	/**
	 * enableDeviceMenuButtonToShowOverflowMenu
	 * <p>
	 * Some devices seem to think they have a menu button when they don't, so this is a hack to get the menu to show for those devices.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void enableDeviceMenuButtonToShowOverflowMenu(Context context) {
		// Uses reflection to set the private menu-key flag to false on the configuration returned
		// for this context; any exception, such as the field not existing, is swallowed and leaves
		// the flag as it was.
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
	}
	
	public static void showSoftInput(Activity activity) {
		boolean show = true;

		if (show == true) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	public static void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds the given view.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@SuppressWarnings("deprecation")
	public static void screenOrientationSensorLock(final Activity activity, final boolean lock) {
		// Unlocking returns rotation to the sensor; locking pins the current orientation, choosing
		// the reverse variant from the display rotation.
		if (!lock) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			int currentOrientation = activity.getResources().getConfiguration().orientation;
			switch (currentOrientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
						// Example: portrait with rotation 180 gives reverse portrait; landscape
						// with rotation 270 fails the test below and gives reverse landscape.
						if ((orientation == Surface.ROTATION_90) || (orientation == Surface.ROTATION_180)) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						} else {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
						if ((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_90)) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Formats a duration in milliseconds as a quantity of its largest whole
	 * unit (days, hours, minutes or seconds).
	 */
	public static String getTimeDiff(Context context, long duration, boolean abbreviated, boolean showZeroSeconds) {
		String output = "";
		
		// Each convert truncates, so 90,000 ms gives 0 days, 0 hours and 1 minute and is formatted
		// as 1 minute; days have no abbreviated form, so the abbreviated flag does not apply
		// there.
		int days = (int) TimeUnit.DAYS.convert(duration, TimeUnit.MILLISECONDS);
		if (days >= 1) {
			output = context.getResources().getQuantityString(R.plurals.days, days, days);
			return output;
		}
		
		int hours = (int) TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS);
		if (hours >= 1) {
			int resourcePluralsId = abbreviated ? R.plurals.hours_abbreviated : R.plurals.hours;
			output = context.getResources().getQuantityString(resourcePluralsId, hours, hours);
			return output;
		}
	
		int minutes = (int) TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
		if (minutes >= 1) {
			int resourcePluralsId = abbreviated ? R.plurals.minutes_abbreviated : R.plurals.minutes;
			output = context.getResources().getQuantityString(resourcePluralsId, minutes, minutes);
			return output;
		}
		
		int resourcePluralsId = abbreviated ? R.plurals.seconds_abbreviated : R.plurals.seconds;
		
		int seconds = (int) TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
		// Example: 400 ms truncates to 0 seconds and shows as 1 second unless zero seconds are
		// wanted; a negative duration also ends here.
		if (!showZeroSeconds && seconds <= 0) {
			seconds = 1;
		}

		output = context.getResources().getQuantityString(resourcePluralsId, seconds, seconds);
		return output;
	}
	
	/**
	 * Caches findViewById results in a SparseArray kept as the view's tag, so the tag must be
	 * unused or already this cache, or the cast throws ClassCastException.
	 */
	public static class ViewHolder {
		@SuppressWarnings("unchecked")
		public static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			
			View childView = viewHolder.get(id);
			// A missing child is stored as null and is searched again on the next call; the cast
			// to T is unchecked, so a wrong type fails at the caller.
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}
}
