/*
 * Stand-in for the akless credential provider plug-in (see AklessCredProviderFactory): the session
 * credential of one role, as aliyun-java-sdk-core and MNS clients take it.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyuncs.auth.AlibabaCloudCredentials;
import com.aliyuncs.auth.AlibabaCloudCredentialsProvider;
import com.aliyuncs.auth.BasicSessionCredentials;

public class AklessCredentialsProvider implements AlibabaCloudCredentialsProvider {

    private final BasicSessionCredentials credentials;

    public AklessCredentialsProvider(BasicSessionCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public AlibabaCloudCredentials getCredentials() {
        return credentials;
    }
}
