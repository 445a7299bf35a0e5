/*
 * Walks a server-driven question tree, keeping one QuestionInfo per step in QusList, with
 * CurrentStep pointing at the step shown. GetNextQuestion and HandleBack both send a GetQuestion
 * request carrying the parent option, the stored gender, age and relationship, and the IDs already
 * asked at that step. The shared FinishGetQuestion callback fills the current step and calls
 * ShowQuestionPage on the most recently given handler. ParentOption is a field written before each
 * request and read in the callback.
 */
package com.gartato.presentapp.what;

import android.util.Log;

import com.gartato.presentapp.common.ServiceInterface;
import com.gartato.presentapp.common.ServiceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionHandler {
	private ArrayList<QuestionInfo> QusList;	
	private int SelectGender;
	private int SelectAge;
	private int SelectRelate;
	private int CurrentStep;
	private int ParentOption;
	private PageHandleInterface ProcessHandler;
	
	public QuestionHandler(int gender,int age,int relate){
		SelectGender = gender;
		SelectAge = age;
		SelectRelate = relate;		
		QusList = new ArrayList<QuestionInfo>();
		// -1 means no step yet; GetNextQuestion moves it to 0 before the first request.
		CurrentStep = -1;
	}

	private ServiceInterface FinishGetQuestion = new ServiceInterface(){
		public void HandleData(JSONObject JsonData){
			try{
				// Fills whichever step CurrentStep points at when the reply arrives, so
				// CurrentStep must not change while a request is pending.
				QuestionInfo current = QusList.get(CurrentStep);
				current.ParentOption = ParentOption;
				
				current.TotalNum = JsonData.getInt("TotalNum");
				current.QusID = JsonData.getInt("QusID"); 
				current.Question = JsonData.getString("Question");
				current.SelectType = JsonData.getInt("SelectType"); 
				
				// SelectType 2 and 4 append a marker to the question text.
				if (current.SelectType==2) current.Question += "(多选)";
				else if (current.SelectType==4) current.Question += "(没有商品推荐)";
				
				// Recording each received ID means later requests for this step list it in the e
				// parameter.
				current.ExistID.add(current.QusID);
				
				JSONArray OptionList = JsonData.getJSONArray("OptionList"); 
				for (int i=0;i<OptionList.length();i++){
					OptionInfo oi = new OptionInfo();
					JSONObject obj = (JSONObject)OptionList.get(i);						
					oi.OptionID = obj.getInt("i");
					oi.Option = obj.getString("o");
					oi.OptionResult = obj.getInt("r");
					oi.ProductInfo = obj.getString("p");
					
					current.OptionList.add(oi);
				}						
				ProcessHandler.ShowQuestionPage();
			}catch(Exception e){
				Log.e("QuestionHandler 1044",e.toString());
				ProcessHandler.HandleException();
			}						
		}

		public void HandleException(){
			ProcessHandler.HandleException();			
		}			
	};	
	
	/**
	 * If the current step has fewer than two questions in total, the step is dropped and the walk
	 * moves back to an earlier step. There it looks for a selected, unfinished option whose result
	 * is 1 and re-requests from that option; if none is found it recurses further back, and
	 * reaching -1 shows the out page. Otherwise the same step is re-requested under its own
	 * parent.
	 */
	public void HandleBack(PageHandleInterface handler){
		ProcessHandler = handler;
		
		QuestionInfo qi = QusList.get(CurrentStep);
		if (qi.TotalNum<2)
		{
			qi.Destroy();
			CurrentStep--;					
			if (CurrentStep==-1){
				ProcessHandler.ShowOutPage();
			}else{
				qi = QusList.get(CurrentStep);
				boolean find = false;
				for (int i=0;i<qi.OptionList.size();i++){
					OptionInfo oi = qi.OptionList.get(i);
					if (oi.Selected&&(!oi.Finished)&&(oi.OptionResult==1)){ //找到了选中的可返回的选项
						find = true;
						// Packs the question and option IDs, for example QusID 3 and OptionID 2
						// give 3*16 + 2 = 50. OptionID must stay below 16 to stay out of the QusID
						// bits. Packed before Clear, which resets QusID.
						ParentOption = (qi.QusID<<4)+oi.OptionID;
						qi.Clear();
						ServiceManager sm = new ServiceManager("Services/QuestionService.ashx","GetQuestion",FinishGetQuestion);
						sm.AddParam("p", String.valueOf(ParentOption));
						sm.AddParam("g", String.valueOf(SelectGender));  
						sm.AddParam("a", String.valueOf(SelectAge));  
						sm.AddParam("r", String.valueOf(SelectRelate));   
						sm.AddParam("e", qi.GetExistIDString());   
						sm.run();   
						break;
					}
				}		
				if (!find) HandleBack(handler);
			}			
		}else{
			// Clear keeps ExistID, so questions already shown at this step still go out in e.
			qi.Clear();
			ParentOption = qi.ParentOption;
			ServiceManager sm = new ServiceManager("Services/QuestionService.ashx","GetQuestion",FinishGetQuestion);
			sm.AddParam("p", String.valueOf(ParentOption));
			sm.AddParam("g", String.valueOf(SelectGender));  
			sm.AddParam("a", String.valueOf(SelectAge));  
			sm.AddParam("r", String.valueOf(SelectRelate));   
			sm.AddParam("e", qi.GetExistIDString());   
			sm.run();
		}
	}
		
	public void GetNextQuestion(PageHandleInterface handler,int parent){
		ProcessHandler = handler;
		CurrentStep++;
		ParentOption = parent;
		// A slot is created only the first time this depth is reached, and a revisited slot keeps
		// its ExistID list.
		if (QusList.size()<=CurrentStep){
			QuestionInfo qi = new QuestionInfo();
			QusList.add(qi);
		}
		ServiceManager sm = new ServiceManager("Services/QuestionService.ashx","GetQuestion",FinishGetQuestion);
		sm.AddParam("p", String.valueOf(parent));
		sm.AddParam("g", String.valueOf(SelectGender));  
		sm.AddParam("a", String.valueOf(SelectAge));    
		sm.AddParam("r", String.valueOf(SelectRelate));   
		sm.AddParam("e", QusList.get(CurrentStep).GetExistIDString());   
		sm.run();
	}	
	
	/**
	 * Replaces TA in the stored text itself, so the change stays on the object.
	 */
	public QuestionInfo GetCurrentQuestion(){
		String ta = "TA";
		switch (SelectGender){
			case 1: ta = "他";break;
			case 2: ta = "她";break;			
		}
		
		QuestionInfo qi = QusList.get(CurrentStep);
	    qi.Question = qi.Question.replace("TA", ta);
	    return qi;
	}		
}
