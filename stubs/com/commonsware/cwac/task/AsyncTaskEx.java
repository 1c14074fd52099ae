// Small replacement for the CWAC task library, which no registry serves: runs doInBackground
// on a background thread and onPostExecute with its result on the main looper.
package com.commonsware.cwac.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskEx<Params, Progress, Result> {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
