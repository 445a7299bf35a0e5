/*
 * Downloads one URL into one local file on a background thread and reports the outcome through a
 * ServiceInterface. run starts a thread that replaces the file, streams the HTTP body into it and
 * posts a message whose what is 1 on success or -1 on any exception. RunHandler receives that
 * message on the thread whose Looper it was bound to and calls HandleData(null) or
 * HandleException. No JSON is produced, so success is signalled only by the call itself.
 */
package com.gartato.presentapp.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private ServiceInterface ServiceHandler;
    private File SaveFile;
    private String FileUrl="";

    /**
     * Must be called on a thread with a Looper, since RunHandler is built during construction by
     * the no-argument Handler constructor.
     */
    public DownloadManager(String file_url,File save_file,ServiceInterface interface_handler){
        FileUrl=file_url;
        SaveFile=save_file;
        ServiceHandler=interface_handler;
    }

    public void run(){
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                try {
                    if (SaveFile.exists()){
                        SaveFile.delete();
                    }
                    SaveFile.createNewFile();
                    URL url = new URL(FileUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Both streams are closed and the connection let go on failure too.
                    try (OutputStream output = new FileOutputStream(SaveFile);
                         InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int size;
                        while ((size = input.read(buffer)) != -1) {
                            output.write(buffer, 0, size);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    msg.what = -1;
                    Log.e("DownloadManager1",e.toString());
                    // A download cut short leaves no file, so no half picture or zip is read later.
                    SaveFile.delete();
                }
                RunHandler.sendMessage(msg);
            }
        }.start();
    }

    private Handler RunHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            try {
                // what is 1 only when the whole body was written; an exception thrown by
                // HandleData itself also ends in HandleException.
                if (msg.what == 1) {
                    ServiceHandler.HandleData(null);

                } else {
                    ServiceHandler.HandleException();
                }
            } catch (Exception e) {
                Log.e("DownloadManager2", e.toString());
                ServiceHandler.HandleException();
            }
        }
    };
}
