/*
 * Checks in to a Foursquare venue by name and id with a comment, all read from the script's
 * expanded keys, and always reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.FoursquareMgr;
import com.zallelix.goggbridge.util.Util;

public class FoursquareCheckinScript extends Script
{

	@Override
	public String getType()
	{
		return "foursquare_checkin";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		FoursquareMgr fsm = FoursquareMgr.getInstance(context);
		fsm.checkinVenueName(context, getVenueName(), getVenueID(), getComment(), getReportingValue(), isSilent());
		return true;
	}

	public String getVenueName()
	{
		return Util.blankIfNull(expandKey("venue_name"));
	}

	public String getVenueID()
	{
		return Util.blankIfNull(expandKey("venue_id"));
	}

	public String getComment()
	{
		return Util.blankIfNull(expandKey("comment"));
	}

    /**
     * Overrides the base value to read the "reporting_value" key, turning null into an empty
     * string. The result is the reporting value sent with the check-in.
     */
    @Override
    public String getReportingValue()
    {
    	return Util.blankIfNull(expandKey("reporting_value"));
    }

	public boolean isSilent()
	{
		return Util.getBool(expandKey("silent"));
	}
}
