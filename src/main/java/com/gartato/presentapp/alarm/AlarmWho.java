/*
 * Value holder for one selectable reminder target: a unique id, an icon resource and a display
 * name. clone gives a shallow copy, so a caller can reassign fields without touching the shared
 * catalog entry.
 */
package com.gartato.presentapp.alarm;

public class AlarmWho implements Cloneable {
    public int id;         //闹钟提醒对象ID（唯一性）
    public int icon;       //闹钟提醒对象图标
    public String call;    //闹钟提醒对象称呼

    //构造函数
    public AlarmWho(int id_p, int icon_p, String call_p){
        id = id_p;
        icon = icon_p;
        call = call_p;
    }

    //克隆
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
