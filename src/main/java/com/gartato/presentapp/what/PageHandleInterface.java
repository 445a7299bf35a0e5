/*
 * Callbacks QuestionHandler uses to show a question, leave, or report failure.
 */
package com.gartato.presentapp.what;

public interface PageHandleInterface {
	public void ShowQuestionPage();
	public void ShowOutPage();
	public void HandleException();
}
