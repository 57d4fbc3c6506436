/*
 * Filled by PatchProxy.proxy; result is set only when isSupported is true.
 */
package com.xiaomi.gamecenter.sdk.robust;

/**
 * What a hot patch answered for one call
 */
public class PatchProxyResult {

    public boolean isSupported;
    public Object result;
}
