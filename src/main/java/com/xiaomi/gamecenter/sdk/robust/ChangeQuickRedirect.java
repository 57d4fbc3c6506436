/*
 * Callers ask isSupported first, then call dispatch with the same arguments only when it answers
 * true.
 */
package com.xiaomi.gamecenter.sdk.robust;

/**
 * A hot patch: which methods it takes over, by number, and what they return
 */
public interface ChangeQuickRedirect {

    boolean isSupported(int methodNumber, Object[] params);

    Object dispatch(int methodNumber, Object[] params);
}
