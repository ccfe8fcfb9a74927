/*
 * Declares the calls a page's script makes into native services.
 */
package io.dcloud.common.DHInterface;

import org.json.JSONArray;

/**
 * webview中的js调用
 */
public interface IJsInterface {

    public @Deprecated String exec(String service, String action, String callbackID);
    /**
     * Unlike the deprecated form, this passes the call's arguments as a JSONArray.
     */
    public String exec(String service, String action, JSONArray args);
    public void forceStop(String callbackID);
    public String prompt(String message, String defaultValue);

}
