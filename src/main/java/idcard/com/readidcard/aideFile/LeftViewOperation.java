/*
 * Builds and drives the left drawer menu: it inflates the drawer layout into left_menu, wires up
 * the menu list, the read-mode picker and the logging switch, and exposes open, close and a drawer
 * listener. The current read mode lives in SPUtil preferences, and getMode always reads it back
 * from there. choseModule writes the new mode and sends that mode's message code to the caller's
 * Handler. Log actions go through LOGUtil.receiveDictate with numeric codes, and opening or
 * closing the drawer moves focus between the menu list and contentView.
 */
package idcard.com.readidcard.aideFile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import idcard.com.readidcard.R;
import idcard.com.readidcard.ShowLogActivity;
import idcard.com.readidcard.aideWindow.ServerSettingDialog;
import idcard.com.readidcard.wxapi.WxShare;

public class LeftViewOperation implements ConstantList {
    private Context context;
    private LinearLayout chose_module;
    private TextView show_method;
    private Switch aSwitch;
    /**
     * Holds the last choice from the mode dialog; everything else reads the mode through getMode,
     * which asks SPUtil, so this field only feeds putReadFlag.
     */
    private int mode;
    /**
     * Mirrors the switch state and starts false, matching setChecked(false) in leftViewSetting.
     */
    private boolean openLog;
    private SPUtil spUtil;
    private Handler mHandler;

    private LinearLayout bluetoothShow;
    private TextView bluetoothName;

    private DrawerLayout drawerLayout;
    private LinearLayout left_menu;
    private LinearLayout contentView;


    private ListView leftList;

    /**
     * Shown in the Bluetooth name row until setCurrBtName is called with another name.
     */
    private String bt_showDefault = "未连接";
    private String modeShowNfc = "NFC读取模式";
    private String modeShowBluetooth= "蓝牙读取模式";
    private String modeShowOtg = "OTG读取模式";


    public LeftViewOperation(Context context, Handler mHandler,
                             LinearLayout contentView,
                             DrawerLayout drawerLayout,LinearLayout left_menu){
        Log.i("Info","enter LeftViewOpration");
        this.context = context;
        this.mHandler = mHandler;
        this.contentView = contentView;
        this.drawerLayout = drawerLayout;
        this.left_menu = left_menu;
        init();
    }


    private void init(){
        // Inflated with a null parent, so the view is attached only by the left_menu.addView call
        // below.
        View view = LayoutInflater.from(context).inflate(R.layout.left_main,null,false);
        chose_module = view.findViewById(R.id.chose_module);
        show_method = view.findViewById(R.id.show_method);
        aSwitch = view.findViewById(R.id.get_switch);
        bluetoothShow = view.findViewById(R.id.BTName_show);
        bluetoothName = view.findViewById(R.id.curr_BTName);
        leftList = view.findViewById(R.id.left_list);

        // This can run before spUtil exists because it only touches a text view; spUtil, however,
        // must be created before getMode and showMethod, which read the saved mode through it.
        setCurrBtName(bt_showDefault);
        openLog = false;
        spUtil = new SPUtil(context);
        mode = getMode();
        showMethod();
        left_menu.addView(view);
        leftViewSetting();
    }

    private void leftViewSetting(){
        LeftListAdapter adapter = new LeftListAdapter(context);
        leftList.setAdapter(adapter);
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the itemTexts order in LeftListAdapter, so reordering that
                // array changes which action each row runs.
                switch (position){
                    case showLOG:
                        Intent intent = new Intent(context,ShowLogActivity.class);
                        // ShowLogActivity receives the logFlag extra: 5 here, and 6 for the result
                        // log below.
                        intent.putExtra("logFlag",LOGUtil.READ_RECORD_LOG);
                        context.startActivity(intent);
                        closeLeftView();
                        break;
                    case deleteLOG:
                        LOGUtil.receiveDictate(LOGUtil.DELETE_RECORD_LOG);
                        closeLeftView();
                        Toast.makeText(context,"日志已删除",Toast.LENGTH_SHORT).show();
                        break;
                    case showResultLOG:
                        // Reuses the intent variable declared in case 0, whose scope is the whole
                        // switch block.
                        intent = new Intent(context,ShowLogActivity.class);
                        intent.putExtra("logFlag",LOGUtil.READ_RESULT_LOG);
                        context.startActivity(intent);
                        closeLeftView();
                        break;
                    case deleteResultLOG:
                        LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
                        Toast.makeText(context,"日志已删除",Toast.LENGTH_SHORT).show();
                        closeLeftView();
                        break;
                    case serverSetting:
                        new ServerSettingDialog(context).show();
                        closeLeftView();
                        break;
                    case shareLog:
                        WxShare wxShare = new WxShare(context);
                        String filePath = LOGUtil.getFilePath();
                        // An empty path from LOGUtil.getFilePath leads to the "no log" toast
                        // instead of a share.
                        if(!"".equals(filePath)) {
                            wxShare.sendFileToWx(filePath);
                        }else {
                            Toast.makeText(context,"当前无日志",Toast.LENGTH_SHORT).show();
                        }
                        break;


                }
            }
        });
        chose_module.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choseModule();
            }
        });
        // The switch is set unchecked before its listener is attached, so this initial state sends
        // no logging code to LOGUtil.
        aSwitch.setChecked(false);
        aSwitch.setSwitchTextAppearance(context, R.style.s_false);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    aSwitch.setSwitchTextAppearance(context, R.style.s_true);
                    LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
                    openLog = true;
                }else {
                    aSwitch.setSwitchTextAppearance(context, R.style.s_false);
                    LOGUtil.receiveDictate(LOGUtil.CLOSE_LOG);
                    openLog = false;
                }
            }
        });
    }


    /**
     * Only the three mode_ values change the label; any other stored value leaves show_method and
     * the Bluetooth row as they were. The Bluetooth name row is visible only in Bluetooth mode.
     */
    public void showMethod(){
        switch (getMode()){
            case mode_bt:
                show_method.setText(modeShowBluetooth);
                showBluetoothName();
                break;
            case mode_nfc:
                show_method.setText(modeShowNfc);
                hideBluetoothName();
                break;
            case mode_otg:
                show_method.setText(modeShowOtg);
                hideBluetoothName();
                break;
        }
    }

    private void choseModule(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] methods = {modeShowBluetooth,modeShowNfc,modeShowOtg};

        // The checked index is the stored mode minus one, because methods lists the modes in
        // constant order; for example, mode_nfc (2) preselects index 1.
        builder.setSingleChoiceItems(methods, getMode() - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        mode = mode_bt;
                        // Each choice queues a distinct empty message (13, 11 or 10) for the
                        // handler's owner; the message is only queued here, while putReadFlag
                        // below stores the new mode.
                        mHandler.sendEmptyMessage(13);
                        break;
                    case 1:
                        mode = mode_nfc;
                        mHandler.sendEmptyMessage(11);
                        break;
                    case 2:
                        mode = mode_otg;
                        mHandler.sendEmptyMessage(10);
                        break;
                }
                // The mode must be saved before showMethod runs, because showMethod reads it back
                // through getMode rather than using the mode field.
                spUtil.putReadFlag(mode);

                showMethod();
                dialog.dismiss();
                closeLeftView();
            }
        });
        builder.show();
    }




    private void showBluetoothName(){
        bluetoothShow.setVisibility(View.VISIBLE);
    }

    private void hideBluetoothName(){
        bluetoothShow.setVisibility(View.GONE);
    }

    public int getMode(){
        return spUtil.getReadFlag();
    }

    /**
     * Only writes the preference and does not refresh the label, so showMethod must be called
     * afterwards for the drawer to match.
     */
    public void setMode(int mode){
        spUtil.putReadFlag(mode);
    }

    public void setCurrBtName(String name){
        bluetoothName.setText(name);
    }


    public void openLeftView(){
        drawerLayout.openDrawer(left_menu);
    }
    public void closeLeftView(){
        drawerLayout.closeDrawer(left_menu);
    }

    /**
     * Returns a new listener on every call; the caller must register it on drawerLayout for the
     * focus switching to take effect.
     */
    public DrawerLayout.DrawerListener getListener(){
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // While the drawer is open, menu rows can take focus and contentView cannot,
                // keeping key focus in the drawer; onDrawerClosed reverses both.
                leftList.setItemsCanFocus(true);
                contentView.setFocusable(false);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                leftList.setItemsCanFocus(false);
                contentView.setFocusable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
    }






}
