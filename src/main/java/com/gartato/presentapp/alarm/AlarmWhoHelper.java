/*
 * Holds the fixed catalog of 12 reminder targets in a static list that is built lazily on first
 * use by either GetLength or GetElemByID. Ids run from 0 to 11 and match each entry's list
 * position. Lookups return a clone of the entry, or null when the id is not found.
 */
package com.gartato.presentapp.alarm;

import com.gartato.presentapp.R;

import java.util.ArrayList;

public class AlarmWhoHelper {
    private static ArrayList<AlarmWho> alarmWhoList;

    //设定可提醒对象列表
    private static void InitAlarmWhoList() {
        AlarmWho alarmWho;

        // Replaces the whole list, so calling this again rebuilds the catalog rather than
        // appending to it.
        alarmWhoList = new ArrayList<>();

        alarmWho = new AlarmWho(0, R.mipmap.alarm_who0, "男友/丈夫");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(1, R.mipmap.alarm_who1, "女友/妻子");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(2, R.mipmap.alarm_who2, "好朋友");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(3, R.mipmap.alarm_who3, "同学/同事");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(4, R.mipmap.alarm_who4, "父母");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(5, R.mipmap.alarm_who5, "暗恋对象");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(6, R.mipmap.alarm_who6, "老师");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(7, R.mipmap.alarm_who7, "亲戚");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(8, R.mipmap.alarm_who8, "客户/领导");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(9, R.mipmap.alarm_who9, "儿童");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(10, R.mipmap.alarm_who10, "宠物");
        alarmWhoList.add(alarmWho);
        alarmWho = new AlarmWho(11, R.mipmap.alarm_who11, "某人");
        alarmWhoList.add(alarmWho);
    }

    //获取可提醒对象长度
    public static int GetLength() {
        if (alarmWhoList == null) {     //当ArrayList未创建时，初始化
            InitAlarmWhoList();
        }

        return alarmWhoList.size();
    }

    //ID获取可提醒项
    public static AlarmWho GetElemByID(int id) {
        if (alarmWhoList == null) {     //当ArrayList未创建时，初始化
            InitAlarmWhoList();
        }

        //遍历所有的元素
        for (AlarmWho alarmWho : alarmWhoList) {
            // Linear search that returns the first entry with a matching id.
            if (alarmWho.id == id) {
                AlarmWho h = null;
                try {
                    //克隆该对象
                    h = (AlarmWho)alarmWho.clone();
                } catch (Exception e) {
                }
                // If cloning throws, h stays null, so the caller sees the same result as for an
                // unknown id.
                return h;
            }
        }
        return null;
    }
}
