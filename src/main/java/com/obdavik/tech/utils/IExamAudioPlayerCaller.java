/*
 * Lets an implementing object report through isActive whether it is currently active.
 */
package com.obdavik.tech.utils;

public interface IExamAudioPlayerCaller 
{
	boolean isActive();
}
