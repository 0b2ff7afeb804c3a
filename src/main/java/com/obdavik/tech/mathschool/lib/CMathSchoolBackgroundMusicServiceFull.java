package com.obdavik.tech.mathschool.lib;

/**
 * The background music of the paid version: the same music service under the name that
 * CMathSchool starts for it.
 */
public class CMathSchoolBackgroundMusicServiceFull extends CMathSchoolBackgroundMusicService
{
}
