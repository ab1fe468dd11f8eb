/*
 * Stand-in for the akless credential provider plug-in (see AklessCredProviderFactory): the session
 * credential of one role, as a tea client's Config takes it.
 */
package com.aliyun.akless.credprovider.plugin.common.credprovider;

import com.aliyun.credentials.Client;
import com.aliyun.credentials.models.Config;

public class AklessCredentialClient extends Client {

    public AklessCredentialClient(String accessKeyId, String accessKeySecret, String securityToken) throws Exception {
        super(session(accessKeyId, accessKeySecret, securityToken));
    }

    private static Config session(String accessKeyId, String accessKeySecret, String securityToken) {
        Config config = new Config();
        config.type = "sts";
        config.accessKeyId = accessKeyId;
        config.accessKeySecret = accessKeySecret;
        config.securityToken = securityToken;
        return config;
    }
}
