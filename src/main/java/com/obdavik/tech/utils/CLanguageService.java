/*
 * Single process-wide holder of the current language, stored as one of eight flag drawable ids.
 * The flag's position in m_flagIcons selects the name suffix at the same position in
 * m_flagSuffixes, so both arrays must stay in the same order. Image and audio lookups append that
 * suffix and fall back to the bare name when no localized resource exists. The starting language
 * comes from CApplicationController, and changeToNextLanguage cycles through the flags in array
 * order.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obdavik.tech.mathschool.lib.R;

public class CLanguageService {
	
	
	private static CLanguageService m_instance = null;
	
	
	/**
	 * The activity from the first call is kept for the life of the process; contexts passed in
	 * later are ignored.
	 */
	public static CLanguageService instance(Activity context) {
		
		if ( m_instance == null) m_instance = new CLanguageService(context);
		
		return m_instance;
	}
        
    private Context m_context;
    private CApplicationController m_applicationController;
    private Integer[] m_flagIcons = { R.drawable.flag,
	                                  R.drawable.flag_de,
	                                  R.drawable.flag_es,
	 								  R.drawable.flag_ru,
	 								  R.drawable.flag_fr,
	 								  R.drawable.flag_pl,
	 								  R.drawable.flag_it,
	 								  R.drawable.flag_nl
	                    
	 								};
	
	private String[] m_flagSuffixes = { new String(""),
			                            new String("_de"),
			                            new String("_es"),
                                        new String("_ru"),
                                        new String("_fr"),
                                        new String("_pl"),
                                        new String("_it"),
                                        new String("_nl")
	
									 };
	
	private Integer m_currentFlag;
	
	private CLanguageService(Activity context) {
		
		m_context = context;
		m_applicationController = CApplicationController.instance( context);
		m_currentFlag = getDefaultLanguageIcon();
		
	}
	
	/**
	 * An unknown flag maps to index 0, whose suffix is empty, so lookups fall back to base names;
	 * equals compares the boxed values.
	 */
	private Integer getFlagIndex( Integer flag) {
		
		for ( int i = 0; i < m_flagIcons.length; i++)
			if ( m_flagIcons[i].equals(flag) ) return i;
		
		return 0;
	}
	
	private Integer getDefaultLanguageIcon() {
		
		return m_applicationController.isFrench() ? R.drawable.flag_fr :
			   m_applicationController.isGerman() ? R.drawable.flag_de : 
			   m_applicationController.isItalian() ? R.drawable.flag_it : 
		       m_applicationController.isRussian() ? R.drawable.flag_ru : 
			   m_applicationController.isSpanish() ? R.drawable.flag_es : 
			   m_applicationController.isDutch() ? R.drawable.flag_nl : 
			   m_applicationController.isPolish() ? R.drawable.flag_pl : 
		       R.drawable.flag;
	}

	public Integer getCurrentLanguageFlagIcon() {
		
		return m_currentFlag;
	}
	
	/**
	 * Example: flag_nl at index 7 gives 8 % 8 = 0, wrapping back to the default flag.
	 */
	public void changeToNextLanguage() {
		
		Integer nexIndex = getFlagIndex( m_currentFlag) + 1;
		
		m_currentFlag = m_flagIcons[ nexIndex % m_flagIcons.length];
	}
	
	public Integer getImageThumbId( String imageName) {

		Integer currLanguageIndex = getFlagIndex( m_currentFlag);
		// Example: "title" with the French flag at index 4 looks up "title_fr" first and then
		// "title"; for index 0 both lookups use the same name.
		String languageSpecificImageName = imageName + m_flagSuffixes[currLanguageIndex];
		
		Log.i("", "languageSpecificImageName = " + languageSpecificImageName);
		
		Integer languageSpecificThumbId = CImageService.getImageThumbId( m_context, languageSpecificImageName);
		
		if ( languageSpecificThumbId == 0)
			languageSpecificThumbId = CImageService.getImageThumbId( m_context, imageName);
		
		return languageSpecificThumbId;
	}

	
	public static Integer getAudioResourceId( Context context, String audioFileName) {
		
		return context.getResources().getIdentifier(
                audioFileName, 
                "raw" , 
                context.getPackageName());
	}
   
	/**
	 * Same suffix-then-base lookup for raw resources; returns 0 when neither name exists.
	 */
	public Integer getAudioResourceId( String audioFileName) {

		Integer currLanguageIndex = getFlagIndex( m_currentFlag),
		        languageSpecificAudioResourceId,
		        languageSpecificAudioId = m_context.getResources().getIdentifier(
		        		                          audioFileName + m_flagSuffixes[currLanguageIndex], 
		        		                          "raw" , 
		        		                          m_context.getPackageName());
		
		if ( languageSpecificAudioId != 0)
			languageSpecificAudioResourceId = languageSpecificAudioId;
		else
			languageSpecificAudioResourceId = getAudioResourceId( m_context, audioFileName);
		
		return languageSpecificAudioResourceId;
	}
	
	public boolean isEnglish() {
		
		// Comparing the boxed field with the int constant unboxes it, so these checks compare
		// values.
		return m_currentFlag == R.drawable.flag;
	}
	
	public boolean isGerman() {
		
		return m_currentFlag == R.drawable.flag_de;
	}
	
	public boolean isFrench() {
		
		return m_currentFlag == R.drawable.flag_fr;
	}
	
	public boolean isItalian() {
		
		return m_currentFlag == R.drawable.flag_it;
	}
	
	public boolean isRussian() {
		
		return m_currentFlag == R.drawable.flag_ru;
	}
	
	public boolean ispolish() {
		
		return m_currentFlag == R.drawable.flag_pl;
	}
}
