/*
 * Holds one step's question: the server's reply fields, its parsed options, and the IDs of
 * questions already shown at that step. Clear empties the reply but keeps ExistID, while Destroy
 * also drops ExistID and ParentOption.
 */
package com.gartato.presentapp.what;

import com.gartato.presentapp.common.IDNameStruct;

import java.util.ArrayList;

public class QuestionInfo {
	public ArrayList<OptionInfo> OptionList;
	public ArrayList<Integer> ExistID;
	public int TotalNum;
	public int SelectType;
	public int ParentOption;
	public int QusID;
	public String Question;
	
	public QuestionInfo(){
		OptionList = new ArrayList<OptionInfo>();
		ExistID = new ArrayList<Integer>(); 
		TotalNum = 0;
		QusID = 0;
	}
	
	public void Clear(){
		TotalNum = 0;
		QusID = 0;
		OptionList.clear();
	}
	
	public void Destroy(){
		ParentOption = 0;
		TotalNum = 0;
		QusID = 0;
		OptionList.clear();
		ExistID.clear();
	}
	
	/**
	 * Joins the IDs newest first with "a" between them, so [3,7] gives "7a3"; an empty list gives
	 * "a".
	 */
	public String GetExistIDString(){
		String str = "";
		for (int i=ExistID.size()-1;i>=0;i--){
			if (str.length()!=0) str +="a"; 
			str += ExistID.get(i);
		}
		if (str.length()==0) str="a";
		return str;
	}
	
	/**
	 * Each answer's ID is its position in OptionList, paired with the option text and result.
	 */
	public  ArrayList<IDNameStruct> GetAnswers(){
		ArrayList<IDNameStruct> list = new  ArrayList<IDNameStruct>();
		for (int i=0;i<OptionList.size();i++){
			list.add(new IDNameStruct(i,OptionList.get(i).Option,OptionList.get(i).OptionResult));
		}
		return list;
	}
}
