/*
 * Helpers that start animations on Android views: an instant fixed alpha, a repeating property
 * fade, an image cycle driven by a Handler, a centred scale pulse and a one-way move. Each call
 * starts its animation and returns without waiting for it to end.
 */
package com.obdavik.tech.utils;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class CViewAnimationService
{
	
	public void setAlpha(View v, float alpha)
	{
        // A zero-length view animation with fillAfter keeps the view drawn at this alpha without
        // changing the view's own alpha property.
        AlphaAnimation a = new AlphaAnimation(alpha, alpha);
        a.setDuration(0);
        a.setFillAfter(true);
        v.startAnimation(a);
	}
	
	public static void fade(View v, float startFade, float endFade, long fadeDurationP, int repeat, long fadeStartDelay) 
	{
        // Animates the view's real alpha property. REVERSE makes each repeat run back the other
        // way, so a repeat of 1 fades out and then back in.
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", startFade, endFade);
        anim.setStartDelay(fadeStartDelay);
        anim.setRepeatCount(repeat);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.setDuration(fadeDurationP);
        anim.start();
	}
	
	/**
	 * replace image resource
	 * 
	 * @param imageView the view to have it's image replaced
	 * @param origImageId original image id
	 * @param toImageId new image Id
	 * @param completedImageId image id shown at the following alteration
	 * @param repetitionDuration duration at alter image
	 * @param numberOfRepetitions the number of times alteration shall be repeted
	 */
	public static void replaceImageSource(ImageView imageView, Integer origImageId, Integer toImageId,
										  Integer completedImageId,
										  int repetitionDuration, int numberOfRepetitions)
	{
		if (numberOfRepetitions == 0)
		{
			return;
		}
		// Each call shows origImageId, then after repetitionDuration ms shows toImageId and
		// recurses with the three ids rotated. Example with ids A, B, C and 3 repetitions: A, then
		// B, then C, then A. A negative count never reaches 0, so the cycle does not stop.
		imageView.setImageResource(origImageId);
		final ImageView innerImageView = imageView;
		final Integer innerToImageId = toImageId;
		final Integer innerOrigImageId = origImageId;
		final Integer innerNumberOfRepetitions = numberOfRepetitions;
		final int innerRepetitionDuration= repetitionDuration;
		
	    final Integer innerCompletedImageId = completedImageId;

	    // A Handler built without a Looper posts to the calling thread, which must therefore have
	    // one, such as the UI thread.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {

	        @Override
	        public void run() {
	        	innerImageView.setImageResource(innerToImageId.intValue());
	        	replaceImageSource(innerImageView, innerToImageId, innerCompletedImageId,
	        					   innerOrigImageId,
	        					   innerRepetitionDuration, innerNumberOfRepetitions-1);    
	        
	        }
	    }, repetitionDuration);
	}

	public static void scaleAnimation(View view, float fromX, float toX, float fromY, float toY,
									  long duration, int repeat)
	{
        // Both pivots are half of the view's own size, so the view grows and shrinks around its
        // centre; REVERSE scales it back on every other repeat.
        Animation a = new ScaleAnimation(fromX, toX, fromY, toY, 
										 Animation.RELATIVE_TO_SELF, 0.5f, 
										 Animation.RELATIVE_TO_SELF, 0.5f);
        a.setDuration(duration);
        a.setRepeatCount(repeat);
        a.setRepeatMode(Animation.REVERSE);
        view.startAnimation(a);
	}
	
	public static void move(View view, int fromXDeltaP, int toXDeltaP, int fromYDeltaP, 
							int toYDeltaP, long durationP, Animation.AnimationListener animationListener)
	{
		 // Create animation
		TranslateAnimation animation = new TranslateAnimation(fromXDeltaP, toXDeltaP, fromYDeltaP, toYDeltaP);
		// Deltas are in pixels relative to the view's laid-out position. fillAfter keeps the view
		// drawn at the end point, though its layout position stays unchanged.
		animation.setDuration(durationP);  
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());

		if (animationListener != null)
		{
			animation.setAnimationListener(animationListener);
		}
 
		view.startAnimation(animation);
		// Made visible after the animation starts, so a hidden view appears as it begins moving.
		view.setVisibility(View.VISIBLE);
	}	
}
