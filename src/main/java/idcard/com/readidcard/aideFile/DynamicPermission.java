/*
 * Asks at run time for the dangerous permissions the app uses: storage for the logs (before
 * Android 13), phone state for the device id, location for Bluetooth, and Bluetooth connect (from
 * Android 12). PassPermission.operation runs once all are granted; a refusal brings up a dialog
 * that names what is missing and asks again.
 */
package idcard.com.readidcard.aideFile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class DynamicPermission {

    public interface PassPermission {
        void operation();
    }

    private static final int REQUEST_CODE = 100;

    private Activity activity;
    private PassPermission passPermission;
    private List<String> permissions = new ArrayList<>();

    public DynamicPermission(Activity activity, PassPermission passPermission) {
        this.activity = activity;
        this.passPermission = passPermission;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    // 申请尚未获得的权限；都已获得时直接执行
    public void getPermissionStart() {
        List<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            passPermission.operation();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    // 所有权限都已获得
    public boolean checkPermissionPassState() {
        return getMissingPermissions().isEmpty();
    }

    public void showPermissionDialog() {
        StringBuilder message = new StringBuilder("以下权限未开启，部分功能无法使用：");
        for (String permission : getMissingPermissions()) {
            message.append("\n").append(permission.substring(permission.lastIndexOf('.') + 1));
        }
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPermissionStart();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void permissionRequestOperation(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
                return;
            }
        }
        passPermission.operation();
    }

    private List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
