/*
 * Builds a PatchProxyResult for one call. With no patch, or with a patch that refuses the method
 * number, isSupported stays false and result stays null, so the caller runs its own body.
 */
package com.xiaomi.gamecenter.sdk.robust;

/**
 * Hands a call to the hot patch set on a class, when the patch takes that method
 */
public class PatchProxy {

    public static PatchProxyResult proxy(Object[] params, Object current, ChangeQuickRedirect redirect, boolean isStatic,
                                         int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult proxyResult = new PatchProxyResult();
        if (redirect != null && redirect.isSupported(methodNumber, params)) {
            proxyResult.isSupported = true;
            proxyResult.result = redirect.dispatch(methodNumber, params);
        }
        return proxyResult;
    }
}
