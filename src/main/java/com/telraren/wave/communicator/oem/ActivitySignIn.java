/*
 * Collects a username, password and server for signing in, fills them in from a WaveConnectInfo
 * built from preferences plus any intent extras, and hands the edited connect info back to the
 * calling activity as a result. Each keystroke in any of the three fields runs
 * invalidateSignInButton. That method copies the focused field into mConnectInfo and enables the
 * sign in button only when validate() reports no invalid field. Signing in, by the button or by
 * the keyboard action on the server field, first checks the data connection state: it either
 * toasts why it cannot go on, or sets RESULT_SIGN_IN and finishes. Typing the debug key as the
 * password shows the home button, and pressing it turns debug mode on, which reveals the debug
 * menu items and subtitle.
 */
package com.telraren.wave.communicator.oem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telraren.wave.communicator.util.UtilsOem;
import com.telraren.wave.thinclient.data.WavePreferences;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.session.WaveConnectInfo;
import com.telraren.wave.thinclient.session.WaveDataConnectionManager;
import com.telraren.wave.thinclient.session.WavePlatformManager;
import com.telraren.wave.thinclient.session.WaveSessionManager;
import com.telraren.wave.thinclient.util.WaveLogCat;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

public class ActivitySignIn extends
        ActionBarActivity {
    private static final String TAG = WtcLog.TAG(ActivitySignIn.class);

    /**
     * Result code passed to setResult on a successful sign in. The value 2 differs from
     * RESULT_CANCELED (0) and RESULT_OK (-1), so the caller can tell a real sign in from a back
     * press.
     */
    public final static int RESULT_SIGN_IN = 2;

    /**
     * Password text that unlocks debug mode: while the password field holds exactly this text the
     * home button is shown, and pressing it calls setDebugEnabled(true).
     */
    private final static String DEBUG_KEY = "debug";

    private ApplicationOem mApplication;
    private WavePreferences mPreferences;

    private WavePlatformManager mPlatformManager;

    /**
     * Holds the values being edited: invalidateSignInButton writes each changed field into it, and
     * attemptSignIn turns it into the result extras.
     */
    private WaveConnectInfo mConnectInfo;

    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText mServerView;

    private Button mSignInButton;

    /**
     * Whether the field labels are visible. It is not saved in the instance state, so the labels
     * start hidden again each time the activity is created.
     */
    private boolean mShowLabels = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            WtcLog.info(TAG, "+onCreate(savedInstanceState="
                    + WtcUtilsPlatform.toString(savedInstanceState) + ")");
            super.onCreate(savedInstanceState);

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Devices whose telephony manager reports a phone radio get their orientation fixed so
            // it does not follow the sensor; other devices rotate freely.
            boolean isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (isPhone) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }

            // Set up application objects
            mApplication = (ApplicationOem) getApplication();
            mPreferences = mApplication.getPreferences();
            mPlatformManager = mApplication.getPlatformManager();

            Intent intent = getIntent();
            WtcLog.info(TAG, "onCreate: intent=" + WtcUtilsPlatform.toString(intent));
            Bundle extras = intent.getExtras();
            // errorMessage stays null when no extras were passed, and toastSignInError ignores
            // null, so a plain launch shows no toast.
            String errorMessage = null;
            if (extras != null) {
                errorMessage = extras.getString(WaveSessionManager.Extras.ERROR_MESSAGE);
            }

            // Built before the views exist; the fields are filled from it below, so whatever it
            // takes from preferences or extras is what the user first sees.
            mConnectInfo = new WaveConnectInfo(mPreferences, extras);

            String username = mConnectInfo.getUsername();
            String password = mConnectInfo.getPassword();
            String server = mConnectInfo.getServer();

            setContentView(R.layout.activity_signin);

            // Let the device's hardware menu button show the overflow menu.
            UtilsOem.enableDeviceMenuButtonToShowOverflowMenu(this);

            // Must run after setContentView, because setViewVisible looks the label views up by
            // id.
            showLabels(mShowLabels);

            // Set up a listener for text changed events.
            TextWatcher textViewWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Ignore
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Ignore
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any change in any of the three fields revalidates, so the button's enabled
                    // state follows the text as it is typed.
                    invalidateSignInButton();
                }
            };

            // Bind event handlers
            mUsernameView = (EditText) findViewById(R.id.signin_edit_username);
            // Each field's text is set before its watcher is added, so filling it here does not
            // fire invalidateSignInButton while mSignInButton is still unassigned.
            mUsernameView.setText(username);
            mUsernameView.addTextChangedListener(textViewWatcher);

            mPasswordView = (EditText) findViewById(R.id.signin_edit_password);
            mPasswordView.setText(password);
            mPasswordView.setTypeface(Typeface.DEFAULT);
            mPasswordView.addTextChangedListener(textViewWatcher);

            mServerView = (EditText) findViewById(R.id.signin_edit_server);
            mServerView.setText(server);
            mServerView.addTextChangedListener(textViewWatcher);
            // Only the server field, the last one, signs in from the keyboard, and only when the
            // sign in button is enabled. IME_NULL covers the hardware Enter key.
            mServerView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    if (id == R.id.signin || id == EditorInfo.IME_NULL) {
                        if (mSignInButton.isEnabled()) {
                            attemptSignIn();
                        }
                        // Both matching actions are consumed even when the button is disabled, so
                        // the default editor action is not run; any other action returns false and
                        // gets the default handling.
                        return true;
                    }
                    return false;
                }
            });

            // Assigned only here, after the server field's listener was registered; that listener
            // reads it only when an action arrives, and by then it is set.
            mSignInButton = (Button) findViewById(R.id.signin_button_sign_in);
            mSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptSignIn();
                }
            });

            // Figure out which field to give the focus to ...
            invalidateSignInButton();

            int idFocus = -1;

            // Focus goes to the first empty field, username first, then password; when both are
            // filled it goes to the server field. For example, a saved username with an empty
            // password focuses the password field.
            if (WtcString.isNullOrEmpty(username)) {
                idFocus = R.id.signin_edit_username;
            } else if (WtcString.isNullOrEmpty(password)) {
                idFocus = R.id.signin_edit_password;
            } else {
                idFocus = R.id.signin_edit_server;
            }

            // ... and give it the focus.
            if (idFocus != -1) {
                final EditText textView = (EditText) findViewById(idFocus);
                if (textView != null) {
                    textView.setFocusableInTouchMode(true);
                    textView.requestFocus();

                    // Show the keyboard if the field is empty.
                    String text = textView.getText().toString();
                    if (WtcString.isNullOrEmpty(text)) {
                        UtilsOem.showSoftInput(this);
                    }
                }
            }

            // On the first launch (not a re-creation, e.g. after rotating the device) ..
            if (savedInstanceState == null) {
                // ... pop up a toast showing any error message that was passed in.
                toastSignInError(errorMessage);
            }
        } finally {
            // Logged in finally so the exit line appears even if setup throws.
            WtcLog.info(TAG, "-onCreate(stringSavedInstanceState="
                    + WtcUtilsPlatform.toString(savedInstanceState) + ")");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_signin, menu);

        // Debug-only items follow the stored debug flag at inflation time. setDebugEnabled and
        // clearSettings call supportInvalidateOptionsMenu so this runs again and the visibility
        // follows the new value.
        boolean debugEnabled = mPreferences.getDebugEnabled();

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.menu_toggle_labels);
        if (menuItem != null) {
            menuItem.setVisible(debugEnabled);
        }

        menuItem = menu.findItem(R.id.menu_debug_clear_settings);
        if (menuItem != null) {
            menuItem.setVisible(debugEnabled);
        }

        // The log viewer and log clearing items follow whether logging is enabled, not the debug
        // flag.
        menuItem = menu.findItem(R.id.menu_debug_log);
        if (menuItem != null) {
            menuItem.setVisible(WtcLog.isEnabled());
        }

        menuItem = menu.findItem(R.id.menu_debug_clear);
        if (menuItem != null) {
            menuItem.setVisible(WtcLog.isEnabled());
        }

        menuItem = menu.findItem(R.id.menu_debug_disable);
        if (menuItem != null) {
            menuItem.setVisible(debugEnabled);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_toggle_labels);
        if (menuItem != null) {
            // The title follows the current state, so the item always names the action a tap will
            // perform.
            menuItem.setTitle((mShowLabels) ? "Hide Labels" : "Show Labels");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bSuccess;

        int itemId = menuItem.getItemId();
        // The home button is enabled only while the password equals DEBUG_KEY (see
        // invalidateSignInButton). Pressing it then turns debug mode on and empties the password
        // field; if the text no longer matches, the press does nothing but still counts as
        // handled.
        if (itemId == android.R.id.home) {
            String password = mPasswordView.getText().toString();
            if (DEBUG_KEY.equals(password)) {
                setDebugEnabled(true);
                mPasswordView.setText("");
            }
            bSuccess = true;
        } else if (itemId == R.id.menu_toggle_labels) {
            toggleLabels();
            bSuccess = true;
        } else if (itemId == R.id.menu_debug_clear_settings) {
            clearSettings();
            bSuccess = true;
        } else if (itemId == R.id.menu_help) {
            Intent intent = new Intent(this, ActivityHelp.class);
            startActivity(intent);
            bSuccess = true;
        } else if (itemId == R.id.menu_debug_log) {
            Intent intent = new Intent(this, ActivityDebug.class);
            startActivity(intent);
            bSuccess = true;
        } else if (itemId == R.id.menu_debug_clear) {
            WaveLogCat.clear();
            bSuccess = true;
        } else if (itemId == R.id.menu_debug_disable) {
            setDebugEnabled(false);
            bSuccess = true;
        } else {
            // Any other item is passed to the base class, and its result is returned.
            bSuccess = super.onOptionsItemSelected(menuItem);
        }

        return bSuccess;
    }

    private void setViewVisible(int resId, boolean visible) {
        View view = findViewById(resId);
        // GONE rather than INVISIBLE, so hidden labels take no layout space. Each id must exist in
        // the current layout; a missing view gives null and this line throws NullPointerException.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showLabels(boolean show) {
        setViewVisible(R.id.signin_label_username, show);
        setViewVisible(R.id.signin_label_password, show);
        setViewVisible(R.id.signin_label_server, show);
    }

    private void toggleLabels() {
        mShowLabels = !mShowLabels;
        showLabels(mShowLabels);
    }

    /**
     * Clear all saved settings.
     */
    private void clearSettings() {
        // The title and menu are refreshed afterwards so the debug subtitle and debug-only items
        // match whatever debug flag the cleared preferences now report.
        mPreferences.clearAll();

        invalidateTitle();

        supportInvalidateOptionsMenu();
    }

    /**
     * Enable/Disable debug mode.
     *
     * @param enabled
     */
    private void setDebugEnabled(boolean enabled) {
        // The flag is stored in preferences, where invalidateTitle and onCreateOptionsMenu read
        // it; both are refreshed right away.
        mPreferences.setDebugEnabled(enabled);

        invalidateTitle();

        supportInvalidateOptionsMenu();
    }

    private void invalidateTitle() {
        // Also called from onResume, so the subtitle catches up with a debug flag changed while
        // another activity was on top.
        UtilsOem.showDebugSubtitle(getSupportActionBar(), mPreferences.getDebugEnabled());
    }

    /**
     * Makes sure the sign in button is enabled only when the connect info validates.
     */
    protected void invalidateSignInButton() {
        // Only the focused field is copied into mConnectInfo; the others keep their last copied or
        // initial values. The server is trimmed, so " host " is stored as "host"; username and
        // password are stored as typed.
        if (mServerView.isFocused()) {
            String server = mServerView.getText().toString();
            mConnectInfo.setServer(server.trim());
        } else if (mUsernameView.isFocused()) {
            String username = mUsernameView.getText().toString();
            mConnectInfo.setUsername(username);
        } else if (mPasswordView.isFocused()) {
            String password = mPasswordView.getText().toString();
            // The home button appears only while the password text equals DEBUG_KEY exactly, and
            // goes away as soon as the text differs.
            getSupportActionBar().setHomeButtonEnabled(DEBUG_KEY.equals(password));
            getSupportActionBar().setDisplayHomeAsUpEnabled(DEBUG_KEY.equals(password));
            mConnectInfo.setPassword(password);
        }

        // validate returns the name of an invalid field, or null or empty when everything passes;
        // the name is only logged.
        String invalidFieldName = mConnectInfo.validate();
        if (!WtcString.isNullOrEmpty(invalidFieldName)) {
            WtcLog.warn(TAG, "Invalid sign in field: " + WtcString.quote(invalidFieldName));
        }

        // A null or empty name means valid, so the button is enabled; any field name disables it.
        boolean enableButton = WtcString.isNullOrEmpty(invalidFieldName);
        mSignInButton.setEnabled(enableButton);
    }

    /**
     * Returns the connect info to the caller if the data connection is usable.
     */
    private void attemptSignIn() {
        try {
            WtcLog.info(TAG, "+attemptSignIn()");
            // The keyboard is hidden before either outcome, the error toast or finishing.
            UtilsOem.hideSoftInput(mServerView);

            WaveDataConnectionManager.ConnectionState connectionState = mPlatformManager
                    .getDataConnectionManager()
                    .getConnectionState();

            // Only OK proceeds. PhoneOffHook and NetworkDisconnected get string resources, and any
            // other state gets a built-in English text naming the state; toastSignInError wraps
            // each message. The activity stays open so the user can try again.
            if (connectionState != WaveDataConnectionManager.ConnectionState.OK) {
                WtcLog.warn(TAG, "attemptSignIn(): connectionState=" + connectionState);
                String errorMessage;
                switch (connectionState) {
                    case PhoneOffHook:
                        errorMessage = getString(R.string.ERROR_LOGIN_WAITING_FOR_PHONE_CALL_TO_END);
                        break;
                    case NetworkDisconnected:
                        errorMessage = getString(R.string.ERROR_LOGIN_WAITING_FOR_NETWORK_CONNECTION);
                        break;
                    default:
                        WtcLog.error(TAG, "attemptSignIn(): unhandled connectionState="
                                +
                                connectionState);
                        errorMessage = "Unhandled Network Connection State (" + connectionState
                                + ")";
                        break;
                }

                toastSignInError(errorMessage);
            } else {
                // The result carries the edited connect info as extras; the caller receives it
                // with RESULT_SIGN_IN after finish().
                Bundle extras = mConnectInfo.toBundle();

                Intent intent = new Intent(this, mApplication.getActivityMainClass());
                intent.putExtras(extras);

                setResult(RESULT_SIGN_IN, intent);

                finish();
            }
        } finally {
            WtcLog.info(TAG, "-attemptSignIn()");
        }
    }

    private void toastSignInError(String errorMessage) {
        if (!WtcString.isNullOrEmpty(errorMessage)) {
            // The format string takes the error message as its argument; a null or empty message
            // produces no toast at all.
            String toastMessage = String.format(
                    getString(R.string.ERROR_LOGIN_UNABLE_TO_SIGN_IN_TO_SERVER_FORMATTED),
                    errorMessage);
            WtcUtilsPlatform.toastLong(this, toastMessage);
        }
    }
}
