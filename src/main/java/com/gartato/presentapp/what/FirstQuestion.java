/*
 * Runs the first, local question stage by tracking three answers (gender, age, relationship), each
 * 0 until it is set. The next prompt and its option list are chosen from whichever answers are
 * still 0. Each option carries a packed code that AddProperty splits into digits, so one choice
 * can fill several answers at once. The caller repeats GetQuestion, GetQuestionOptions and
 * AddProperty until IsFinished reports that all three are set.
 */
package com.gartato.presentapp.what;

import com.gartato.presentapp.common.GlobalData;
import com.gartato.presentapp.common.IDNameStruct;

import java.util.ArrayList;

public class FirstQuestion {
	public int ResultGender = 0;
	public int ResultAge = 0;
	public int ResultRelate = 0;
	
	public boolean IsFinished(){
		if (ResultGender == 0) return false;
		if (ResultAge  == 0) return false;
		if (ResultRelate  == 0) return false;
		return true;
	}
	
	/**
	 * Returns an empty string once gender and age are both set, even when the relationship is
	 * still 0.
	 */
	public String GetQuestion(){
		String qus = "";
		if ((ResultGender==0) && (ResultAge==0) && (ResultRelate==0)) qus = "您希望把礼物送给谁呢？";
		else if (ResultGender==0) qus = "收礼人的性别是？";
		else if (ResultAge==0) qus =  ReplaceTa("TA现在大概是一个？");
		return qus;
	}
	
	public ArrayList<IDNameStruct> GetQuestionOptions(){
		ArrayList<IDNameStruct> list = new ArrayList<IDNameStruct>();
		// The relationship options depend on the user's own gender (setting key 2) and age band
		// (key 3), both parsed as integers. Each code carries what it implies; for example, 251
		// sets gender 2, age 5 and relationship 1.
		if ((ResultGender==0) && (ResultAge==0) && (ResultRelate==0)){
			int UserGender = Integer.parseInt(GlobalData.LocalSettingMap.get(2));
			int UserAge = Integer.parseInt(GlobalData.LocalSettingMap.get(3));

			if (UserGender==1) 
    		{
    			if (UserAge>=5)
    				list.add(new IDNameStruct(251,"女朋友/妻子",0));
    			else if (UserAge>=4)
    				list.add(new IDNameStruct(241,"女朋友/妻子",0));
    			else
    				list.add(new IDNameStruct(231,"女朋友",0));
    		} 
    		if (UserGender==2) 
    		{
    			if (UserAge>=5)
    				list.add(new IDNameStruct(151,"男朋友/丈夫",0));
    			else if (UserAge>=4)
    				list.add(new IDNameStruct(141,"男朋友/丈夫",0));
    			else
    				list.add(new IDNameStruct(131,"男朋友",0));
    		} 	
    		if (UserAge<=3) list.add(new IDNameStruct(32,"同学/好朋友",0));
    		else if (UserAge<=4) list.add(new IDNameStruct(42,"同事/好朋友",0));
    		else list.add(new IDNameStruct(52,"同事/好朋友",0));
			list.add(new IDNameStruct(103,"爸爸",0));
			list.add(new IDNameStruct(203,"妈妈",0));			
			list.add(new IDNameStruct(4,"老师",0));
			list.add(new IDNameStruct(5,"亲戚",0));
    		if (UserAge>=4) list.add(new IDNameStruct(6,"客户/领导",0));
			list.add(new IDNameStruct(9,"都不是",0));
		}else if (ResultGender==0){
			list.add(new IDNameStruct(100,"男",0));
			list.add(new IDNameStruct(200,"女",0));
		}else if (ResultAge==0){
			// The age bands offered depend on the relationship already chosen, and a relationship
			// code not listed here yields an empty list.
			if ((ResultRelate==5)||(ResultRelate==9)){
				list.add(new IDNameStruct(10,"婴幼儿",0));
				list.add(new IDNameStruct(20,"儿童",0));
			}
			if ((ResultRelate==2)||(ResultRelate==5)||(ResultRelate==9)){
				list.add(new IDNameStruct(30,"年轻人（学生）",0));
			}
			if ((ResultRelate==2)||(ResultRelate==4)||(ResultRelate==5)||(ResultRelate==6)||(ResultRelate==9)){
				list.add(new IDNameStruct(40,"年轻人（工作）",0));
			}
			if ((ResultRelate==2)||(ResultRelate==3)||(ResultRelate==4)||(ResultRelate==5)||(ResultRelate==6)||(ResultRelate==9)){
				list.add(new IDNameStruct(50,"中年人",0));
				list.add(new IDNameStruct(60,"老年人",0));				
			}
		}
		return list;
	}
	
	/**
	 * Splits the code by decimal digits: 241 gives gender 2, age 4 and relate 1, while 100 gives
	 * gender 1 only. Each answer is written only while it is still 0, so a later code never
	 * overwrites an earlier choice.
	 */
	public void AddProperty(int property){
		int gender = property/100;
		int age = (property-gender*100)/10;
		int relate = property%10;
		if ((relate!=0) && (ResultRelate==0)) ResultRelate = relate;
		if ((gender!=0) && (ResultGender==0)) ResultGender = gender;
		if ((age!=0) && (ResultAge==0)) ResultAge = age;
	}
	
	/**
	 * Replaces every "TA" with the gendered pronoun for gender 1 or 2; any other value leaves the
	 * text unchanged.
	 */
	private String ReplaceTa(String str){
		String ta = "TA";
		switch (ResultGender){
			case 1: ta = "他";break;
			case 2: ta = "她";break;			
		}
	    return str.replace("TA", ta);
	}
}
