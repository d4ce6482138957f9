package idcard.com.readidcard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** A device with NFC on and the app's permissions granted; launching, waiting and card records. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT};

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "5f3c2a19e04b7d86");
        // a saved server keeps the reader from resolving its default one in the background
        new SPUtil(app).putRemoteServer("127.0.0.1", 1);
        // logging is off when the app starts
        LOGUtil.receiveDictate(LOGUtil.CLOSE_LOG);
        LOGUtil.receiveDictate(LOGUtil.DELETE_RECORD_LOG);
        LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
    }

    /**
     * Launches MainActivity in the given read mode (0: none saved) as a device does: messages
     * posted while it starts run once it is resumed.
     */
    MainActivity launch(int mode) {
        if (mode != 0) {
            new SPUtil(app).putReadFlag(mode);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher);
        shadowOf(Looper.getMainLooper()).runPaused(controller::setup);
        idle();
        activity = controller.get();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while reader and server threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Presses the read button and waits until the read has ended and the button is enabled again. */
    void readAndWait() throws InterruptedException {
        activity.findViewById(R.id.btReadcard_btn).performClick();
        idle();
        waitFor(() -> activity.findViewById(R.id.btReadcard_btn).isEnabled());
    }

    void switchLogOn() {
        activity.findViewById(R.id.get_switch).performClick();
    }

    void clickDrawerItem(int position) {
        ListView list = activity.findViewById(R.id.left_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A card record: 256 bytes of UTF-16LE text at DataUtil.getData's offsets, then 1024 photo bytes. */
    static byte[] cardRecord(String sex, String nation, String type) {
        byte[] record = new byte[256 + 1024];
        put(record, 0, 256, "");
        put(record, 0, 30, "张三");
        put(record, 30, 2, sex);
        put(record, 32, 4, nation);
        put(record, 36, 16, "19900101");
        put(record, 52, 70, "北京市东城区东华门大街1号");
        put(record, 122, 36, "110101199001011234");
        put(record, 158, 30, "北京市公安局东城分局");
        put(record, 188, 16, "20200101");
        put(record, 204, 16, "20300101");
        put(record, 220, 18, "H12345678");
        put(record, 238, 4, "03");
        put(record, 248, 2, type);
        Arrays.fill(record, 256, record.length, (byte) 0x5A);
        return record;
    }

    private static void put(byte[] record, int offset, int length, String text) {
        byte[] padded = (text + " ".repeat(length / 2 - text.length())).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(padded, 0, record, offset, length);
    }
}
