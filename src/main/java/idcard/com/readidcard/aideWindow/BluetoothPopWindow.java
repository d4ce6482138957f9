/*
 * A popup under the anchor that lists the paired Bluetooth devices (name and address). Picking one
 * connects to it through the BluetoothReader, which reports the result to MainActivity's handler,
 * and closes the popup.
 */
package idcard.com.readidcard.aideWindow;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solsatec.YSBluetoothCardReader.BluetoothReader;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPopWindow {

    private Activity activity;
    private View anchor;
    private BluetoothReader bluetoothReader;

    public BluetoothPopWindow(Activity activity, View anchor, BluetoothReader bluetoothReader) {
        this.activity = activity;
        this.anchor = anchor;
        this.bluetoothReader = bluetoothReader;
    }

    public void show() {
        final List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            devices.addAll(adapter.getBondedDevices());
        }
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        int width = (int) (260 * activity.getResources().getDisplayMetrics().density);
        final PopupWindow popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bluetoothReader.connect(devices.get(position));
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(anchor);
    }
}
