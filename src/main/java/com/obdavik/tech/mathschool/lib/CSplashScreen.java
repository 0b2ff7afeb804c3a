/*
 * Shows a full-screen splash with a background picture and a square image placed on it, then moves
 * on to the main math-school screen. All timed steps are posted from onCreate on Handlers of the
 * main thread: at 1000 ms a click sound plays and the image switches to present_2, and at 1400 ms
 * it goes back to present_1. At m_showSplashFor ms CMathSchool is started and this activity
 * finishes, unless it is already finishing.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.utils.CDisplayService;
import com.obdavik.tech.utils.CExamAudioPlayer;
import com.obdavik.tech.utils.CImageService;

/**
 * Splash screen activity
 * 
 */
public class CSplashScreen extends Activity {

	/**
	 * The three delays all count from onCreate, so this one is not added after the 1000 and 1400
	 * ms steps.
	 */
	private final int m_showSplashFor = 2500;  // show the present screen for this many milliseconds

	
	/**
	 * Create and display splash screen
	 * load another screen after the delay
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature must run before setContentView, or Android throws
        // because the content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar, so the height that CDisplayService reports is the
        // space the image is placed in.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN); 
       setContentView(R.layout.splash);
       
       // add tiger
       RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splash_layout);
       splashLayout.setBackgroundResource(R.drawable.present);
       final ImageView tiger = new ImageView(this);       
       
       final CDisplayService displayService = new CDisplayService(this);
       int width = displayService.getWidth();
       int height = displayService.getHeight();
       // The image is 90% of the width CImageService returns for present_1 on present at this
       // screen width; for example, 600 gives 540.
       int tigerWidth = CImageService.getImageWidthOnBackground(this, R.drawable.present_1, R.drawable.present, width)*9/10;
       // The image is square, so the vertical space left over is the screen height minus its side;
       // for example, 1280 - 540 = 740.
       int extraHeight = height - tigerWidth;
       // Sixty percent of the leftover space goes above the image, which sits it a little below
       // centre: 6*740/10 = 444. If the image is taller than the screen, the margin becomes
       // negative.
       int tigerMargin = 6*extraHeight/10;
       
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tigerWidth, tigerWidth);       	         	       
       lp.setMargins(0, tigerMargin, 0, 0);	       
       tiger.setBackgroundResource(R.drawable.present_1);
       lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
       splashLayout.addView(tiger, lp);
       
       // open a tiger
       final CExamAudioPlayer audioPlayer = new CExamAudioPlayer(CSplashScreen.this);
       Handler openTigerHandler = new Handler();
       openTigerHandler.postDelayed(new Runnable() {
               public void run() {
                       if ( audioPlayer != null )
                    	   audioPlayer.playRawAudioFile(R.raw.button_click_4);
                       
                       // present_2 is the opened picture, shown together with the click sound.
                       tiger.setBackgroundResource(R.drawable.present_2);
               }
              }, 1000 );       
       
       // close a tiger
       Handler closeTigerHandler = new Handler();
       closeTigerHandler.postDelayed(new Runnable() {
               public void run() {
                       // Runs 400 ms after the open step and restores the closed picture.
                       tiger.setBackgroundResource(R.drawable.present_1);
               }
              }, 1400 );          
       
       
	   Handler handler = new Handler();
	   handler.postDelayed(new Runnable() {
		public void run() {
			 // A splash left with Back before the delay ends starts nothing.
			 if (isFinishing())
				 return;
			 Intent intent = new Intent(CSplashScreen.this, CMathSchool.class);
             Log.i("", "splash screen starts math-school");
             startActivity(intent);                               
             // Finishing takes the splash off the back stack, so Back from CMathSchool does not
             // return here.
             finish();
		}
	   }, m_showSplashFor);       
    }

}
