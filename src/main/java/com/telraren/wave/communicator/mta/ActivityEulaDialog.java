/*
 * Keeps the user from reaching ActivityMain until they accept the licence text bundled as a raw
 * resource. Each time the activity resumes, the uppercase MD5 hex digest of that resource is
 * compared with the digest saved in the default shared preferences. A match starts ActivityMain at
 * once. Otherwise a dialog shows the text: accepting saves the digest and starts ActivityMain, and
 * declining finishes the activity. Any edit to the resource changes its digest, so the dialog
 * appears again.
 */
package com.telraren.wave.communicator.mta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.msi.mototrboaw.R;
import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.InputStream;
import java.security.MessageDigest;

public class ActivityEulaDialog extends Activity {
    private static final String TAG = WtcLog.TAG(ActivityEulaDialog.class);

    private static final String KEY_MTA_EULA_HASH_ACCEPTED = "pref_mta_eula_hash_accepted";

    @Override
    protected void onResume() {
        super.onResume();
        String eulaHash = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_MTA_EULA_HASH_ACCEPTED, "");
        // An empty default means nothing has been accepted yet, and a null from getEulaHash never
        // matches, so in both cases the dialog is shown.
        if (eulaHash != null && eulaHash.length() != 0 && eulaHash.equals(this.getEulaHash())) {
            // Eula has been accepted
            this.startActivity(new Intent(this, ActivityMain.class));
        } else {
            // The dialog cannot be cancelled, so the back key cannot close it and the user must
            // pick one of the two buttons.
            AlertDialog.Builder eulaDlg = new AlertDialog.Builder(this)
                    .setTitle(this.getString(R.string.mta_eula_dialog_title))
                    .setMessage(this.getEula())
                    .setCancelable(false)
                    .setPositiveButton(R.string.mta_eula_dialog_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ActivityEulaDialog.this).edit();
                            String hash = ActivityEulaDialog.this.getEulaHash();
                            // If hashing failed, the full licence text is saved in place of the
                            // digest.
                            if (hash != null && hash.length() > 0) {
                                editor.putString(KEY_MTA_EULA_HASH_ACCEPTED, hash);
                            } else {
                                editor.putString(KEY_MTA_EULA_HASH_ACCEPTED, ActivityEulaDialog.this.getEula());
                            }
                            // commit writes synchronously, so the accepted value is saved before
                            // ActivityMain starts.
                            editor.commit();
                            ActivityEulaDialog.this.startActivity(new Intent(ActivityEulaDialog.this, ActivityMain.class));
                        }
                    })
                    .setNegativeButton(R.string.mta_eula_dialog_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityEulaDialog.this.finish();
                        }
                    });
            eulaDlg.create().show();
        }
    }

    private String getEula(){
        String result;
        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(R.raw.eula);
            // The buffer is sized from available(), and the content is taken from one read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            result = new String(buffer);
        }
        catch (Exception ex){
            WtcLog.error(TAG, "Eula read error", ex);
            result = null;
        }
        return result;
    }

    private String getEulaHash() {
        String result;
        InputStream inputStream = null;
        try {
            inputStream = getResources().openRawResource(R.raw.eula);
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            digest.update(buffer);
            byte messageDigest[] = digest.digest();

            String returnVal = "";
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 keeps leading zeros, and substring(1) then drops the extra digit:
                // byte 0x0A gives 266, which is "10a" and becomes "0a"; byte -1 becomes 255, then
                // 511, "1ff" and "ff". The 16 MD5 bytes give 32 hex characters.
                returnVal += Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1);
            }
            result = returnVal.toUpperCase();
        }
        catch (Exception ex){
            WtcLog.warn(TAG, "Eula error, storing entire eula in preferences", ex);
            // Null tells the accept handler to save the whole text.
            result = null;
        }
        return result;
    }

}
