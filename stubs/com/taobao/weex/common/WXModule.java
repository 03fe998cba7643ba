/*
 * Stand-in for the uni-app (Weex) host's module base class: the host sets the page instance
 * before it calls the module's methods.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    /**
     * This stub has only the instance field, whereas Weex's WXModule also has lifecycle and
     * activity callbacks.
     */
    public WXSDKInstance mWXSDKInstance;
}
