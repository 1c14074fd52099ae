// Small replacement for the CWAC thumbnail library, which no registry serves: the bus that
// carries image messages, each addressed to the receivers registered under its key.
package com.commonsware.cwac.thumbnail;

import com.commonsware.cwac.bus.AbstractBus;

public class ThumbnailBus extends AbstractBus<ThumbnailMessage, String> {
	public ThumbnailMessage createMessage(String key) {
		return new ThumbnailMessage(key);
	}

	@Override
	protected String getKey(ThumbnailMessage message) {
		return message.getKey();
	}
}
