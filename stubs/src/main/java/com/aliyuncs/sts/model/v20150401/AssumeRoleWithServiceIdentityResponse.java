/*
 * Stand-in for the STS response of AssumeRoleWithServiceIdentity, which the served
 * aliyun-java-sdk-sts lacks: it reads the Credentials block of the answer. See README, "Stand-ins".
 */
package com.aliyuncs.sts.model.v20150401;

import com.aliyuncs.AcsResponse;
import com.aliyuncs.transform.UnmarshallerContext;

public class AssumeRoleWithServiceIdentityResponse extends AcsResponse {

    private String requestId;

    private Credentials credentials;

    public String getRequestId() {
        return requestId;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public AssumeRoleWithServiceIdentityResponse getInstance(UnmarshallerContext context) {
        String root = "AssumeRoleWithServiceIdentityResponse.";
        requestId = context.stringValue(root + "RequestId");
        credentials = new Credentials();
        credentials.securityToken = context.stringValue(root + "Credentials.SecurityToken");
        credentials.accessKeySecret = context.stringValue(root + "Credentials.AccessKeySecret");
        credentials.accessKeyId = context.stringValue(root + "Credentials.AccessKeyId");
        credentials.expiration = context.stringValue(root + "Credentials.Expiration");
        return this;
    }

    /**
     * Only getInstance fills these fields. Unlike the SDK's generated model classes, which also
     * have setters, this stub exposes getters alone, so callers cannot set the values themselves.
     */
    public static class Credentials {

        private String securityToken;

        private String accessKeySecret;

        private String accessKeyId;

        private String expiration;

        public String getSecurityToken() {
            return securityToken;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getExpiration() {
            return expiration;
        }
    }
}
