/*
 * Scores one question with zero to three stars. The constructor starts the clock, finishQuestion
 * stops it, and getStars compares the elapsed time with a reference time, which is the average
 * selection time multiplied by the number of answer shapes. incrementTriesNumber only counts
 * tries; that count does not enter the star calculation.
 */
package com.obdavik.tech.utils;

import android.util.Log;

import java.util.Date;

public class CQuestionScore {
	private final static int s_maxStars = 3;
	
	private int m_answerShapesNumber;
	private long m_averageTimeForAnswerSelection;
	private int m_answerTriesNumber;
	
	private Date m_startTime;
	private Date m_finishTime;

	public CQuestionScore(int answerShapesNumber, long averageTimeForAnswerSelection)
	{
		m_answerShapesNumber = answerShapesNumber;
		m_averageTimeForAnswerSelection = averageTimeForAnswerSelection;
		m_answerTriesNumber = 0;
		m_startTime = new Date();
		m_finishTime = null;
	}
	
	public void incrementTriesNumber()
	{
		m_answerTriesNumber++;
	}
	
	public void finishQuestion()
	{
		m_finishTime = new Date();
	}
	
	public int getStars()
	{
		int stars = 0;
		// Until finishQuestion has been called there is no finish time, so the question scores
		// zero stars.
		if(m_finishTime != null)
		{
			long timeForMaxStars = m_averageTimeForAnswerSelection * 
									m_answerShapesNumber;
			// Example: a 1000 ms average with 3 shapes gives a 3000 ms reference. Solving in 7500
			// ms loses round(4500/3000)=2 stars, leaving 1. Solving in 1000 ms gives
			// round(-0.67)=-1, and 3-(-1)=4 is clamped down to 3.
			long questionSovingTime = m_finishTime.getTime() - m_startTime.getTime();
			
			Log.i("", "questionSovingTime = " + questionSovingTime + "; timeForMaxStars = " + timeForMaxStars);
			//every extra multiple of the reference time costs one star; a faster answer keeps the maximum
			stars =  Math.max(0, Math.min(s_maxStars, s_maxStars - (int) Math.round((double)(questionSovingTime-timeForMaxStars) / 
																(double)timeForMaxStars)));
		}
		return stars;		
	}
}
