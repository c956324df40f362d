/*
 * Sends form-encoded POST requests to the game server and turns each reply into a JSONObject,
 * raising dialogs on the shared static activity when something goes wrong. RequestParams builds
 * the URL-encoded body, and its send passes that body to post. post appends the app version code,
 * writes the body, reads the response, extracts the JSON between the HTML body tags and inspects
 * its "result" field. post blocks on network I/O, so callers such as UpdateChecker run it off the
 * UI thread, while every dialog it raises is posted back with runOnUiThread. The static activity
 * must be set beforehand for those dialogs and for the version lookup.
 */
package com.by122006.jeweltd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.by122006.jeweltd.view.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ApiClient{
    /**
     * Dismissed when a request throws, if some caller has assigned it; post never creates it.
     */
    static ProgressDialog progressDialog = null;
    /**
     * Session token handed out by getToken; post itself does not read it.
     */
    public static String token=null;
    /**
     * Wall-clock milliseconds of the last HTTP 200 reply, set before the body is read, so it is
     * updated even when the body later fails to parse.
     */
    public static long lastResponseTime=0L;
    /**
     * Host activity for every dialog post shows and the source of the version code; while it is
     * null, dialogs are skipped and vercode is sent as the literal text null.
     */
    public static Activity activity=null;
    /**
     * Returns the parsed JSON whenever the body holds a JSON object, including non-success results
     * (after showing them in a dialog), so callers must check "result" themselves; returns null on
     * a non-200 status, missing body tags, unparsable JSON, any result starting with error, a
     * Communications link failure result while activity is set, or any exception.
     */
    public static JSONObject post(String name,String param){
        // A caller-supplied vercode wins; otherwise the installed versionCode is appended, so an
        // empty param with versionCode 57 becomes "&vercode=57".
        if (param.indexOf("vercode=")==-1) {
            try {
                int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionCode;
                param+="&vercode="+versionCode;
            } catch (Exception e) {
                // Reached when activity is null or the package lookup throws, so the server still
                // receives a vercode key.
                param+="&vercode=null";
            }
        }

        // name is concatenated directly, so baseUrl needs its trailing slash; name app_update
        // gives baseUrl + "app_update.action".
        String path=baseUrl +name+".action";
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            // Connect and read each give up after 20 seconds; the resulting timeout exception goes
            // to the catch below, which shows a connection error.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");
            //     连接，从postUrl.openConnection()至此的配置必须要在connect之前完成，
            byte[] mydata = param.getBytes("UTF-8");
            // The body goes out as raw UTF-8 bytes; RequestParams has already percent-encoded the
            // values.
            OutputStream outStream = conn.getOutputStream();
            outStream.write(mydata);
            outStream.close();

            // Any status other than 200 skips reading the body and falls through to return null
            // without a dialog.
            int HttpResult = conn.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                lastResponseTime=System.currentTimeMillis();
                // 那么就代表请求响应成功，可以获取响应信息
                // 获取服务器响应字符流数据
                byte[] buff=new byte[1024];
                int len=0;
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                InputStream is=conn.getInputStream();
                // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
                while((len=is.read(buff))!=-1){
                    baos.write(buff, 0, len);
                }
                is.close();
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String out = new String(baos.toByteArray());
                // The server wraps its JSON in an HTML page; only the text between the first
                // <body> and </body> is parsed.
                int head=out.indexOf("<body>");
                int foot=out.indexOf("</body>");
                // If either tag is missing, the reply is treated as malformed: a dismissible
                // warning is shown and null is returned.
                if (head==-1||foot==-1){
                    if (activity!=null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialog.DialogBuilder bbuild = new CustomDialog.DialogBuilder(activity);
                            bbuild.setMessage("返回数据无法进行最基本匹配\n" +
                                    "可能是服务器正在进行临时改动\n" +
                                    "若此时未进行重要操作，该警告可忽略");
                            bbuild.setTitle("返回数据警告！");
                            bbuild.setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            CustomDialog cd = bbuild.create();
                            cd.show();
                        }
                    });
                    Log.i("","返回数据错误警告:\nout="+out);
                    return null;
                }
                if (head!=-1&&foot!=-1) {
                    String body = out.substring(out.indexOf("<body>") + 7, foot);
                    // Trimming drops the whitespace and line breaks around the JSON inside the
                    // page.
                    body = body.trim();
                    JSONObject json = null;
                    try{
                        json = new JSONObject(body);
                    }catch (Exception ignore){
                        // Invalid JSON is dropped without any dialog.
                        return null;
                    }
                    // optString gives an empty string when "result" is absent, so such replies
                    // fall through to the generic dialog with the fallback message.
                    final String result=json.optString("result");
                    if (!"success".equals(result)){
                        // Results beginning with error act as control codes. A "ver" suffix starts
                        // an update check, and a "ban" suffix shows a blacklist dialog whose
                        // dismissal exits the process. Every error result returns null.
                        if (result!=null&&result.startsWith("error")) {
                            if (result.endsWith("ver")) {
                                if (activity != null)
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UpdateChecker.checkUpdate(activity, false);
                                        }
                                    });
                            }
                            if (result.endsWith("ban")) {
                                if (activity != null)
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(activity).setTitle("错误！")
                                                    .setMessage( "你已被服务器加入了黑名单，若是误封，请至群内申诉！")
                                                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            System.exit(0);
                                                        }
                                                    }).show();
                                        }
                                    });
                            }
                            return null;
                        }else
                        if (activity!=null&&(result.startsWith("Communications link failure"))){
                            // Results starting with this text return null silently instead of
                            // showing a dialog.
                            return null;
                        }
                        // Any other non-success text is shown as-is in a dialog, yet the JSON is
                        // still returned to the caller.
                        if (activity!=null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = result;
                                try{
                                    // An empty result, as from a missing field, is replaced by the
                                    // unknown-error text.
                                    if (msg.isEmpty()) msg = "未知错误";
                                    CustomDialog.DialogBuilder bbuild = new CustomDialog.DialogBuilder(activity);
                                    bbuild.setMessage(msg);
                                    bbuild.setTitle("错误或提示");
                                    bbuild.setNegativeButton(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    CustomDialog cd = bbuild.create();
                                    cd.show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    return json;
                }
                return null;
            }
        } catch (Exception e) {
        e.printStackTrace();
        try {
            // A failure to dismiss is ignored so the error dialog below still gets posted.
            if (progressDialog!=null) progressDialog.dismiss();
        }catch (Exception e2){
        }
        try {
            if (e!=null&&activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The raw exception text is shown unless it contains "failed to connect
                        // to", which is replaced by a short localized message.
                        String msg=e.toString();
                        if (msg.indexOf("failed to connect to")!=-1){
                            msg="服务器连接失败";
                        }
                        try {
                            new AlertDialog.Builder(activity).setTitle("连接出错！").setMessage(msg).setPositiveButton("忽略", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }catch (Exception ignore){}
                    }
                });

            }
        }catch (Exception e1){
            e1.printStackTrace();
        }
        }
        // Reached after any exception and after a non-200 status.
        return null;
    }

    static String baseUrl = System.getProperty("jeweltd.server", "http://game-server.example/");
    /**
     * Accumulates key=value pairs joined by &, URL-encoding each value but not the key; put("a","x
     * y") then put("b",3) gives a=x+y&b=3.
     */
    public static class RequestParams {
        String params = "";
        public void put(String k,String v){
            if (params.length()!=0){
                params+="&";
            }
            try {
                // Concatenating with "" turns a null value into the text null instead of throwing.
                params += k+"="+URLEncoder.encode(""+v,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this wraps an exception that
                // does not occur in practice.
                throw new IllegalStateException(e);
            }
        }

        public void put(String k,int v){
            put(k,v+"");
        }

        public void put(String k,boolean v){
            put(k,v+"");
        }

        /**
         * Blocks until the server replies and returns whatever post returns, possibly null.
         */
        public JSONObject send(String path){
            return post(path,params);
        }
    }

    /**
     * Returns the static token regardless of context; it is null until something assigns it.
     */
    public static String getToken(Context context){
        return token;
    }
}
