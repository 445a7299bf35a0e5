/*
 * Builds a URL-encoded form body in ParamText, starting with the method parameter, then sends it
 * from a new worker thread when run is called. The worker passes its outcome as a Message to
 * RunHandler, which calls back ServiceHandler. Every AddParam call must come before run, because
 * the worker reads ParamText when it writes the request.
 */
package com.gartato.presentapp.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts method and parameters as a form to ServerHost + url. A 200 reply holding a JSON object
 * goes to HandleData; anything else to HandleException, both on the main thread.
 */
public class ServiceManager {
    /**
     * Receives HandleData or HandleException from RunHandler for each run.
     */
    private ServiceInterface ServiceHandler;
    private String ServiceUrl="";
    private StringBuilder ParamText=new StringBuilder();

    public ServiceManager(String service_url,String method_name,ServiceInterface interface_handler){
        ServiceUrl=service_url;
        ServiceHandler=interface_handler;
        // Because the method parameter is added here, every body starts with it. For example,
        // method "login" followed by AddParam("id","7") gives "method=login&id=7".
        AddParam("method",method_name);
    }

    public void AddParam(String key,String value){
        try {
            // The '&' goes in front of every pair except the first.
            if (ParamText.length()!=0){
                ParamText.append('&');
            }
            // Both key and value are form-encoded, so a value "a b&c" is sent as "a+b%26c".
            ParamText.append(URLEncoder.encode(key,"UTF-8")).append('=').append(URLEncoder.encode(value,"UTF-8"));
        } catch (Exception e) {
            Log.e("ServiceManager 1", e.toString());
        }
    }

    public void run(){
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                // 1 marks success. The catch below changes it to -1, so any failure in the steps
                // that follow reaches HandleException.
                msg.what = 1;
                try {
                    // ServiceUrl is appended directly to the host, so it must carry any separator
                    // between them.
                    URL url = new URL(GlobalData.ServerHost + ServiceUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream output = conn.getOutputStream();
                    output.write(ParamText.toString().getBytes("UTF-8"));
                    output.close();
                    if (conn.getResponseCode() != 200) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    InputStream input = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int size;
                    // The whole reply is read into memory before it is parsed, because JSONObject
                    // needs the complete text.
                    while ((size = input.read(buffer)) != -1) {
                        body.write(buffer, 0, size);
                    }
                    input.close();
                    msg.obj = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    msg.what = -1;
                    Log.e("ServiceManager 2", e.toString());
                }
                // Sent on both paths, so the caller always gets exactly one callback per run.
                RunHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * ServiceManager, so the callbacks run on that thread.
     */
    private Handler RunHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    ServiceHandler.HandleData((JSONObject) msg.obj);
                } else {
                    ServiceHandler.HandleException();
                }
            } catch (Exception e) {
                Log.e("ServiceManager 3", e.toString());
                ServiceHandler.HandleException();
            }
        }
    };
}
