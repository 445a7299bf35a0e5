/*
 * Process-wide static state shared by the app's screens; InitApp fills the version, folder,
 * database and settings fields at startup, and the remaining fields hold screen metrics, a server
 * base URL and two label arrays.
 */
package com.gartato.presentapp.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

public class GlobalData {
    public static int AppLocalVersionCode;
    public static String AppLocalVersionName;
    /**
     * Also the name of the folder created under external storage.
     */
    public static String AppName="Gartato";
    public static File AppDir;
    public static File DbDir;
    public static File PicDir;
    public static SQLiteDatabase AppDb;
    public static HashMap<Integer,String> LocalSettingMap;
    public static HashMap<Integer,String> WebSettingMap;
    public static float ScreenDensity;
    public static float ScreenWidth;
    public static float ScreenHeight;
    public static String ServerHost="http://www.presentshop.example/";
    public static Context AppContext;
    public static String[] GenderType={"男","女"};
    public static String[] AgeType={"初中生","高中生","大学生","职场新锐","资深老鸟"};

    public static void Init(){

    }

}
