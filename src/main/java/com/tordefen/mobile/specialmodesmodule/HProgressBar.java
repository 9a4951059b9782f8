/*
 * Draws a horizontal progress bar from two plain TextViews stacked in a RelativeLayout. A
 * full-size background strip sits underneath, and a foreground strip in the app's primary colour
 * has its width set by setProgress as a share of this layout's current width.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;

public class HProgressBar extends RelativeLayout {
	private TextView bar;
	private Context ctx;

	/**
	 * Singleton to CobraAppLib
	 */
	private CobraAppLib appLib=CobraAppLib.getInstance(null);
	
	public HProgressBar(Context context) {
		super(context);
		this.ctx = context;
		initViews();
	}

	public HProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		initViews();
	}

	public HProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ctx = context;
		initViews();
	}
	
	/**
	 * All three constructors call this. The bar is added after the background so it draws on top,
	 * and it starts at width 0, so it shows empty.
	 */
	public void initViews() {
		Log.d("HProgressBar", "initView");

		TextView tvBG = new TextView(ctx);
		tvBG.setBackgroundColor(getResources().getColor(R.color.special_modes_bg_progressbar));
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		tvBG.setLayoutParams(lp);
		this.addView(tvBG);

		bar = new TextView(ctx);
		lp = new ViewGroup.LayoutParams(0, LayoutParams.MATCH_PARENT);
		bar.setLayoutParams(lp);
		bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
		this.addView(bar);
	}

	/**
	 * Expects 0 to 100; for example, a width of 300 with progress 50 gives 300/100*50 = 150 px.
	 * Exactly 100 uses getWidth() directly so the bar fills the whole width. Before layout,
	 * getWidth() is 0, so the bar stays empty.
	 */
	public void setProgress(double progress) {
		ViewGroup.LayoutParams lp=bar.getLayoutParams();
		if(progress==100) {
			lp.width=getWidth();
		} else {
			lp.width=(int)(((double)getWidth()/(double)100) * progress);
		}
		bar.setLayoutParams(lp);
	}



}
