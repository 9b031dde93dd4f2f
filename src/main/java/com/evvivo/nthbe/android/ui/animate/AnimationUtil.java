/*
 * Static factories that build a new Animation on every call, so callers can run them
 * independently. Each part lasts 500 ms. Two methods fade a view in, either while it scales up
 * with a bounce or while it drops into place. The two activity methods move or shrink a view away
 * from its spot.
 */
package com.evvivo.nthbe.android.ui.animate;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/*
 * Animation을 도와주는 도우미 클래스
 *
 */
public class AnimationUtil {
	
	// 보통 animation
	private static final long MEDIUM = 500;
	
	// Scale + Alpha Animation를 반환한다.
	public static Animation getScaleAphaAnim()
	{	
		AnimationSet as = new AnimationSet(true);

		Animation  alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(MEDIUM);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		as.addAnimation(alphaAnimation);

		// Scales both axes from 0 to full size around the view's centre; a pivot of 0.5 relative
		// to self is the midpoint.
		ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setDuration(MEDIUM);
		scaleAnim.setInterpolator(new BounceInterpolator());
		as.addAnimation(scaleAnim);
		as.setRepeatCount(0);
		as.setRepeatMode(Animation.REVERSE);

		return as;
	}
	
	// translate + Alpha Animation를 반환한다.
	public static Animation getTransLateAlphaAnim()
	{
		AnimationSet as = new AnimationSet(true);

		Animation  alphaAnimation=new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(MEDIUM);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		as.addAnimation(alphaAnimation);
		
	    // Offsets are in pixels: the view starts 200 px above its spot and ends at its normal
	    // position.
	    TranslateAnimation a = new TranslateAnimation(0,0,-200,0);
		a.setDuration(MEDIUM);
		a.setInterpolator(new BounceInterpolator());
	    as.addAnimation(a);
		as.setRepeatCount(0);
		as.setRepeatMode(Animation.REVERSE);

		return as;
		
	}
	public static Animation getTransLateAnimForActivity() {
		// Moves the view 200 px right and 600 px up. No fill is set, so the view snaps back to its
		// layout spot when the animation ends.
		TranslateAnimation a = new TranslateAnimation(0,200,0,-600);
		a.setDuration(MEDIUM);
		a.setInterpolator(new BounceInterpolator());
		return a;
	}
	public static  Animation getScaleAlphaAnimForActivity() {
		AnimationSet as = new AnimationSet(true);

		// Fades to half opacity and shrinks to 10% around the centre, while the translation below
		// moves it 800 px right and 1000 px up.
		Animation  alphaAnimation=new AlphaAnimation(1.0f, 0.5f);
		alphaAnimation.setDuration(MEDIUM);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		as.addAnimation(alphaAnimation);

		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setDuration(MEDIUM);
		scaleAnim.setInterpolator(new BounceInterpolator());
		as.addAnimation(scaleAnim);
		as.setRepeatCount(0);

		Animation a = new TranslateAnimation(0,800,0,-1000);
		a.setDuration(MEDIUM);
		a.setInterpolator(new BounceInterpolator());
		as.addAnimation(a);


		as.setRepeatCount(0);
		// Fill-after keeps the view faded, shrunk and moved once the animation ends.
		as.setFillAfter(true);
		as.setFillBefore(false);
		// With the 500 ms delay, the set finishes 1000 ms after it is started.
		as.setStartOffset(500);
		return as;
	}
}
