/*
 * Plays short sound effects and spoken praise or correction for exam screens, each from a raw
 * resource through its own Android MediaPlayer. There are two paths. playRawAudioFile keeps one
 * static shared player, replaces it on every call and clears it when playback finishes.
 * playRawAudioFileLocally gives each call a new player, which the caller stores in an instance
 * field. Both start playback from the prepared listener, release the player on completion, and
 * return null when the static sound-off flag is set, the id is 0 or creation fails. Spoken clips
 * are looked up through CLanguageService, and playRawAudioFiles chains several clips with a pause
 * between them.
 */
package com.obdavik.tech.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.Log;

import com.obdavik.tech.mathschool.lib.R;

public class CExamAudioPlayer {
	
	
	/**
	 * Shared by every instance and used only to pick an index into the praise or correction name
	 * arrays.
	 */
	private static CRandomService s_RandomService = new CRandomService();

   
    
	/**
	 * Static, so turning sound off silences every instance; both play paths and isSoundOn read it
	 * on each call.
	 */
	private static boolean s_soundIsTurnedOff = false;
	
	/**
	 * Each field holds the last player from the local path, which releases itself on completion,
	 * so a stored reference may already be released.
	 */
	MediaPlayer m_vEffect = null;
	MediaPlayer m_xEffect = null;
	MediaPlayer m_corrrectAnswerAudio = null; 
	MediaPlayer m_applauseAudio = null;
	MediaPlayer m_congratsAudio = null;
	MediaPlayer m_congratsGiftAudio = null;
	
	/**
	 * Holds the player most recently started by playRawAudioFile. When a new one starts, the
	 * previous player is first copied into m_previousMediaPlayer.
	 */
	private static MediaPlayer m_mediaPlayer = null;
	private static MediaPlayer m_previousMediaPlayer = null;
	/**
	 * Base resource names only; CLanguageService appends the current language suffix and falls
	 * back to the bare name when no localized clip exists.
	 */
	private String[] m_correctAnswerAudioFiles = { new String("well_done"),
			                                       new String("awesome"), 
			                                       new String("excellent"),
			                                       new String("good_job"),
			                                       new String("correct_answer"),
			                                       new String("great"),
			                                       new String("fantastic"),
			                                       new String("super_v"),
			                                       new String("just_like_this"),
           	                                       new String("correct"),
           	                                       new String("remarkable"),
           	                                       new String("marvelous"),
           	                                       new String("very_nice")
                                            };
	
	private String[] m_incorrectAnswerAudioFiles = { new String("no_no_no"),
			                                         new String("try_again"),
			                                         new String("try_once_more")
	};
	
    private Context m_context;
    private CLanguageService m_languageService;
    
    /**
     * The language service is a single process-wide instance, so every player follows the same
     * current language.
     */
    public CExamAudioPlayer(Activity context) {
       
    	m_context = context;
    	
    	m_languageService = CLanguageService.instance(context);
    }
    
    public MediaPlayer playCardFlip() {
    	return playRawAudioFile ( R.raw.camera_shutter_take_picture_03);
    }

    public MediaPlayer playCorrectDrop() {
    	return playRawAudioFile ( R.raw.correct_drop);
    }
    
    public MediaPlayer playPageFlip() {
    	return playRawAudioFile ( R.raw.page_flip_05);
    }
    
    public MediaPlayer playFirstQuestionStart() {
    	return playRawAudioFile ( R.raw.bell_01);
    } 

    public MediaPlayer playIncorrectPeeb() {
    	return playRawAudioFile ( R.raw.cartoon_sounds_bong_spring_01);
    } 
    
    /**
     * Returns the chosen resource id, or 0 when sound is off; the id is returned even if no player
     * could be made, and this clip goes through the shared player rather than a local one.
     */
    public Integer playIncorrectAnswer() {
    	
    	Integer audioFile = 0;
    	
    	if ( !isSoundOn() ) return audioFile;
    	
    	audioFile = randomlySelectIncorrectAnswerFile();
    	
    	playRawAudioFile( audioFile);
    	
    	return audioFile;
    }
    
    /**
     * Returns the effect id whenever sound is on, whether or not a player was created; m_vEffect
     * is null when creation failed.
     */
    public Integer playVSoundEffect() {
    	
    	final Integer audioFile;
    	
    	if ( !isSoundOn() ) return 0;
    	
    	audioFile = R.raw.correct_effect;
    	
    	m_vEffect = playRawAudioFileLocally( audioFile);

    	return audioFile;
    }
    
    public Integer playXSoundEffect() {
    	
    	final Integer audioFile;
    	
    	if ( !isSoundOn() ) return 0;
    	
    	audioFile = R.raw.wrong_effect;
    	
    	m_xEffect = playRawAudioFileLocally( audioFile);
    	
    	return audioFile;
    }
    
    /**
     * Picks a random localized praise clip and plays it on its own player, so it can overlap
     * sounds on the shared player.
     */
    public Integer playCorrectAnswer() {
    	
    	Integer audioFile = 0;

    	if ( !isSoundOn() ) return audioFile;
    	
    	audioFile = randomlySelectCorrectAnswerFile();

    	m_corrrectAnswerAudio = playRawAudioFileLocally( audioFile);
    	
    	return audioFile;
    	
    }
    
    /**
     * Creates a separate player on each call, so these sounds never take the shared static slot.
     * Returns null when sound is off, the id is 0, or creation fails. The completion listener
     * releases the player, so callers must not use the returned reference once it has finished.
     */
    private MediaPlayer playRawAudioFileLocally( Integer audioFile) {
    	
    	if ( s_soundIsTurnedOff ) return null;
    	
    	if ( audioFile == 0) return null;
    	
    	final MediaPlayer mediaPlayer = MediaPlayer.create( m_context, audioFile);
    	
    	if ( mediaPlayer == null) return null;
    	
    	mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
		    
		    /**
		     * Called when media player is done preparing.
		     *
		     * @param player The player that is prepared
		     */
		    public void onPrepared(final MediaPlayer player) {
		        player.start();
		    }
		});
    	
    	// Releasing here frees the player when the clip ends, but m_vEffect, m_xEffect and the
    	// other fields still point at it afterwards.
    	mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    	
	        public void onCompletion(MediaPlayer mp) {
	            if(mp != null) { 
	            	
	            	mp.release();
	            }
	        }
	    });
    	
    	return mediaPlayer;
    }
    
    /**
     * Drops the beep to 5% of full volume on both channels; when no player was made, the null is
     * returned unchanged.
     */
    public MediaPlayer playBeep() {
    	final MediaPlayer mediaPlayer = playRawAudioFile ( R.raw.beep_04);
        
    	if ( mediaPlayer != null)
    		
    		 mediaPlayer.setVolume( 0.05f,  0.05f);
    	
    	return mediaPlayer;
    }

    public MediaPlayer playFinishSectionApplause() {
		
    	// No separate sound-on check is needed, because playRawAudioFileLocally already returns
    	// null when sound is off.
    	m_applauseAudio = playRawAudioFileLocally( R.raw.applause1);
		
		return m_applauseAudio;
    }
    
    public MediaPlayer playClickQuestionIcon() {
    	return playRawAudioFile ( R.raw.button_click_1);
    }
    
    public MediaPlayer playClickExit() {
    	return playRawAudioFile ( R.raw.button_click_5);
    }
    
    /**
     * Plays the exit click even when sound has been turned off.
     */
    public MediaPlayer forcedPlayClickExit() {
    	return forcedPlayRawAudioFile ( R.raw.button_click_5);
    }
    
    
    public MediaPlayer playClickSectionIcon() {
    	return playRawAudioFile ( R.raw.button_click_2);
    }
    
    public MediaPlayer playRotateSectionIcon() {
    	return playRawAudioFile ( R.raw.button_click_4);
    }
    
    public MediaPlayer playSimpleClickSound() {
    	
    	return playRawAudioFile ( R.raw.button_click_1);
    }
    
    public MediaPlayer playTimeOutAlarm() {
    	return playRawAudioFile ( R.raw.time_out_alarm);
    }
    
    public MediaPlayer  playCongrats() {
    	
    	// When neither the localized nor the base clip exists, the lookup gives 0 and the local
    	// path returns null.
    	Integer audio_congrats = m_languageService.getAudioResourceId("congrats");
    	m_congratsAudio = playRawAudioFileLocally( audio_congrats);
    	return m_congratsAudio;
    }
    
    public MediaPlayer playCongratsGift() {
    	Integer audio_congrats = m_languageService.getAudioResourceId("congrat_new_gifts");
    	m_congratsGiftAudio = playRawAudioFileLocally( audio_congrats);
    	return m_congratsGiftAudio;
    }
    
    public static void turnSoundOn() {
    	s_soundIsTurnedOff = false;
    }
    
    public static void turnSoundOff() {
    	s_soundIsTurnedOff = true;
    }
    
    /**
     * Skips the sound-off and zero-id checks and calls start right away instead of waiting for the
     * prepared listener; the completion listener still releases the player.
     */
    private MediaPlayer forcedPlayRawAudioFile(Integer audioFile) {
    	
    	MediaPlayer audioFileMediaPlayer = MediaPlayer.create(m_context, audioFile);
    	audioFileMediaPlayer.start();
    	
    	audioFileMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	            mp.release();
	        }
	    });
    	
    	return audioFileMediaPlayer;
    }
    
    /**
     * Plays the ids in order through the shared player: each step plays the first id, then calls
     * itself with the rest. Example: {a, b, c} with a 500 ms wait plays a; 500 ms after a ends it
     * is called with {b, c}, and then with {c}. Sound-on and caller.isActive() are checked at
     * every step, so either one can stop the remaining clips.
     */
    public void playRawAudioFiles(Integer[] audioFile, long waitBetweenTwoFiles, final IExamAudioPlayerCaller caller) {
    	
    	if ( audioFile.length == 0) return;
    	
    	if ( !isSoundOn() ) return;

    	if ( !caller.isActive() ) return;

    	Log.i("", "isActive = " + caller.isActive() + "; caller = " + caller.toString());

    	// Plays through the shared slot, replacing whatever player was stored there.
    	final MediaPlayer currentPlayer = playRawAudioFile(audioFile[0]);
    	
    	if ( audioFile.length == 1) return;
    	
    	final Integer[] rest = new Integer[audioFile.length - 1];
    	for ( int i = 1 ; i < audioFile.length; i++) rest[i - 1] = audioFile[i];
        
    	// A file that cannot be played (id 0, or no player) is skipped and the rest follow at once.
    	if ( currentPlayer == null) {
    		playRawAudioFiles(rest, waitBetweenTwoFiles, caller);
    		return;
    	}
    	
    	// This replaces the listener set in playRawAudioFile, so m_mediaPlayer is not reset to
    	// null when these clips finish.
    	currentPlayer.setOnCompletionListener(new OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	            if( mp != null) {
	            	
	            	mp.release();

	            	// The handler binds to the looper of the thread delivering the completion
	            	// callback, and the next step runs on that thread after the wait.
	            	final Handler handler = new Handler();

				    handler.postDelayed(new Runnable() {
				       @Override
				       public void run() {
				    	   playRawAudioFiles(rest, waitBetweenTwoFiles, caller);
				       }
				       
				    }, waitBetweenTwoFiles); 
	            }
	        }
	    });
    	
    }
    
    /**
     * Builds a throwaway player only to read the clip duration in milliseconds, then releases it;
     * gives 0 for id 0 or when creation fails.
     */
    public long getRawFileLength (Integer audioFileId)
    {
    	long duration = 0;
    	
    	if (audioFileId == 0) return duration;
    	
    	MediaPlayer tempAudio = MediaPlayer.create(m_context, audioFileId);
		if (tempAudio != null){
			duration = tempAudio.getDuration();
			tempAudio.release();
		}
		
    	
    	return duration;
    }
    
    /**
     * The previous shared player is only moved into m_previousMediaPlayer and is not stopped, so
     * it keeps playing until its own completion releases it.
     */
    public MediaPlayer playRawAudioFile ( Integer audioFile) {
    	
    	if ( s_soundIsTurnedOff ) return null;
    	
    	if ( audioFile == 0) return null;
    	
    	if ( m_mediaPlayer != null)
    	{
    		m_previousMediaPlayer = m_mediaPlayer;
    	}

    	m_mediaPlayer = MediaPlayer.create( m_context, audioFile);
		
    	// On failure the shared slot is left null, and the former player remains reachable only
    	// through m_previousMediaPlayer.
    	if ( m_mediaPlayer == null) return null;
    	
    	m_mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
		    
		    /**
		     * Called when media player is done preparing.
		     *
		     * @param player The player that is prepared
		     */
		    public void onPrepared(final MediaPlayer player) {
		        player.start();
		    }
		});
    	
    	m_mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    		
            public void onCompletion(MediaPlayer mp) {
                if(mp != null) { 
                	mp.release();
                	m_mediaPlayer = null;
                }
            }
        });
    	
    	return m_mediaPlayer;
    }
    
    public static boolean isSoundOn() {
    	
    	return !s_soundIsTurnedOff;
    }
    
    /**
     * The index is the absolute value of rand over 0 to length minus one, and the chosen name is
     * then resolved for the current language.
     */
    private Integer randomlySelectCorrectAnswerFile() {
    	
    	int fileIndex = Math.abs(s_RandomService.rand( 0, m_correctAnswerAudioFiles.length - 1));
    	
    	return m_languageService.getAudioResourceId( m_correctAnswerAudioFiles[fileIndex]);
    }

    private Integer randomlySelectIncorrectAnswerFile() {
    	
    	int fileIndex = Math.abs(s_RandomService.rand( 0, m_incorrectAnswerAudioFiles.length - 1));
    	
    	return m_languageService.getAudioResourceId( m_incorrectAnswerAudioFiles[fileIndex] );
    }
   
}
