/*
 * Runs an ID-card reading screen that reads by Bluetooth, NFC or OTG, with the path chosen by the
 * mode LeftViewOperation reports (1 Bluetooth, 2 NFC, 3 OTG). Lifecycle callbacks, button clicks
 * and reader results all become integer messages on MyHandler, which switches the visible
 * pictures, the status text and the read button, and calls the reader objects held in static
 * fields. onCreate builds the readers and posts the start message for the saved mode. NFC intents
 * are parked in thisIntent and read by message 12, which nulls it again. isActive is true only
 * between onResume and onPause, so NFC is set up only while the screen is in front.
 */
package idcard.com.readidcard;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivsign.android.IDCReader.IdentityCard;
import com.solsatec.YSBluetoothCardReader.BluetoothReader;
import com.solsatec.YSNfcCardReader.NfcCardReader;
import com.solsatec.YSOtgCardReader.OTGCardReader;
import com.solsatec.util.SPUtil;

import idcard.com.readidcard.aideFile.CardInfoShow;
import idcard.com.readidcard.aideFile.ConstantList;
import idcard.com.readidcard.aideFile.DynamicPermission;
import idcard.com.readidcard.aideFile.LeftViewOperation;
import idcard.com.readidcard.aideWindow.BluetoothPopWindow;

import java.lang.ref.WeakReference;

/**
 * Implements ConstantList, so its constants are usable unqualified here; the handler itself
 * switches on literal message codes.
 */
public class MainActivity extends Activity implements ConstantList {

    private TextView deviceid; //设备号

    private DrawerLayout drawerLayout;
    private LinearLayout centerContent;
    private ImageView leftOpen; //打开侧滑栏
    private LinearLayout left_main; //侧滑菜单
    private ImageView openBluetooth; //打开蓝牙
    private Button btReadBtn; //蓝牙读卡
    /**
     * The three views below are static so that the static MyHandler can change them without going
     * through the activity reference; onCreate sets them again each time the activity is created.
     */
    private static ImageView main_btPic_show;/*蓝牙读卡图片*/
    private static ImageView main_nfcPic_show;/*NFC读卡图片*/
    private static TextView main_tvContent_show; /*显示读卡成功或失败信息*/
    private CardInfoShow cardInfo;//主页的身份证信息显示

    /**
     * Holds the NFC intent that message 12 will read. onNewIntent or onResume sets it, and message
     * 12 nulls it. onResume treats a non-null value as a sign that onNewIntent already queued this
     * read.
     */
    private static Intent thisIntent;
    private static NfcCardReader nfcCardReaderAPI;
    private static BluetoothDevice btdevice; /*连接设备*/
    private static BluetoothReader bluetoothReaderAPI; //蓝牙读卡api接口
    private LeftViewOperation leftViewOperation; //左边图层管理类
    private static OTGCardReader otgCardReaderAPI; //otg的api接口

    private Handler mHandler; //消息处理机制
    private NotificationManager mManager;
    private DynamicPermission dynamicPermission; //动态申请权限
    /**
     * Read by message 11 so that enabledNFCMessage is tried only while the activity is in front;
     * otherwise NFC setup counts as failed.
     */
    private boolean isActive=false; //APP是否已经进入前台

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive=false;
        setContentView(R.layout.activity_main);
        deviceid = findViewById(R.id.deviceid);
        drawerLayout = findViewById(R.id.draw_slide);
        centerContent = findViewById(R.id.center_content);
        leftOpen = findViewById(R.id.left_open);
        left_main = findViewById(R.id.left_menu);
        openBluetooth = findViewById(R.id.open_bluetooth);
        btReadBtn = findViewById(R.id.btReadcard_btn);
        main_btPic_show = findViewById(R.id.main_btPic_show);
        main_nfcPic_show = findViewById(R.id.main_nfcPic_show);
        main_tvContent_show = findViewById(R.id.main_tvContent_show);
        // The handler must exist before the readers, LeftViewOperation and the first
        // sendEmptyMessage, because they all receive or use it.
        mHandler=new MyHandler(this);
        leftViewOperation=new LeftViewOperation(this,mHandler,centerContent,drawerLayout,left_main);
        drawerLayout.addDrawerListener(leftViewOperation.getListener());
        nfcCardReaderAPI = new NfcCardReader(mHandler,this);
        bluetoothReaderAPI = new BluetoothReader(this,mHandler);
        otgCardReaderAPI = new OTGCardReader(mHandler,this);
        cardInfo =new CardInfoShow(this,centerContent);
        mManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //机具动态权限申请
        dynamicPermission=new DynamicPermission(MainActivity.this, new DynamicPermission.PassPermission() {
            @Override
            public void operation() {
            }
        });
        dynamicPermission.getPermissionStart();

        // Starts the UI for the saved mode. Message 13 checks for Bluetooth, 11 sets up NFC (this
        // fails here because isActive is still false), and 10 switches to OTG. Any other mode
        // posts nothing.
        int mode = leftViewOperation.getMode();
        if(mode==mode_bt){
            //蓝牙模式
            mHandler.sendEmptyMessage(13);
        }else if(mode==mode_nfc){
            //NFC模式
            mHandler.sendEmptyMessage(11);
        }else if(mode==mode_otg){
            //OTG模式
            mHandler.sendEmptyMessage(10);
        }

        // The device number shown at the top comes from the NFC reader object, whichever mode is
        // active.
        deviceid.setText(nfcCardReaderAPI.getDeviceImei());
    }

    /**
     * nfc读卡需要，页面不跳转，返回到此并执行读卡
     * @param intent 返回的intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old card data and status are cleared before the mode check, so an NFC tap in
        // Bluetooth or OTG mode still empties the display, shows a toast and does not read.
        cardInfo.clearData();
        main_tvContent_show.setText("");
        if(leftViewOperation!=null) {
            int mode = leftViewOperation.getMode();
            if (mode == mode_bt) {
                Toast.makeText(this, "当前是蓝牙读取模式", Toast.LENGTH_SHORT).show();
                return;
            }else if(mode==mode_otg){
                Toast.makeText(this, "当前是OTG读取模式", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A tap while no mode is loaded, or in NFC mode (2), reaches this point and is read
        // through message 12.
        thisIntent = intent; //把当前intent值赋予全局变量，完成后置null
        mHandler.sendEmptyMessage(12);
    }

    @Override
    protected void onResume() {
        Log.i("Info", "NO.2  enter onResume");
        super.onResume();
        if(!dynamicPermission.checkPermissionPassState()){
            dynamicPermission.showPermissionDialog();
        }
        //页面进入前台，开启nfc读卡
        isActive=true;
        nfcCardReaderAPI.startNFCListener(); //开启nfc监听
        Intent intent=getIntent();
        // Covers an activity launched directly by an NFC tag, where onNewIntent never ran. It
        // forces NFC mode, posts 11 to set up NFC (isActive is already true here), then queues the
        // read. Because 11 is queued before 12, NFC is set up before the card is read. The launch
        // intent is then replaced, so a later resume does not read the same tag again.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())&&thisIntent==null) {
            //之前未触发onNewIntent事件，此处切换为nfc模式并执行读卡操作
            if(leftViewOperation!=null){
                leftViewOperation.setMode(mode_nfc);
            }
            mHandler.sendEmptyMessage(11);
            cardInfo.clearData();
            main_tvContent_show.setText("");
            thisIntent = intent; //把当前intent值赋予全局变量，完成后置null
            setIntent(new Intent());
            mHandler.sendEmptyMessage(12);
        }
        // Click listeners are set again on every resume; the drawer listener is added once in
        // onCreate.
        leftOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftViewOperation.openLeftView();
            }
        });

        openBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Bluetooth device list opens only in mode 1; in other modes the user is told
                // to switch first.
                if(leftViewOperation.getMode()==mode_bt) {
                    //蓝牙模式弹出蓝牙列表
                    new BluetoothPopWindow(MainActivity.this,openBluetooth,bluetoothReaderAPI).show();
                }else{
                    Toast.makeText(MainActivity.this,"请先切换为蓝牙读取模式",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btReadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardInfo.clearData();
                main_tvContent_show.setText("");
                // Message 14 reads by OTG in mode 3 and by Bluetooth in every other mode.
                mHandler.sendEmptyMessage(14);
            }
        });
    }

    //显示蓝牙读卡按钮
    private void showBtBtn(){
        btReadBtn.setVisibility(View.VISIBLE);
    }

    //隐藏蓝牙读卡按钮
    private void hideBtBtn(){
        btReadBtn.setVisibility(View.GONE);
    }

    private void btBtnEnabled(){
        btReadBtn.setEnabled(true);
    }

    private void btBtnDisabled(){
        btReadBtn.setEnabled(false);
    }

    private void clearData() {
        cardInfo.clearData();
    }

    private void setData(IdentityCard sfz) {
        cardInfo.setInfo(sfz);
    }

    private void setCurBtName(String btName){
        leftViewOperation.setCurrBtName(btName);
    }

    private int getMode(){
        return leftViewOperation.getMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the displayed Bluetooth name and closes the Bluetooth connection when the
        // activity is destroyed.
        setCurBtName("未连接");
        bluetoothReaderAPI.closeBlueTooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("onPause","@@ enter onPause");
        isActive=false;
        // Stops NFC listening so tags are not handled while the activity is in the background;
        // onResume starts it again.
        nfcCardReaderAPI.endNFCListener();//取消nfc监听
        if(nfcAdapter!=null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //权限结果
        dynamicPermission.permissionRequestOperation(requestCode, permissions, grantResults);
    }

    private void clearNotify() {
        mManager.cancelAll();
    }

    /**
     * Holds the activity through a WeakReference, so a pending message does not keep a destroyed
     * activity alive. The nfcInit and btInit flags live as long as this handler, so NFC or
     * Bluetooth setup succeeds at most once per activity instance and later mode switches only
     * refresh the UI.
     */
    private static class MyHandler extends Handler {
        private WeakReference<MainActivity> activityWeakReference;
        private boolean nfcInit=false;  //nfc是否已经初始化
        private boolean btInit=false;   //蓝牙是否已经初始化

        public MyHandler(MainActivity activity){
            activityWeakReference=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity=activityWeakReference.get();
            if(activity==null){
                return;
            }

            switch (msg.what) {
                // OTG mode shows the same picture as Bluetooth and also shows the read button,
                // because OTG reads start from that button too.
                case 10:{
                    //开启otg模式时候执行
                    activity.clearData();
                    Log.i("Info","enter MESSAGE_VALID_OTGSTART");
                    activity.setCurBtName("未连接");
                    bluetoothReaderAPI.closeBlueTooth();
                    main_btPic_show.setVisibility(View.VISIBLE);
                    main_nfcPic_show.setVisibility(View.GONE);
                    main_tvContent_show.setText("");
                    activity.showBtBtn();
                    break;
                }
                // NFC mode closes Bluetooth and hides the read button, because NFC reads start
                // from a tag tap and not from the button.
                case 11: { //开启nfc模式执行
                    Log.i("Info","enter MESSAGE_VALID_NFCSTART");
                    activity.hideBtBtn();
                    activity.setCurBtName("未连接");
                    bluetoothReaderAPI.closeBlueTooth();
                    main_btPic_show.setVisibility(View.GONE);
                    main_nfcPic_show.setVisibility(View.VISIBLE);
                    main_tvContent_show.setText("");
                    // Once set up, NFC is not set up again. A failed attempt leaves nfcInit false,
                    // so the next 11 tries again.
                    if(nfcInit){
                        //已经初始化过
                        break;
                    }
                    Boolean init=false;
                    if(activity.isActive) //当前app在前台才初始化nfc，保证Nfc初始化成功
                        init = nfcCardReaderAPI.enabledNFCMessage();
                    if(init){
                        nfcInit=true; //初始化成功
                        Toast.makeText(activity,"NFC初始化成功",Toast.LENGTH_SHORT).show();
                    }else {
                        // After a failed setup, the Bluetooth picture is shown instead of the NFC
                        // one.
                        main_btPic_show.setVisibility(View.VISIBLE);
                        main_nfcPic_show.setVisibility(View.GONE);
                        Toast.makeText(activity,"NFC初始化失败",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // isNFC decides whether the parked intent can be read; thisIntent is nulled either
                // way, so the next tap starts clean.
                case 12:{
                    //获取到nfc的intent后开始读卡
                    Log.i("Info","enter MESSAGE_VALID_NFCBUTTON");
                    if (nfcCardReaderAPI.isNFC(thisIntent)) {
                        nfcCardReaderAPI.CreateCard(thisIntent);
                    } else {
                        Toast.makeText(activity, "获取nfc失败", Toast.LENGTH_SHORT).show();
                    }
                    thisIntent = null;
                    break;
                }
                // The button is disabled during the read and enabled again by message 101, by a
                // read failure (90000009) or by a failed OTG registration.
                case 14:{
                    Log.i("Info","enter MESSAGE_VALID_BTBUTTON");
                    //点击读卡按钮
                    activity.btBtnDisabled();
                    if(activity.getMode()==mode_otg) {
                        //执行otg读卡
                        Log.i("Info","enter OTG register");
                        // The OTG card must register before every read; if that fails, the button
                        // is enabled again right away.
                        if(otgCardReaderAPI.registerOTGCard()) {
                            otgCardReaderAPI.readCard();
                        }else{
                            activity.btBtnEnabled();
                            Toast.makeText(activity,"OTG初始化失败",Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        bluetoothReaderAPI.readCard();
                    }
                    break;
                }
                // Bluetooth is checked only until it succeeds. On failure the pictures are swapped
                // to the NFC one and btInit stays false, so the next 13 checks again.
                case 13:{
                    //选择蓝牙模式执行，用于检测蓝牙设备
                    Log.i("Info","enter MESSAGE_VALID_BTSTART");
                    main_btPic_show.setVisibility(View.VISIBLE);
                    main_nfcPic_show.setVisibility(View.GONE);
                    main_tvContent_show.setText("");
                    if(btInit) {
                        //已经初始化
                        break;
                    }
                    if(bluetoothReaderAPI.checkBltDevice()) {
                        btInit=true;
                    }else{
                        main_btPic_show.setVisibility(View.GONE);
                        main_nfcPic_show.setVisibility(View.VISIBLE);
                        Toast.makeText(activity,"当前设备无蓝牙或者蓝牙未开启",Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 101:{
                    Log.i("Info","enter BTREAD_BUTTON_ENABLED");
                    activity.btBtnEnabled();
                    break;
                }
                // msg.obj must be the connected BluetoothDevice. Its name goes to the side menu,
                // and its address is saved through SPUtil for a later reconnect.
                case 45: {

                    Log.i("Info","enter BLUETOOTH_CONNECTION_SUCCESS");
                    activity.showBtBtn();
                    BluetoothDevice bd = (BluetoothDevice) msg.obj;
                    btdevice = bd;
                    main_tvContent_show.setText("");
                    activity.setCurBtName(bd.getName());
                    //存贮蓝牙连接信息
                    SPUtil sputil=new SPUtil(activity);
                    sputil.putConnBtDevice(bd.getAddress());
                    break;
                }
                // After a failed connection the read button is hidden, so no Bluetooth read can
                // start until a connection succeeds.
                case 44: {
                    Log.i("Info","enter BLUETOOTH_CONNECTION_FAILED");
                    activity.hideBtBtn();
                    activity.setCurBtName("未连接");
                    Toast.makeText(activity,"设备连接失败，请重新连接",Toast.LENGTH_SHORT).show();
                    break;
                }
                case 10000001: { //开始读卡,提示
                    Log.i("Info","enter READ_CARD_START");
                    main_tvContent_show.setText("开始读卡，请稍后...");
                    break;
                }
                // msg.obj is the IdentityCard read from the card. A null card changes only the
                // status text. A card without a photo is still shown, with a warning toast.
                case 30000003: {
                    Log.i("Info","enter READ_CARD_SUCCESS");
                    main_tvContent_show.setText("读卡成功！");
                    IdentityCard sfz = (IdentityCard) msg.obj;
                    if (sfz != null) {
                        if (sfz.getImage() == null) {
                            Toast.makeText(activity, "头像读取失败", Toast.LENGTH_SHORT).show();

                        }

                        activity.setData(sfz);
                    }
                    break;
                }
                case 90000009: {
                    Log.i("Info","enter READ_CARD_FAILED");
                    activity.btBtnEnabled();
                    // Unless the NFC reader's error flag is 78, a non-empty reader message is
                    // shown as a toast instead of the status line. The return then ends the
                    // handling before the status text below is set.
                    if(78!=nfcCardReaderAPI.getErrorFlag()) {
                        String message = nfcCardReaderAPI.getMessage();
                        if (!"".equals(message)) {
                            main_tvContent_show.setText("");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Here msg.obj is added to the status text as it stands; for example, a null
                    // obj shows "读卡失败：null".
                    main_tvContent_show.setText("读卡失败：" + msg.obj);
                    break;
                }
            }
        }
    }
}
