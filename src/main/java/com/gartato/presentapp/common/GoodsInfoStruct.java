/*
 * Holds one goods entry, filled by Init.
 */
package com.gartato.presentapp.common;

public class GoodsInfoStruct {
    public String NewName;
    public String Keyword;
    public int ClassID;
    public float Price;
    public int LikeNum;

    public void Init(String goods_name,String keyword,int class_id,int price,int like_num){
        NewName=goods_name;
        Keyword=keyword;
        ClassID=class_id;
        LikeNum=like_num;
        // Price arrives as an int in hundredths: 1999 becomes 19.99.
        Price=price/100.0f;
    }
}
