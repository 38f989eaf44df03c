/*
 * Stand-in for Google Play services Tasks (part of the Play Games stand-in): called members only.
 * A task is complete when it is made; its listeners run on the main looper, as they do by default.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	private Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<T>(result, null);
	}

	public static <T> Task<T> forException(Exception exception) {
		return new Task<T>(null, exception);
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

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (!isSuccessful()) post(() -> listener.onFailure(exception));
		return this;
	}

	public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
		try {
			return forResult(continuation.then(this));
		} catch (Exception e) {
			return forException(e);
		}
	}

	public static class RuntimeExecutionException extends RuntimeException {
		RuntimeExecutionException(Throwable cause) {
			super(cause);
		}
	}
}
