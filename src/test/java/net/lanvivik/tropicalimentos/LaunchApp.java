/*
 * Drives a full start of the app against a locally started sales server. It opens whatever
 * activity the launcher intent names, fills the login dialog with the server address and seller
 * credentials, and waits until a downloaded client count shows on screen. It then lays out the
 * window at 1080 by 1920 pixels, prints each visible text depth first, and saves the drawing as a
 * PNG. The server runs on a port picked at start and is stopped in the finally block whether or
 * not any step fails.
 */
package net.lanvivik.tropicalimentos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import salesserver.SalesServer;

/**
 * Starts the app as a user would: the launcher intent opens MainActivity, the seller logs in on
 * the stand-in sales server and the data downloads. Prints the first screen's visible text and
 * writes a picture of it to target/app.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        SalesServer server = new SalesServer(TestSupport.DATA);
        // Port 0 lets the system pick a free port; the returned number is the one built into the
        // login URL below.
        int port = server.start(0);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class is loaded by name from the launcher intent's component, so the
            // cast to MainActivity fails if the launcher names any other activity.
            MainActivity activity = (MainActivity) Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
            AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
            // The login dialog's view is taken as a LinearLayout whose first three children are
            // the server URL, user and password fields, in that order.
            LinearLayout form = (LinearLayout) shadowOf(login).getView();
            ((EditText) form.getChildAt(0)).setText("http://127.0.0.1:" + port);
            ((EditText) form.getChildAt(1)).setText("cmendoza");
            ((EditText) form.getChildAt(2)).setText("tropical123");
            login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A stored user alone is not enough to stop waiting, so the condition also needs the
            // client count text to be non-empty and other than "0".
            TestSupport.waitFor(() -> TestSupport.db().getUser() != null
                    && ((TextView) activity.findViewById(R.id.txt_clientes_quantity)).getText().length() > 0
                    && !"0".contentEquals(((TextView) activity.findViewById(R.id.txt_clientes_quantity)).getText()));
            // Runs whatever is still posted to the main looper so the screen shows the finished
            // download before it is measured.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // The window is measured and laid out by hand at the picture's exact size, so the draw
            // below has sizes and positions to paint into.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            StringBuilder text = new StringBuilder();
            collectText(screen, text);
            System.out.println(text);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File("target/app.png");
            // The parent is the target directory; mkdirs creates it when absent, which the
            // FileOutputStream needs in order to open the file.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first in child order; a view that is not VISIBLE is skipped together
     * with all its children, and any TextView, including subclasses such as EditText or Button,
     * adds its non-empty text as one line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
