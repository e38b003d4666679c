/*
 * Runs the whole app end to end as a single JUnit test. It starts a StandInServer, prints the user
 * lines from its data file, accepts the EULA dialog and hands the resulting intent to the main
 * activity. It then fills in and submits the sign-in screen and returns its result to the main
 * activity. The test waits until the channels list has rows and renders each stage to a PNG file.
 * The order matters: each activity is built from the intent that the previous one started, and the
 * session is stopped before the server.
 */
package com.telraren.wave;

import static com.telraren.wave.StandInApp.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.msi.mototrboaw.R;
import com.telraren.wave.communicator.mta.ActivityEulaDialog;
import com.telraren.wave.communicator.mta.ActivityMain;
import com.telraren.wave.communicator.oem.ActivitySignIn;
import com.telraren.wave.communicator.oem.FragmentListChannels;
import com.telraren.wave.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: the stand-in server on loopback, then the app from its launcher activity under its
 * Application, signed in as a user would, with the screens written to target/screens/.
 * Run by: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DATA_FILE_DEFAULT, 0, 0);
        System.out.println("Stand-in server " + server.getLocatorAddress() + ", users (id password ...):");
        // Lists every line of the data file that starts with "user " so that whoever runs the test
        // can see which accounts exist.
        Files.lines(Paths.get(StandInServer.DATA_FILE_DEFAULT)).filter(line -> line.startsWith("user ")).forEach(System.out::println);

        ActivityEulaDialog eula = Robolectric.buildActivity(ActivityEulaDialog.class).setup().get();
        // The EULA activity shows an AlertDialog, which is read back from Robolectric's record of
        // the most recent dialog rather than from the activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        screen("1-eula", dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, including the start of the main
        // activity that the next step reads.
        shadowOf(Looper.getMainLooper()).idle();

        // The main activity is built from the intent the EULA screen started for a result, so it
        // launches the way a real run would.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(eula).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity.IntentForResult signInRequest = shadowOf(main).getNextStartedActivityForResult();
        ActivitySignIn signIn = Robolectric.buildActivity(ActivitySignIn.class, signInRequest.intent).setup().get();
        // Each field gets focus before its text is set, because the sign-in screen reads its text
        // from the focused field.
        type(signIn, R.id.signin_edit_server, server.getLocatorAddress());
        type(signIn, R.id.signin_edit_username, "alice");
        type(signIn, R.id.signin_edit_password, "alice");
        screen("2-signin", signIn);
        signIn.findViewById(R.id.signin_button_sign_in).performClick();

        // Passes the sign-in activity's result code and data back to the main activity under the
        // original request intent, as the platform would on return.
        shadowOf(main).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Polls until a FragmentListChannels has an adapter with at least one row; a fragment with
        // no adapter yet, or with no such fragment at all, means keep waiting.
        idleUntil(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentListChannels && ((FragmentListChannels) fragment).getListAdapter() != null) {
                    return ((FragmentListChannels) fragment).getListAdapter().getCount() > 0;
                }
            }
            return false;
        });
        screen("3-channels", main);
        System.out.println("Screens in target/screens/");
        // The session is stopped before the server so the client isn't left talking to a closed
        // server.
        StandInApp.session().stop();
        server.stop();
    }

    /** Focuses a field and types into it, as the sign-in screen takes its text from the focused field. */
    private static void type(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    private static void screen(String name, Activity activity) throws Exception {
        screen(name, activity.getWindow().getDecorView());
    }

    private static void screen(String name, View view) throws Exception {
        // Uses the view's laid-out size, so the view must have been measured; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target/screens on the first call and is harmless when the folder already
        // exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
