package com.zallelix.goggbridge.other;

import java.util.ArrayList;

public class TimedMediaItemList extends ArrayList<TimedMediaItem> {
	private static final long serialVersionUID = 1L;

	private TimedMediaItem currentTimedItem;
	
	/**
	 * Returns the newly active item, or null when the active item is unchanged or nothing covers
	 * the time; with no match the state resets to none.
	 */
	public TimedMediaItem checkItemChangeForTime(int time){

		if (currentTimedItem != null){
			// A window holds when in <= time < out, or in <= time when out is -1; e.g. in 5, out
			// 10 covers 5 through 9.
			if (currentTimedItem.getTriggerPtIn() <= time && 
					(currentTimedItem.getTriggetPtOut() == -1 || time < currentTimedItem.getTriggetPtOut()))
			{
				return null;
			}else{
				currentTimedItem = null;
			}
		}
		// The first item in list order whose window covers the time wins.
		for (TimedMediaItem item : this){
			// Never true here, since the current item is always null by this point.
			if (item.equals(currentTimedItem))
			{
				// we found the current item, so we are at the end of search now
				break;
			}
			
			if (item.getTriggerPtIn() <= time && 
					(item.getTriggetPtOut() == -1 || time < item.getTriggetPtOut())) 
			{
				// found new item for time
				currentTimedItem = item;
				break;
			}
		}

		return currentTimedItem;
	}
}
