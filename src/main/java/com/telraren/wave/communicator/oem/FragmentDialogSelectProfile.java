/*
 * Shows a cancelable single-choice dialog of profile names and reports the tapped profile to the
 * hosting activity. The caller first passes a WtcpProfileInfoList and the current profile id to
 * setArguments, which turns each entry into a parcelable id/name pair and stores the array and the
 * index to preselect in the fragment's arguments bundle. onAttach casts the activity to
 * ProfileSelectedListener. onCreateDialog reads the bundle back, lists the names, and on a tap
 * dismisses the dialog and hands the listener a WtcpProfileInfo rebuilt from the stored id and
 * name.
 */
package com.telraren.wave.communicator.oem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;

import java.util.Arrays;

public class FragmentDialogSelectProfile extends DialogFragment {

  /*
   * Bundle
   */

  private static final String EXTRAS_PROFILES = "profiles";

  private static final String EXTRAS_SELECTED_INDEX = "selectedIndex";

  /**
   * Carries only the id and name, because those two fields are all the dialog needs to show a row
   * and rebuild a WtcpProfileInfo on selection.
   */
  public static class ProfileInfo implements Parcelable {
    private final String mId;
    private final String mName;

    public ProfileInfo(WtcpProfileInfo profileInfo) {
      mId = profileInfo.id;
      mName = profileInfo.name;
    }

    /**
     * Reads in the same order writeToParcel writes, id then name; changing one order without the
     * other would swap the two fields after a parcel round trip.
     */
    public ProfileInfo(final Parcel inParcel) {
      mId = inParcel.readString();
      mName = inParcel.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mId);
      dest.writeString(mName);
    }

    public static final Parcelable.Creator<ProfileInfo> CREATOR = new Creator<ProfileInfo>() {
      @Override
      public ProfileInfo createFromParcel(Parcel in) {
        return new ProfileInfo(in);
      }

      @Override
      public ProfileInfo[] newArray(int size) {
        return new ProfileInfo[size];
      }
    };
  }

  /**
   * The preselected index stays 0 when no id equals currentProfileId, including when
   * currentProfileId is null. If several entries match, the last one wins. For ids a, b, c with
   * current id b, the index is 1.
   */
  public void setArguments(WtcpProfileInfoList profileInfoList, String currentProfileId) {
    int selectedIndex = 0;
    ProfileInfo[] profilesParcelable = new ProfileInfo[profileInfoList.size()];
    for(int i = 0; i < profileInfoList.size(); i++){
      WtcpProfileInfo wtcpProfileInfo = profileInfoList.elementAt(i);

      profilesParcelable[i] = new ProfileInfo(wtcpProfileInfo);
      if (wtcpProfileInfo.id.equals(currentProfileId))
        selectedIndex = i;
    }

    // Reuses an existing arguments bundle so any other keys already in it are kept.
    Bundle arguments = getArguments();
    if (arguments == null)
      arguments = new Bundle();
    arguments.putParcelableArray(EXTRAS_PROFILES, profilesParcelable);
    arguments.putInt(EXTRAS_SELECTED_INDEX, selectedIndex);
    this.setArguments(arguments);
  }

  /*
   * Activity callback interface
   */
  public interface ProfileSelectedListener {
    void onProfileSelected(WtcpProfileInfo wtcpProfileInfo);
  }

  private ProfileSelectedListener mListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // The cast fails fast at attach time, and the rethrown exception names the activity that
      // lacks the interface.
      mListener = (ProfileSelectedListener)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement ProfileSelectedListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle lArguments = getArguments();
    // Copied into a ProfileInfo[]: an array read back from a parcel is a Parcelable[].
    final Parcelable[] parcelables = lArguments.getParcelableArray(EXTRAS_PROFILES);
    final ProfileInfo[] profiles = Arrays.copyOf(parcelables, parcelables.length, ProfileInfo[].class);
    // getInt gives 0 when the key is absent, so the first row is preselected by default.
    int selectedIndex = lArguments.getInt(EXTRAS_SELECTED_INDEX);

    String[] profileStrings = new String[profiles.length];
    for(int i = 0; i < profileStrings.length; i++)
      profileStrings[i] = profiles[i].mName;

    final FragmentActivity parentActivity = getActivity();
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);

    dialogBuilder.setTitle(R.string.select_a_profile)
                 .setCancelable(true)
                 .setSingleChoiceItems(profileStrings,
                                       selectedIndex,
                                       new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (mListener != null) {
                      // which indexes profileStrings, which was filled in the same order as
                      // profiles, so it picks the matching entry.
                      ProfileInfo selectedProfile = profiles[which];
                      mListener.onProfileSelected(
                              new WtcpProfileInfo(selectedProfile.mId, selectedProfile.mName));
                    }
                  }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // The cancel button and the back key, since the dialog is cancelable, both close it
        // without calling the listener.
        dialog.cancel();
      }
    });

    return dialogBuilder.create();
  }
}
