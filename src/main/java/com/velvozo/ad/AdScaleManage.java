/*
 * Sizes an ad layout as a fraction of the screen width while keeping the ad's aspect ratio, and
 * derives square icon parameters from that width. setScale must run first; until then the getters
 * and setClickIcon use 0.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class AdScaleManage {
	private int adLayoutWidth = 0;
	private int adLayoutHeight = 0;
	public Context context;
	
	public AdScaleManage(Context context){
		this.context = context;
	}

	public void setScale(int adWidth,int adHeight,double scale){
		Activity activity = (Activity) context;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		adLayoutWidth = (int) (displayMetrics.widthPixels * scale);
		// With a 1080-pixel-wide screen, scale 0.5 and a 320x50 ad, the width is 540 and the
		// height is 540*50/320 = 84 after integer division. adWidth 0 throws ArithmeticException.
		adLayoutHeight = (int) (displayMetrics.widthPixels * scale)*adHeight/adWidth;
	}

	public RelativeLayout.LayoutParams setClickIcon(double scale) {
		// Square side is a fraction of the ad width, so 540 * 0.1 gives 54 by 54.
		return new RelativeLayout.LayoutParams((int) (adLayoutWidth * scale), (int) (adLayoutWidth * scale));
	}
	
	public int getAdLayoutWidth(){
		return adLayoutWidth;
	}
	
	public int getAdLayoutHeight(){
		return adLayoutHeight;
	}
	
}
