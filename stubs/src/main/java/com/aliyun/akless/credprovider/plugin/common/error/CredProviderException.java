/*
 * Stand-in for the akless credential provider plug-in, which is not published: a sign-in service that
 * can't be had here. See README, "Stand-ins".
 */
package com.aliyun.akless.credprovider.plugin.common.error;

public class CredProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredProviderException(String message) {
        super(message);
    }
}
