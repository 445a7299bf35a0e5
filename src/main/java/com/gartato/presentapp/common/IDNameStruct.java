/*
 * Groups an id, a name and a result number, set by the constructor.
 */
package com.gartato.presentapp.common;

public class IDNameStruct {
    public int ID;
    public String Name;
    public int Result;


    public IDNameStruct(int id,String name,int result){
        ID=id;
        Name=name;
        Result=result;
    }
}
