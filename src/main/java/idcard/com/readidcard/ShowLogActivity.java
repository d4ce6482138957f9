/*
 * Shows a log file page by page in a WebView. keyDown asks LOGUtil.receiveDictate for a page on a
 * background thread and posts the text to MyHandler on the main thread. MyHandler stores the text
 * in the static mainContent and reloads the bundled HTML page, whose script fetches it through the
 * "data" JavaScript bridge; getShowInfo empties mainContent once it is read. The results "-1",
 * "-2" and "-3" open a dialog instead of showing a page, and the logFlag extra decides which log
 * is read first.
 */
package idcard.com.readidcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsatec.util.LOGUtil;

import java.lang.ref.WeakReference;

public class ShowLogActivity extends Activity {

    private TextView log_pages;//显示页码
    private ImageView log_back; //回退
    private ImageView log_down; //向下一页
    private ImageView log_up; //向上一页
    private Handler mHandler;  //消息处理

    //日志显示模块
    private WebView log_showMain;
    private WebSettings webSettings;
    /**
     * A local page bundled with the app; it is loaded once at setup and again for every new page
     * of text.
     */
    String url="file:///android_asset/logView.html";
    /**
     * Static and shared between the handler, which writes it, and the JavaScript bridge, which
     * reads and empties it.
     */
    private static String mainContent=""; //显示日志信息

    /**
     * Taken from the "logFlag" extra; keyDown reads a log only for the values 5 and 6. A missing
     * extra gives 0, which falls to the default branch, so nothing is read.
     */
    private int logFlag; //操作日志类型
    //以下定义日志操作指令
    private static final int LOG_READ=8;
    private static final int LOG_UP=9;
    private static final int LOG_DOWN=10;
    private static final int LOG_OUT=33;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_show);

        log_pages=findViewById(R.id.log_pages);
        log_back=findViewById(R.id.log_back);
        log_up=findViewById(R.id.log_up);
        log_down=findViewById(R.id.log_down);
        log_showMain=findViewById(R.id.wv_log);
        mHandler=new MyHandler(this);
        // keyDown starts here, before webViewInit; the log text is passed on only when the handler
        // calls setWebViewShow.
        logFlag=getIntent().getIntExtra("logFlag",0);
        keyDown(logFlag);
        System.out.println("logFlag:"+logFlag);
        webViewInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        log_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        log_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyDown(LOG_UP);
            }
        });

        log_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyDown(LOG_DOWN);
            }
        });

    }

    /**
     * Each call starts a new thread with a new Message, so several quick clicks can post several
     * results, handled in the order they reach the handler.
     */
    private void keyDown(final int flag){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                switch (flag){
                    case LOGUtil.READ_RECORD_LOG:{
                        String  data=LOGUtil.receiveDictate(LOGUtil.READ_RECORD_LOG);
                        msg.what=LOG_READ;
                        msg.obj=data;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case LOGUtil.READ_RESULT_LOG:{
                        String  data=LOGUtil.receiveDictate(LOGUtil.READ_RESULT_LOG);
                        msg.what=LOG_READ;
                        msg.obj=data;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case LOG_UP:{
                        // LOG_UP asks LOGUtil for offset -1 and LOG_DOWN for offset 1; the page
                        // numbers shown come from LOGUtil.
                        String  data=LOGUtil.receiveDictate(LOGUtil.PAGE_UP);
                        msg.what=LOG_READ;
                        msg.obj=data;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    case LOG_DOWN:{
                        String  data=LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN);
                        msg.what=LOG_READ;
                        msg.obj=data;
                        mHandler.sendMessage(msg);
                        break;
                    }
                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * next picks what happens after the user taps OK: LOG_OUT releases the log and closes the
     * screen, and LOGUtil's page moves -1 and 1 turn back to the last or the first page; a log
     * with no pages has none to turn back to, so OK only closes the dialog.
     */
    private void showDialog(String alertText,final int next){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(alertText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (next){
                    case LOGUtil.PAGE_UP:case LOGUtil.PAGE_DOWN:{
                        if (LOGUtil.getPages() > 0)
                            keyDown(next == LOGUtil.PAGE_DOWN ? LOG_DOWN : LOG_UP);
                        break;
                    }
                    case LOG_OUT:{
                        // 删除过大的日志：记录日志(5)或结果日志(6)
                        LOGUtil.receiveDictate(logFlag == LOGUtil.READ_RECORD_LOG ? LOGUtil.DELETE_RECORD_LOG : LOGUtil.DELETE_RESULT_LOG);
                        finish();
                        break;
                    }
                    default:
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    //加载网页显示日志
    private void setWebViewShow(){
        // Reloading makes the page script call getShowInfo again and pick up the new mainContent.
        log_showMain.loadUrl(url);
    }

    //设置显示页码
    private void setPages(String showPage){
        log_pages.setText(showPage);
    }

    //webView初始化
    private void  webViewInit(){
        webSettings=log_showMain.getSettings();
        log_showMain.setWebViewClient(new WebViewClient());
        log_showMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        // Exposed to the page as window.data. JavaScript is enabled so the page can call it, and
        // file access is allowed so the asset page can load.
        log_showMain.addJavascriptInterface(new JSInterface(),"data");
        log_showMain.loadUrl(url);
    }

    class JSInterface{
        @JavascriptInterface
        public String getShowInfo(){
            // Read and clear: the first call after a new page returns the text, and any later call
            // returns "" until the handler stores more. The bridge runs on its own thread, so the
            // read and the clear hold the same lock as the handler's store.
            synchronized (ShowLogActivity.class) {
                String content=mainContent;
                mainContent="";
                return content;
            }
        }
    }

    private static class MyHandler extends Handler{

        WeakReference<ShowLogActivity> activityWeakReference;

        public MyHandler(ShowLogActivity activity) {
            activityWeakReference=new WeakReference<ShowLogActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShowLogActivity activity=activityWeakReference.get();
            if(activity==null){
                return;
            }
            switch (msg.what){
                case LOG_READ:{
                    // This runs on the main thread, so mainContent is written before
                    // setWebViewShow loads the page that reads it; the checks below use msg.obj,
                    // which a page still loading cannot clear.
                    synchronized (ShowLogActivity.class) {
                        mainContent= (String) msg.obj;
                    }
                    // A sentinel result opens a dialog; its text is also left in mainContent. "-1"
                    // leads to closing the screen, "-2" passes 1 and "-3" passes -1.
                    if("-1".equals(msg.obj)){
                        activity.showDialog("文件过大已删除，请重新操作",LOG_OUT);
                    }else if("-2".equals(msg.obj)){
                        activity.showDialog("已到达文件首",LOGUtil.PAGE_DOWN);
                    }else if("-3".equals(msg.obj)){
                        activity.showDialog("已到达文件尾",LOGUtil.PAGE_UP);
                    }else{
                        activity.setWebViewShow();
                        // Shows the page position from LOGUtil; for example, page 2 of 5 reads "第
                        // 2/5 页".
                        activity.setPages("第 "+LOGUtil.getCurrPage()+"/"+LOGUtil.getPages()+" 页");
                    }
                }
            }
        }
    }
}
