/*
 * Unlike the other tests it asserts nothing and has no shared test base, so it sets every
 * permission and device setting itself. printTexts walks the view tree depth first and prints each
 * non-empty TextView, and its drawer mode still reaches views that are hidden only because the
 * drawer is closed.
 */
package idcard.com.readidcard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsatec.util.SPUtil;

import idcard.com.readidcard.standin.NfcLicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=StartApp`. Starts the NFC server stand-in on a free loopback port,
 * points the app's server setting at it, launches MainActivity with the launcher intent, prints
 * the screen's visible texts and saves a picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (NfcLicenceServer server = new NfcLicenceServer(0)) {
            // The address is stored before launch so the app uses this server from its first
            // request.
            new SPUtil(app).putRemoteServer(server.getHost(), server.getPort());
            // All four permissions are granted so no request dialog covers the screen.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT);
            // the device: NFC on, a device id
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
            Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "5f3c2a19e04b7d86");
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // as on a device, messages posted while the activity starts run once it is resumed
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
            shadowOf(Looper.getMainLooper()).runPaused(controller::setup);
            // Idling afterwards runs the messages posted during setup, such as the NFC setup
            // toast, before anything is read from the screen.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();

            View screen = activity.getWindow().getDecorView();
            System.out.println("NFC server stand-in: " + server.getHost() + ":" + server.getPort());
            printTexts(screen);
            System.out.println("status line: \"" + ((TextView) activity.findViewById(R.id.main_tvContent_show)).getText() + "\"");
            System.out.println("drawer (closed):");
            printTexts(activity.findViewById(R.id.left_menu), true);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

            // The bitmap matches the decor view's laid-out size, and drawing the decor view into
            // it captures the whole window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved: " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        printTexts(view, false);
    }

    private static void printTexts(View view, boolean inDrawer) {
        // A closed drawer is not shown, so isShown would skip it entirely; in drawer mode only
        // GONE views are skipped.
        if (inDrawer ? view.getVisibility() == View.GONE : !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), inDrawer);
            }
        }
    }
}
