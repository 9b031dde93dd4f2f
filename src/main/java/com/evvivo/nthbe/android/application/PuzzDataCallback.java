/*
 * Generic result callback: a typed success value, or a message plus an untyped extra object.
 */
package com.evvivo.nthbe.android.application;

public abstract class PuzzDataCallback<T> {

	public abstract void onSuccess(T result);

	public abstract void onFailure(String message, Object obj);

}
