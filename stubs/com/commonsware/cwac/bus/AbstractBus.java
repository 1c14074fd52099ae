// Small replacement for the CWAC bus library, which no registry serves: receivers register
// under a key, and a message sent on the bus reaches, on the main looper, those whose key it carries.
package com.commonsware.cwac.bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractBus<M, K> {
	public interface Receiver<T> {
		void onReceive(T message);
	}

	private final Map<Receiver<M>, K> mReceivers = new LinkedHashMap<Receiver<M>, K>();

	protected abstract K getKey(M message);

	public synchronized void register(K key, Receiver<M> receiver) {
		mReceivers.put(receiver, key);
	}

	public synchronized void unregister(Receiver<M> receiver) {
		mReceivers.remove(receiver);
	}

	public void send(final M message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayList<Receiver<M>> targets = new ArrayList<Receiver<M>>();
				synchronized (AbstractBus.this) {
					for (Map.Entry<Receiver<M>, K> e : mReceivers.entrySet()) {
						if (e.getValue().equals(getKey(message))) {
							targets.add(e.getKey());
						}
					}
				}
				for (Receiver<M> r : targets) {
					r.onReceive(message);
				}
			}
		});
	}
}
