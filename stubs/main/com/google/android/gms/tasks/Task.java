/*
 * Stand-in for Google Play services Tasks (part of the Play Games stand-in): called members only.
 * A task is complete when it is made; its listeners run on the main looper, as they do by default.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public TResult getResult() {
		if (exception != null) throw new RuntimeExecutionException(exception);
		return result;
	}

	public Exception getException() {
		return exception;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		post(() -> listener.onComplete(this));
		return this;
	}

	/** The activity would end the listener with its life; here the listener always runs. */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (!isSuccessful()) post(() -> listener.onFailure(exception));
		return this;
	}

	/**
	 * The continuation runs at once on the calling thread; Play services runs it later on the main
	 * thread.
	 */
	public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
		try {
			return Tasks.forResult(continuation.then(this));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	public static class RuntimeExecutionException extends RuntimeException {
		RuntimeExecutionException(Throwable cause) {
			super(cause);
		}
	}
}
