/*
 * Checks reading an ID card over NFC: a tag intent reaches MainActivity, the read sends licence
 * data and a device id to the configured server, and the outcome shows in the status line. The
 * tests point SPUtil at a local NfcLicenceServer or at a port with nothing listening, deliver
 * tagIntent through the activity controller, and then wait for the status text. The server always
 * refuses, so a read that reaches it ends in the authentication failure.
 */
package idcard.com.readidcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import idcard.com.readidcard.standin.NfcLicenceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class NfcReadTest extends AppTestSupport {

    /**
     * Builds an ACTION_TECH_DISCOVERED intent holding a mock tag with ID bytes 1 2 3 4, one
     * technology, NFC-B (2), its appdata and protinfo extras, and handle 1.
     */
    static Intent tagIntent() {
        Bundle extras = new Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[3]);
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {2 /* NFC_B */}, new Bundle[] {extras}, 1);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private void tapAndWait(Intent intent) throws InterruptedException {
        controller.newIntent(intent);
        // Each read these tests wait for fails, so the failed-read prefix marks the end of the
        // attempt.
        waitFor(() -> text(R.id.main_tvContent_show).startsWith("读卡失败"));
    }

    @Test
    public void readSendsLicenceToServerWhichRefusesIt() throws Exception {
        try (NfcLicenceServer server = new NfcLicenceServer(0)) {
            new SPUtil(app).putRemoteServer(server.getHost(), server.getPort());
            launch(2);
            // Turns logging on so the read writes the result entry that is checked at the end.
            LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
            tapAndWait(tagIntent());
            assertEquals("读卡失败：认证失败", text(R.id.main_tvContent_show));
            // The server received DataUtil.getTempInput as licence data, along with the device id
            // the activity shows at start.
            assertArrayEquals(DataUtil.getTempInput(), server.getLastLicence());
            assertEquals("5f3c2a19e04b7d86", server.getLastDeviceId());
            assertTrue(LOGUtil.receiveDictate(LOGUtil.READ_RESULT_LOG).contains("NFC读取"));
        }
    }

    @Test
    public void unreachableServerFailsTheRead() throws Exception {
        int freePort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // app's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        new SPUtil(app).putRemoteServer("127.0.0.1", freePort);
        launch(2);
        tapAndWait(tagIntent());
        assertEquals("读卡失败：服务器连接失败！", text(R.id.main_tvContent_show));
    }

    @Test
    public void launchByTagReadsOnceAndLaterResumeKeepsChosenMode() throws Exception {
        // Flag 1 is Bluetooth mode, and being launched by a tag switches the stored flag to 2.
        new SPUtil(app).putReadFlag(1);
        controller = Robolectric.buildActivity(MainActivity.class, tagIntent());
        // runPaused makes messages posted during setup run only after the activity is resumed.
        shadowOf(Looper.getMainLooper()).runPaused(controller::setup);
        activity = controller.get();
        waitFor(() -> text(R.id.main_tvContent_show).startsWith("读卡失败"));
        assertEquals(2, new SPUtil(app).getReadFlag());
        // After Bluetooth mode is set again, a pause and resume must not reread the launching tag
        // or switch the flag back to 2.
        new SPUtil(app).putReadFlag(1);
        controller.pause().resume();
        idle();
        assertEquals(1, new SPUtil(app).getReadFlag());
    }

    @Test
    public void tapOutsideNfcModeDoesNotRead() throws Exception {
        try (NfcLicenceServer server = new NfcLicenceServer(0)) {
            new SPUtil(app).putRemoteServer(server.getHost(), server.getPort());
            launch(1);
            controller.newIntent(tagIntent());
            // The sleep gives a read time to reach the server; the null licence shows that none
            // did.
            Thread.sleep(300);
            idle();
            assertEquals("当前是蓝牙读取模式", ShadowToast.getTextOfLatestToast());
            assertNull(server.getLastLicence());
        }
    }

    @Test
    public void intentWithoutTagDiscoveryIsRefused() {
        launch(2);
        // Only tag discovery starts a read; an NDEF intent gets the failure toast instead.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        idle();
        assertEquals("获取nfc失败", ShadowToast.getTextOfLatestToast());
    }
}
