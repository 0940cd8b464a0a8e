/*
 * Holds a bridge handler together with its name and permissions waiting to be applied. These
 * permissions are handed to the handler only when it is fetched, and only if it extends
 * MyWVJBHandler.
 */
package com.ellanix.tng.base.view.jsbridge;

import com.gzsll.jsbridge.WVJBWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WVJBHandlerContainer<H extends WVJBWebView.WVJBHandler> {
    private H handler;
    private String handlerName;
    private Class<H> handlerClass;
    private List<String> permissions = new ArrayList<>();


    /**
     * Pending permissions move to the handler and are then cleared, so repeated gets add them only
     * once; other handler types keep them unapplied.
     */
    public H getWVJBHandler() {

        if (handler != null && handler instanceof MyWVJBHandler && permissions.size() > 0) {
            ((MyWVJBHandler) handler).addWantedPermission(permissions.toArray(new String[permissions.size()]));
            permissions.clear();
        }

        return handler;
    }

    public WVJBHandlerContainer<H> setWVJBHandler(H handler) {
        this.handler = handler;

        return this;
    }


    public String getHandlerName() {
        return handlerName;
    }

    public WVJBHandlerContainer<H> setHandlerName(String name) {
        this.handlerName = name;
        return this;
    }

    /**
     * Permissions added after a get are applied on the next get.
     */
    public WVJBHandlerContainer<H> addPermissions(String... permissions) {

        this.permissions.addAll(Arrays.asList(permissions));

        return this;

    }


}
