package com.zallelix.goggbridge.managers;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.other.listener.OnKeyValueChangeListener;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps string keys to their last int value and notifies listeners when it changes.
 */
public class KeyValueChangeMgr 
{
	

	private static final String				DATASOURCE_HIGHLIGHT			= "_highlight";
	public static final String				KEY_MEDIA_AUDIO_PLAY_SPEED		= "audioPlaySpeed";

	private Map<String, List<OnKeyValueChangeListener>> mKeyValueChangeListeners = new HashMap<String, List<OnKeyValueChangeListener>>();
	/**
	 * Values are static and shared by all instances, but listeners belong to each instance, so a
	 * new manager still replays old values.
	 */
	private static Map<String, Integer> mKeyValues = new HashMap<String, Integer>();
	

	/*
	 * 
	 * 
	 * 		public functions
	 * 
	 * 
	 */
	
	
	/**
	 * Add an OnKeyValueChange listener to receive notifications when a
	 * specific key's value changes
	 */
	public void addOnKeyValueChangeListener( String key, OnKeyValueChangeListener listener )
	{
		List<OnKeyValueChangeListener> listeners = mKeyValueChangeListeners.get( key );
		if ( listeners == null )
		{
			listeners = new ArrayList<OnKeyValueChangeListener>();
			mKeyValueChangeListeners.put( key, listeners );
		}
		listeners.add( listener );
		
		Integer keyValue = mKeyValues.get( key );
		// A late listener gets the current value at once, with reason 1, which is the same default
		// used by notifyValueChanged.
		if ( keyValue != null ) listener.valueChanged( keyValue.intValue(), 1 );
	}


	/**
	 * Add an OnKeyValueChange listener to receive notifications for when
	 * an DataSource's cursors change
	 */
	public void addDSCursorChangedListener( DataSourcePath dsPath, OnKeyValueChangeListener listener )
	{
		if ( dsPath != null )
		{
			addOnKeyValueChangeListener(
											generateKeyForDatasourceHighlight(	AppResource.getDataSourceWithDataSourcePath( dsPath ),
																				dsPath.getTable() ),
																				listener);
		}
	}


	/**
	 * Notify listeners that value for a specific key has changed
	 */
	public void notifyValueChanged( String key, int value, int keyChangeEventReason )
	{
		// The value is stored even when no one is listening, so later listeners can still be
		// replayed.
		final List<OnKeyValueChangeListener> listeners = mKeyValueChangeListeners.get( key );
		mKeyValues.put( key, value);
		if ( listeners != null )
		{
			// Listeners are called in the order they were added; adding one during the callback
			// would throw ConcurrentModificationException.
			for ( final OnKeyValueChangeListener iter : listeners ) 
			{
				iter.valueChanged( value, keyChangeEventReason );
			}
		}
	}


	/**
	 * Notify listeners that value for a specific key has changed
	 */
	public void notifyValueChanged( String key, int value )
	{
		notifyValueChanged( key, value, 1 );
	}


	/**
	 * Notify listeners that value for an DataSource's cursor has changed
	 * 
	 * @param dsPath
	 * @param value
	 */
	public void notifyDSCursorChanged( DataSourcePath dsPath, int value )
	{
		if ( dsPath != null )
		{
			notifyValueChanged(	generateKeyForDatasourceHighlight(	AppResource.getDataSourceWithDataSourcePath( dsPath ),
																	dsPath.getTable() ),
																	value);
		}
	}


	/**
	 * Notify listeners that value for an DataSource's cursor has changed
	 */
	public void notifyDSCursorChanged( DataSourcePath dsPath, int value, int keyChangeEventReason )
	{
		if ( dsPath != null )
		{
			notifyValueChanged(	generateKeyForDatasourceHighlight( AppResource.getDataSourceWithDataSourcePath( dsPath ),
																	dsPath.getTable() ),
																	value,
																	keyChangeEventReason);
		}
	}


	/*
	 * 
	 * 
	 *	Helper Functions
	 * 
	 * 
	 */
	 public static String generateKeyForDatasourceHighlight( DataSource dogma, String databaseTableName )
	{
		// Key is "<id>_<table>_highlight"; a null table gives "<id>__highlight".
		return String.format( "%s_%s%s",
								dogma.getDataSourceID(),
								Util.blankIfNull( databaseTableName ),
								DATASOURCE_HIGHLIGHT );
	}

}
