// Stand-in for Play Core's OnSuccessListener (needs the Play Store on a device): see README.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
