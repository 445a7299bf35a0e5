/*
 * Holds one alarm: id, who code, text, trigger time and enabled flag. The no-argument constructor
 * gives id 0, empty text, the current time and disabled.
 */
package com.gartato.presentapp.alarm;

import java.util.Date;

public class AlarmClock implements  Cloneable {
    public int id;
    public int who;
    public String info;
    public Date datetime;
    public boolean enable;

    public AlarmClock(int id,int who,String info,Date datetime,boolean enable) {
        this.id = id;
        this.who = who;
        this.info = info;
        this.datetime = datetime;
        this.enable = enable;
    }

    public AlarmClock() {
        this.id = 0;
        this.who = 0;
        this.info = "";
        this.datetime = new Date();
        this.enable = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
