/*
 * Holds one timed media entry: a map of variable names to values plus an in and an out trigger
 * point, both ints left at zero until set.
 */
package com.zallelix.goggbridge.other;

import java.util.HashMap;
import java.util.Map;

public class TimedMediaItem {
	private Map<String, String> mVarAndValueMap;
	
	private int triggerPtIn;
	private int triggetPtOut;
	
	public TimedMediaItem(){
		mVarAndValueMap = new HashMap<String, String>();
	}
	
	/**
	 * Returns the live map, so changes made through it show up in this item.
	 */
	public Map<String, String> getVarValueMap(){
		return mVarAndValueMap;
	}
	
	public void addVarValue(String variable, String value){
		
		mVarAndValueMap.put(variable, value);
	}
	
	public int getTriggerPtIn() {
		return triggerPtIn;
	}

	public void setTriggerPtIn(int triggerPt) {
		this.triggerPtIn = triggerPt;
	}

	public int getTriggetPtOut() {
		return triggetPtOut;
	}

	public void setTriggetPtOut(int triggetPtOut) {
		this.triggetPtOut = triggetPtOut;
	}
	

}
