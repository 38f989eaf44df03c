/*
 * Stand-in for Google Play services Tasks (part of the Play Games stand-in): called members only.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
