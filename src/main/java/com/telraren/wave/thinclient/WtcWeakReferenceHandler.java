package com.telraren.wave.thinclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so a pending message does not keep the owner alive.
 * Messages that arrive after the owner is gone are dropped.
 */
public abstract class WtcWeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> mReference;

    public WtcWeakReferenceHandler(T reference) {
        mReference = new WeakReference<T>(reference);
    }

    public WtcWeakReferenceHandler(Looper looper, T reference) {
        super(looper);
        mReference = new WeakReference<T>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        T reference = mReference.get();
        if (reference != null) {
            handleMessage(reference, msg);
        }
    }

    protected abstract void handleMessage(T reference, Message msg);
}
