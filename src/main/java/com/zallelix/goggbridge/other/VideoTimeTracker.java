/*
 * Adds up wall-clock viewing time across start and pause calls: start stamps the current time,
 * pause adds the elapsed span to the total, and getSecondsViewed also counts any span still
 * running.
 */
package com.zallelix.goggbridge.other;

public class VideoTimeTracker {
	private long mStartTime;
	private long mMilliSecondsViewed;
	private boolean mIsPaused;
	
	public VideoTimeTracker(){
	    mIsPaused = true;
	}
	
	public void reset(){
		mStartTime = 0;
		mMilliSecondsViewed = 0;
	}
	
	public void start(){
		if (mIsPaused){
			mStartTime = System.currentTimeMillis();
			mIsPaused = false;
		}
	}
	
	public void pause(){
		if (!mIsPaused){
			if (mStartTime != 0){
				mMilliSecondsViewed += System.currentTimeMillis() - mStartTime;
				mStartTime = 0;
			}
			mIsPaused = true;
		}
	}
	
	public int getSecondsViewed(){
		long millis;
		if (mStartTime == 0) 
		{
			millis = mMilliSecondsViewed;
		}else{
			millis = mMilliSecondsViewed + (System.currentTimeMillis() - mStartTime);
		}
		// Integer division truncates, so 1999 ms gives 1 second.
		return (int)(millis/1000);
	}
}
