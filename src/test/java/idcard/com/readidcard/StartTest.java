/*
 * Checks the main screen right after launch, both in the default NFC mode and in a saved Bluetooth
 * mode: the mode label, the device id, and the pictures and controls shown for each mode.
 */
package idcard.com.readidcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestSupport {

    @Test
    public void startsInNfcModeByDefault() {
        // Flag 0 leaves NFC mode, so the NFC picture shows while the Bluetooth picture, the read
        // button and the reader name stay hidden.
        launch(0);
        assertEquals("5f3c2a19e04b7d86", text(R.id.deviceid));
        assertEquals("NFC读取模式", text(R.id.show_method));
        assertEquals("NFC初始化成功", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.main_nfcPic_show));
        assertFalse(visible(R.id.main_btPic_show));
        assertFalse(visible(R.id.btReadcard_btn));
        assertFalse(visible(R.id.BTName_show));
    }

    @Test
    public void startsInSavedBluetoothMode() {
        // The Bluetooth adapter is enabled first; with no reader connected, the name field reads
        // "not connected".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch(1);
        assertEquals("蓝牙读取模式", text(R.id.show_method));
        assertEquals("未连接", text(R.id.curr_BTName));
        assertTrue(visible(R.id.BTName_show));
        assertTrue(visible(R.id.main_btPic_show));
    }
}
