/*
 * Runs one-time startup work and stores the results in GlobalData. InitData calls its steps in a
 * fixed order: version info, folders, database, settings. Each step reads what the one before it
 * set, since HandleDatabase needs DbDir and ReadSettings needs AppDb. CopyDatabase reads the
 * bundled raw resource through GlobalData.AppContext, so that must be set before InitData runs.
 */
package com.gartato.presentapp.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.gartato.presentapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class InitApp
{
    /**
     * Set only after every step returns, so if ReadSettings throws (for example when AppDb could
     * not be opened) a later call runs all steps again.
     */
    private static boolean HasInit=false;
    private static Context ActivityContext;

    public static void InitData(Context context){
        if (!HasInit){
            ActivityContext=context;
            GetVersionInfo();
            HandleStorage();
            HandleDatabase();
            ReadSettings();
            HasInit=true;
        }
    }

    /**
     * Failures are logged and leave the version fields at their defaults, 0 and null.
     */
    private static void GetVersionInfo(){
        try {
            PackageManager manager = ActivityContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ActivityContext.getPackageName(), 0);
            GlobalData.AppLocalVersionCode=info.versionCode;
            GlobalData.AppLocalVersionName=info.versionName;
        }
        catch (Exception e)
        {
            Log.e("InitApp 1036",e.toString());
        }
    }

    /**
     * AppDir and its pic folder live under external storage, while the database folder sits in the
     * app's private files directory; mkdir makes one level, so AppDir is made before PicDir.
     */
    private static void HandleStorage(){
        File root= Environment.getExternalStorageDirectory();
        GlobalData.AppDir=new File(root, GlobalData.AppName);
        if(!GlobalData.AppDir.exists()){
            GlobalData.AppDir.mkdir();
        }
        GlobalData.DbDir=new File(ActivityContext.getFilesDir(),"database");
        if(!GlobalData.DbDir.exists()){
            GlobalData.DbDir.mkdir();
        }
        GlobalData.PicDir=new File(GlobalData.AppDir,"pic");
        if(!GlobalData.PicDir.exists()){
            GlobalData.PicDir.mkdir();
        }
    }

    private static void HandleDatabase(){
        int db_version = 1;
        File db_file = new File(GlobalData.DbDir, "database.db");
        File db_version_file = new File(GlobalData.DbDir, "db_version.txt");
        // On first run the bundled database is copied and a version file holding 1 is written
        // beside it; on later runs the version is read back from that file, and a missing or
        // unparsable file only logs and keeps 1.
        if (!db_file.exists()) {
            CopyDatabase();
            // A failed copy leaves no file: nothing is opened or marked, so the next start copies
            // again.
            if (!db_file.exists()) return;
            try {
                FileOutputStream output = new FileOutputStream(db_version_file);
                output.write(String.valueOf(db_version).getBytes());
                output.close();
            } catch (Exception e) {
                Log.e("InitApp 1038", e.toString());
            }
        } else {
            //TODO:VERSION CHECK
            try {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(db_version_file));
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line_text = bufferedReader.readLine();
                bufferedReader.close();
                db_version = Integer.parseInt(line_text);
            }
            catch (Exception e) {
                Log.e("InitApp 1039", e.toString());
            }
        }
        try {
            GlobalData.AppDb = SQLiteDatabase.openOrCreateDatabase(db_file, null);
        } catch (Exception e) {
            Log.e("InitApp 1736", e.toString());
        }
    }

    private static void CopyDatabase(){
        File db_file = new File(GlobalData.DbDir, "database.db");
        try (InputStream input = GlobalData.AppContext.getResources().openRawResource(R.raw.database);
             FileOutputStream output = new FileOutputStream(db_file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.e("InitApp 1731", e.toString());
            // A copy cut short is not kept.
            db_file.delete();
        }
    }

    private static void ReadSettings(){
        GlobalData.LocalSettingMap=new HashMap<>();
        GlobalData.WebSettingMap=new HashMap<>();
        // Each row maps SettingID to SettingValue, and a repeated SettingID keeps the last value
        // read. WebSettingMap is only created empty here.
        Cursor c=GlobalData.AppDb.rawQuery("SELECT SettingID,SettingValue FROM setting",new String[0]);
        while (c.moveToNext()){
            int id=c.getInt(c.getColumnIndex("SettingID"));
            String val=c.getString(c.getColumnIndex("SettingValue"));
            GlobalData.LocalSettingMap.put(id,val);
        }
        c.close();
    }

}
