package com.evvivo.nthbe.android.application;

/**
 * The form in which the start screens take an answer: code 200 with the value on success, 500
 * with null on failure (the failure itself is shown by PuzzJsonCallback).
 */
public interface PuzzResponseCallback<T> {
    int SUCCESS = 200;
    int FAILURE = 500;

    void onResponse(int code, T data);
}
