/*
 * Sends a file to a WeChat chat through the WeChat Open SDK, with the app id from the string
 * resource wx_app_id. Without WeChat installed it shows a toast and sends nothing. The SDK's check
 * of WeChat's own signing certificate is left off; WeChat checks this app against the app id.
 */
package idcard.com.readidcard.wxapi;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import idcard.com.readidcard.R;

public class WxShare {

    private Context context;
    private IWXAPI api;

    public WxShare(Context context) {
        this.context = context;
        String appId = context.getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
    }

    public void sendFileToWx(String filePath) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXFileObject(filePath));
        message.title = new File(filePath).getName();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "file" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
