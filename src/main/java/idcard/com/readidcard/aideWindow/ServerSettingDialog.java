/*
 * The "server reset" dialog of the drawer: a server (domain or address) field and a port field,
 * filled with the saved values. OK saves them through ServerIpaddressThread, which resolves the
 * name and stores IP and port; an empty field or a port that is not a number saves nothing.
 */
package idcard.com.readidcard.aideWindow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solsatec.util.SPUtil;
import com.solsatec.util.ServerIpaddressThread;

public class ServerSettingDialog {

    private Context context;

    public ServerSettingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        final SPUtil spUtil = new SPUtil(context);
        final EditText serverEdit = new EditText(context);
        serverEdit.setSingleLine();
        serverEdit.setHint("服务器域名或IP");
        serverEdit.setText(spUtil.getRemoteIp());
        final EditText portEdit = new EditText(context);
        portEdit.setSingleLine();
        portEdit.setHint("端口");
        portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (spUtil.getRemotePort() != 0) {
            portEdit.setText(String.valueOf(spUtil.getRemotePort()));
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(serverEdit);
        layout.addView(portEdit);

        new AlertDialog.Builder(context)
                .setTitle("服务器重设")
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(spUtil, serverEdit.getText().toString().trim(), portEdit.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void save(SPUtil spUtil, String server, String portText) {
        if ("".equals(server) || "".equals(portText)) {
            Toast.makeText(context, "服务器和端口不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        int port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            Toast.makeText(context, "端口必须是数字", Toast.LENGTH_SHORT).show();
            return;
        }
        new ServerIpaddressThread(spUtil, server, port).start();
        Toast.makeText(context, "服务器已设置", Toast.LENGTH_SHORT).show();
    }
}
