package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.widget.ImageView;

import com.obdavik.tech.utils.CApplicationController;

import java.util.Date;

/**
 * Contract CDragLayer relies on: getContext for audio, getLastQuestionStartTime to drop stale
 * callbacks, and finishQuestion when the last image is dropped.
 */
public interface ILesson
{
	public CApplicationController.TSectionType getType();
	public Activity getContext();
	Integer getQuestionIcon(int levelNumber, int questionNumber);
	boolean isFinishing();
	boolean isExiting();
	void purchaseFullVersion();
	
	// triggered after the whole level has been finished
	void finishLevel(int levelNumber);

  	long playHelp();     	 
  	
  	// informs questions history on every finished question;
	// 'reportResult' is the result recorded for the question
  	void finishCurrentQuestion();
  	/**
  	 * CDragLayer calls this with reportResult 3 once every drag image has left the frame.
  	 */
  	void finishQuestion(int level, int questionNumber, int reportResult);
  	  	
	boolean isNewQuestion(int questionLevel, int questionNumber);
	void loadQuestion(int level, int questionNumber);

	
	void loadNextQuestion();
	void loadLevelsPage(int level, boolean updateReport);
	
	/**
	 * @param questionNumber is the number of started question
	 */
	void handleExitQuestion(int questionNumber);
	
	void exit();
	void setComplexityLevel(int compexity);
	int getComplexityLevel();
	void setIconView(int level, int position, ImageView iconView);
	/**
	 * CDragLayer ignores its delayed callbacks when this is null or not before the drop time.
	 */
	Date getLastQuestionStartTime();
	void handleTimeOut();
}
