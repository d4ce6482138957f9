/*
 * Drives the main screen's side drawer under Robolectric and checks each of its entries: the
 * read-mode chooser, the logging switch, viewing the record and result logs page by page, deleting
 * them, resetting the licence server address and sharing the record log to WeChat. Each test
 * launches the activity, opens a drawer entry, then waits or idles the main looper before it
 * checks views, stored SPUtil settings, log files, toasts or dialogs. The helpers turn and
 * serverDialog bundle a click with the wait after it, and turn also clears Robolectric's
 * latest-dialog record before the click.
 */
package idcard.com.readidcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.webkit.WebView;

import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;

import idcard.com.readidcard.standin.NfcLicenceServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class DrawerTest extends AppTestSupport {

    /**
     * Clicks the drawer's open button, then advances the main looper clock by a second and calls
     * computeScroll so the slide can finish; without these the drawer may still be moving when
     * isDrawerOpen is checked.
     */
    private void openDrawer() {
        activity.findViewById(R.id.left_open).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.draw_slide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.left_menu)));
    }

    @Test
    public void chooseReadModeInDrawer() {
        launch(2);
        openDrawer();
        assertTrue(((ListView) activity.findViewById(R.id.left_list)).getItemsCanFocus());
        activity.findViewById(R.id.chose_module).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Read flag 2 shows as checked position 1, and picking item 2 stores flag 3, so the stored
        // flag is the list position plus one.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(3, new SPUtil(app).getReadFlag());
        assertEquals("OTG读取模式", text(R.id.show_method));
        // OTG mode uses the Bluetooth picture and shows the manual read button, while the NFC
        // picture is hidden.
        assertTrue(visible(R.id.main_btPic_show));
        assertFalse(visible(R.id.main_nfcPic_show));
        assertTrue(visible(R.id.btReadcard_btn));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logSwitchTurnsLoggingOnAndOff() throws Exception {
        launch(2);
        File record = new File(LOGUtil.getFilePath());
        Switch logSwitch = activity.findViewById(R.id.get_switch);
        logSwitch.performClick();
        // The switch's effect is read from LOGUtil's private static logFlag by reflection.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(LOGUtil.class, "logFlag"));
        assertEquals(activity.getColor(R.color.switch_on), switchTextColor(logSwitch));
        // Setting the server while logging is on writes one line to the record log, so the wait
        // ends once the file is non-empty.
        serverDialog("127.0.0.1", "9001");
        waitFor(() -> record.length() > 0);

        logSwitch.performClick();
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(LOGUtil.class, "logFlag"));
        assertEquals(activity.getColor(R.color.switch_off), switchTextColor(logSwitch));
        serverDialog("127.0.0.1", "9002");
        // The saved port shows that the second dialog was handled; the extra 200 ms lets any late
        // log write reach the file before it is read.
        waitFor(() -> new SPUtil(app).getRemotePort() == 9002);
        Thread.sleep(200);
        List<String> lines = Files.readAllLines(record.toPath());
        // Exactly one line: the 9001 change made with logging on was logged, and the 9002 change
        // made with logging off was not.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("set server:IP=127.0.0.1;port=9001"));
    }

    /**
     * Switch keeps its text colours in the private field mTextColors; its default colour is what
     * the on and off colour resources are compared against.
     */
    private static int switchTextColor(Switch view) {
        return ReflectionHelpers.<ColorStateList>getField(view, "mTextColors").getDefaultColor();
    }

    /**
     * Clicks a drawer entry, builds ShowLogActivity from the intent it started, and waits until
     * the page label has text, because the label fills in only after the log has loaded.
     */
    private ShowLogActivity openLog(int item) throws InterruptedException {
        clickDrawerItem(item);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ShowLogActivity log = Robolectric.buildActivity(ShowLogActivity.class, intent).setup().get();
        waitFor(() -> pages(log).length() > 0);
        return log;
    }

    private static String pages(ShowLogActivity log) {
        return ((TextView) log.findViewById(R.id.log_pages)).getText().toString();
    }

    /** What the page script gets from the "data" bridge. */
    private static String pageText(ShowLogActivity log) {
        WebView webView = log.findViewById(R.id.wv_log);
        // The page shown is the bundled logView.html asset, so the log text is checked through
        // getShowInfo on the interface registered as data rather than through the WebView.
        assertEquals("file:///android_asset/logView.html", shadowOf(webView).getLastLoadedUrl());
        return ((ShowLogActivity.JSInterface) shadowOf(webView).getJavascriptInterface("data")).getShowInfo();
    }

    /** Clicks a page button and waits for the page it shows, or for a dialog (expectedPages null). */
    private static void turn(ShowLogActivity log, View button, String expectedPages) throws InterruptedException {
        ((TextView) log.findViewById(R.id.log_pages)).setText("");
        // Clearing the label and the latest-dialog record first means the wait below sees only
        // what this click produces; stale text or an old dialog would end the wait at once.
        ShadowAlertDialog.reset();
        button.performClick();
        waitFor(() -> pages(log).length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        // With expectedPages null, the caller expects the end-of-file dialog and reads it itself.
        if (expectedPages != null) {
            assertEquals(expectedPages, pages(log));
        }
    }

    @Test
    public void viewRecordAndResultLogsPageByPage() throws Exception {
        launch(2);
        switchLogOn();
        for (int i = 0; i < 600; i++) {
            LOGUtil.writeLOG("line " + i);
        }
        // Page starts are compared with the lines read back from the file rather than with the
        // strings written.
        List<String> lines = Files.readAllLines(new File(LOGUtil.getFilePath()).toPath());
        ShowLogActivity log = openLog(0);
        assertEquals("第 1/2 页", pages(log));
        assertTrue(pageText(log).startsWith(lines.get(0) + "\n"));

        turn(log, log.findViewById(R.id.log_down), "第 2/2 页");
        assertTrue(pageText(log).startsWith(lines.get(500) + "\n"));

        // Paging down past the last page shows the end-of-file dialog instead of a page, and its
        // OK button brings page 2 back.
        turn(log, log.findViewById(R.id.log_down), null);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已到达文件尾", shadowOf(end).getMessage().toString());
        turn(log, end.getButton(DialogInterface.BUTTON_POSITIVE), "第 2/2 页");
        turn(log, log.findViewById(R.id.log_up), "第 1/2 页");
        assertTrue(pageText(log).startsWith(lines.get(0) + "\n"));

        // The result log is a separate file viewed through drawer entry 2, and a single entry fits
        // on one page.
        LOGUtil.writeResultLog("NFC读取 ；5ms ；认证失败！ ；");
        ShowLogActivity result = openLog(2);
        assertEquals("第 1/1 页", pages(result));
        assertTrue(pageText(result).contains("认证失败！"));
    }

    @Test
    public void viewingEmptyLogEndsAtItsDialog() throws Exception {
        launch(2);
        // Logging was never switched on in this test, so the record log has no page to show and
        // the end-of-file dialog appears as soon as the activity opens.
        clickDrawerItem(0);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ShowLogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已到达文件尾", shadowOf(end).getMessage().toString());
        // Resetting before OK lets the null check below catch any dialog the click reopens; the
        // 300 ms sleep gives that time to happen.
        ShadowAlertDialog.reset();
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(300);
        idle();
        assertFalse(end.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void oversizedResultLogIsDeletedAfterItsDialog() throws Exception {
        launch(2);
        switchLogOn();
        File result = new File(LOGUtil.getRootPath(), "solsatecReadResult.txt");
        LOGUtil.writeResultLog("result");
        // Stretching the file to 11L << 20 bytes (11 MiB) makes the viewer delete it and show a
        // dialog instead of pages.
        try (RandomAccessFile file = new RandomAccessFile(result, "rw")) {
            file.setLength(11L << 20);
        }
        clickDrawerItem(2);
        ShadowAlertDialog.reset();
        ShowLogActivity log = Robolectric.buildActivity(ShowLogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件过大已删除，请重新操作", shadowOf(dialog).getMessage().toString());
        // OK on that dialog also finishes the log activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(result.exists());
        assertTrue(log.isFinishing());
    }

    @Test
    public void deleteRecordAndResultLogs() {
        launch(2);
        switchLogOn();
        LOGUtil.writeLOG("record");
        LOGUtil.writeResultLog("result");
        File record = new File(LOGUtil.getRootPath(), "solsatecReadRecord.txt");
        File result = new File(LOGUtil.getRootPath(), "solsatecReadResult.txt");
        // Entry 1 deletes only the record log and entry 3 only the result log, so each file is
        // checked to show that the other one survives.
        clickDrawerItem(1);
        assertFalse(record.exists());
        assertTrue(result.exists());
        assertEquals("日志已删除", ShadowToast.getTextOfLatestToast());
        clickDrawerItem(3);
        assertFalse(result.exists());
    }

    /**
     * Opens drawer entry 4, fills the dialog's two fields (server, then port), which are the first
     * and second children of its LinearLayout view, and presses OK.
     */
    private AlertDialog serverDialog(String server, String port) {
        clickDrawerItem(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(server);
        ((EditText) fields.getChildAt(1)).setText(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void serverResetIsUsedByNextNfcRead() throws Exception {
        // Port 0 lets the server take a free loopback port.
        try (NfcLicenceServer server = new NfcLicenceServer(0)) {
            launch(2);
            serverDialog(server.getHost(), String.valueOf(server.getPort()));
            SPUtil spUtil = new SPUtil(app);
            // The new port may be stored after the click returns, so it is polled.
            waitFor(() -> spUtil.getRemotePort() == server.getPort());
            assertEquals("127.0.0.1", spUtil.getRemoteIp());
            // A tag tap in NFC mode must then contact the new address, and the server records the
            // licence it receives.
            controller.newIntent(NfcReadTest.tagIntent());
            waitFor(() -> server.getLastLicence() != null);
        }
    }

    @Test
    public void serverResetWithEmptyServerKeepsSetting() {
        launch(2);
        serverDialog("", "9000");
        assertEquals("服务器和端口不能为空", ShadowToast.getTextOfLatestToast());
        // The stored port is still 1, so the 9000 entered with an empty server was not saved.
        assertEquals(1, new SPUtil(app).getRemotePort());
    }

    @Test
    public void shareLogWithoutWeChatInstalled() {
        launch(2);
        clickDrawerItem(5);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // No WeChat package is installed, so only a toast appears and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareRecordLogToWeChat() {
        // a stand-in WeChat package, so that the SDK finds WeChat installed
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        launch(2);
        clickDrawerItem(5);
        // With the package present, entry 5 starts an activity in it that carries a
        // SendMessageToWX request; decoding the extras back into a Req shows the record log file
        // is shared to a chat session.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("solsatecReadRecord.txt", req.message.title);
        assertEquals(LOGUtil.getFilePath(), ((WXFileObject) req.message.mediaObject).filePath);
    }
}
