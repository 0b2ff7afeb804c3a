/*
 * One shared controller per application context. It holds settings, question progress and the
 * full-version flag in the "math_school" preferences file, and drives the music service through
 * Intents. Music has two layers: the stored setting, and m_musicOn, the state for this run, which
 * starts from that setting. The music service class is chosen by package name, so the pro package
 * talks to its own subclass. Store pages, language checks and the optional GCM service are reached
 * through the same instance.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Locale;

import billing.BillingStandIn;

public class CApplicationController
{
	public enum TSectionType
	{
		SIMPLE_COUNT, I_NEED, SHAPES, PATTERNS, BG_COUNT, MIX_COUNT, SHAPES_INTERSECTION, ADDITION, KDG_AD, KDU_AD
	}

	public enum TComplexity
	{
		EASY, HARD
	}

	public static int s_questionsToLoadBeforeAd;

	// Music service Intent contract: startService with action MUSIC_ACTION_PLAY or MUSIC_ACTION_PAUSE (no action: no change); stopService stops it.
	public static final String MUSIC_ACTION_PLAY = "com.obdavik.tech.mathschool.lib.MUSIC_PLAY";
	public static final String MUSIC_ACTION_PAUSE = "com.obdavik.tech.mathschool.lib.MUSIC_PAUSE";

	private static final String PRO_PACKAGE = "com.obdavik.tech.mathschool.full";
	private static final String FULL_VERSION_ITEM = "full_version";
	/**
	 * Passed to launchPurchaseFlow. handleBillingActivityResult passes the returned request code
	 * on to isPaid.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;

	private static CApplicationController m_instance;

	private final Context m_context;
	private final SharedPreferences m_preferences;
	private boolean m_musicOn;
	private GcmNotificationService m_gcmService;

	// One controller for the application; the application context outlives the activity asking.
	public static CApplicationController instance(Activity activity)
	{
		Context application = activity.getApplicationContext();
		// When the application context differs, a fresh controller replaces the old one. m_musicOn
		// is then reread from the setting, and m_gcmService stays null until
		// createGcmNotificationService runs again.
		if (m_instance == null || m_instance.m_context != application)
		{
			m_instance = new CApplicationController(application);
		}
		return m_instance;
	}

	private CApplicationController(Context context)
	{
		m_context = context;
		m_preferences = context.getSharedPreferences("math_school", Context.MODE_PRIVATE);
		m_musicOn = isMusicEnabled();
	}

	//----------------------------------------------------------------------------------------------
	public boolean isQuestionTimerEnabled()
	{
		return m_preferences.getBoolean("question_timer", false);
	}

	public void turnQuestionTimer(boolean on)
	{
		m_preferences.edit().putBoolean("question_timer", on).apply();
	}

	//----------------------------------------------------------------------------------------------
	public boolean isMusicEnabled()
	{
		return m_preferences.getBoolean("music", true);
	}

	public boolean isMusicOn()
	{
		// The state for this run, which differs from isMusicEnabled after turnMusicOn(false) when
		// the stored setting is false.
		return m_musicOn;
	}

	// keepSetting: the user's choice, kept as the music setting.
	public void turnMusicOn(boolean keepSetting)
	{
		m_musicOn = true;
		// With false, the music plays without changing the stored setting, so the next controller
		// still reads the old value.
		if (keepSetting)
		{
			m_preferences.edit().putBoolean("music", true).apply();
		}
		sendMusicCommand(MUSIC_ACTION_PLAY);
	}

	public void turnMusicOff()
	{
		m_musicOn = false;
		m_preferences.edit().putBoolean("music", false).apply();
		// Saves false, then stops the service. The service's onDestroy releases its player, so a
		// later PLAY starts the music from the beginning.
		sendMusicCommand(null);
	}

	public void pauseMusic()
	{
		// Skipped while the music is off, so no PAUSE reaches the service then.
		if (m_musicOn)
		{
			sendMusicCommand(MUSIC_ACTION_PAUSE);
		}
	}

	public void stopMusic()
	{
		// Unlike turnMusicOff, this leaves m_musicOn and the setting as they are, so turnMusicOn
		// can start the music again.
		sendMusicCommand(null);
	}

	// A null action stops the service.
	private void sendMusicCommand(String action)
	{
		// The class name gets "Full" only for the pro package, which names
		// CMathSchoolBackgroundMusicServiceFull. stopService matches on the component, so the null
		// action does not stop it from working.
		Intent intent = new Intent(action).setClassName(m_context, "com.obdavik.tech.mathschool.lib.CMathSchoolBackgroundMusicService"
				+ (isProVersion() ? "Full" : ""));
		if (action == null)
		{
			m_context.stopService(intent);
		}
		else
		{
			m_context.startService(intent);
		}
	}

	//----------------------------------------------------------------------------------------------
	private static String questionKey(TSectionType section, int level, int questionNumber)
	{
		// Example: SHAPES, level 2, question 3 gives "question_SHAPES_2_3".
		return "question_" + section.name() + "_" + level + "_" + questionNumber;
	}

	public void finishQuestion(TSectionType section, int level, int questionNumber, int stars)
	{
		String key = questionKey(section, level, questionNumber);
		// Keeps the best result: with 3 stars stored, finishing again with 1 leaves 3. The key is
		// written even for 0 stars, which opens the next question. The section also stops counting
		// as a first play.
		m_preferences.edit().putInt(key, Math.max(stars, m_preferences.getInt(key, 0)))
				.putBoolean("played_" + section.name(), true).apply();
	}

	public void finishLevel(TSectionType section, int level)
	{
		m_preferences.edit().putBoolean("level_" + section.name() + "_" + level, true).apply();
	}

	public void finishLesson(TSectionType section)
	{
		// Every call adds one, whatever the section, so finishing the same lesson twice counts as
		// two.
		m_preferences.edit().putInt("finished_lessons", getFinishedLessonsNumber() + 1).apply();
	}

	public int getFinishedLessonsNumber()
	{
		return m_preferences.getInt("finished_lessons", 0);
	}

	public boolean isFirstTimeToPlaySection(TSectionType section)
	{
		return !m_preferences.getBoolean("played_" + section.name(), false);
	}

	// The first question is open, and every question whose previous one was finished.
	public boolean isOpenQuestion(TSectionType section, int level, int questionNumber)
	{
		// Tests that the key exists, not the star count, so a previous question finished with 0
		// stars still opens this one. Example: question 4 opens once "question_SHAPES_2_3" exists.
		return questionNumber == 1 || m_preferences.contains(questionKey(section, level, questionNumber - 1));
	}

	//----------------------------------------------------------------------------------------------
	public boolean isProVersion()
	{
		return PRO_PACKAGE.equals(m_context.getPackageName());
	}

	public boolean isFullVersion()
	{
		// The pro package is always full. Any other package becomes full once a purchase has
		// stored the flag.
		return isProVersion() || m_preferences.getBoolean("full_version", false);
	}

	// SHAPES is the section that the purchase pop-up sells (buy_full_shapes_1).
	public boolean isSectionForPurchase(TSectionType section)
	{
		return section == TSectionType.SHAPES && !isFullVersion();
	}

	public boolean isQuestionForPurchase(TSectionType section, int level, int questionNumber)
	{
		// The level and question number are not used, so every question of SHAPES is locked until
		// the full version.
		return isSectionForPurchase(section);
	}

	public void purchaseFullVersion(Activity activity)
	{
		BillingStandIn.launchPurchaseFlow(activity, FULL_VERSION_ITEM, PURCHASE_REQUEST_CODE);
	}

	public void handleBillingActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Within this class the flag is written only here. A purchase unlocks nothing until the
		// activity result is handed to this method.
		if (BillingStandIn.isPaid(requestCode, resultCode, data))
		{
			m_preferences.edit().putBoolean("full_version", true).apply();
			if (m_gcmService != null)
			{
				// If no GCM service was created first, the purchase is stored locally but not
				// registered.
				m_gcmService.registerPurchase(FULL_VERSION_ITEM);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public static boolean isDeviceLanguage(String language)
	{
		// Compares only the language code of the default locale, read at each call, so the region
		// does not count. Spanish in Spain and Spanish in Mexico both give "es".
		return Locale.getDefault().getLanguage().equals(language);
	}

	public boolean isFrench()
	{
		return isDeviceLanguage("fr");
	}

	public boolean isGerman()
	{
		return isDeviceLanguage("de");
	}

	public boolean isItalian()
	{
		return isDeviceLanguage("it");
	}

	public boolean isRussian()
	{
		return isDeviceLanguage("ru");
	}

	public boolean isSpanish()
	{
		return isDeviceLanguage("es");
	}

	public boolean isDutch()
	{
		return isDeviceLanguage("nl");
	}

	public boolean isPolish()
	{
		return isDeviceLanguage("pl");
	}

	public boolean isJapanese()
	{
		return isDeviceLanguage("ja");
	}

	//----------------------------------------------------------------------------------------------
	public boolean isAmazonStroe()
	{
		// A null installer name, as for a sideloaded install, gives false, because the literal is
		// the receiver of equals.
		return "com.amazon.venezia".equals(m_context.getPackageManager().getInstallerPackageName(m_context.getPackageName()));
	}

	// With the other store the URI is opened without a fallback. Otherwise the market scheme
	// is tried first, and the web page is opened if no app handles it.
	public void showAppAtMarket(String appId)
	{
		if (isAmazonStroe())
		{
			openUri("amzn://apps/android?p=" + appId);
		}
		else
		{
			try
			{
				openUri("market://details?id=" + appId);
			}
			catch (ActivityNotFoundException anfe)
			{
				openUri("http://play.google.com/store/apps/details?id=" + appId);
			}
		}
	}

	private void openUri(String uri)
	{
		// m_context is the application context, and starting an activity from a non-activity
		// context needs FLAG_ACTIVITY_NEW_TASK.
		m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	//----------------------------------------------------------------------------------------------
	public void createGcmNotificationService(String appName, Activity activity, String senderId)
	{
		// Replaces any earlier service. Until this runs, registerGcmServiceIfNeeded and
		// handleBillingActivityResult skip all GCM work.
		m_gcmService = new GcmNotificationService(appName, activity, senderId);
	}

	public void registerGcmServiceIfNeeded()
	{
		if (m_gcmService != null)
		{
			m_gcmService.registerIfNeeded();
		}
	}

	public void registerAdShow()
	{
		m_preferences.edit().putLong("last_ad_show", System.currentTimeMillis()).apply();
	}
}
