/*
 * Stand-in for the akless credential provider plug-in, which is not published: a sign-in service that
 * can't be had here. It hands out a session credential for the role that a RAM role ARN
 * (acs:ram::UID:role/NAME) names, and refuses a blank or malformed ARN. See README, "Stand-ins".
 */
package com.aliyun.akless.credprovider.plugin.core;

import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialClient;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.migration.teleport.cloud.utils.IdGenerator;
import com.aliyuncs.auth.BasicSessionCredentials;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AklessCredProviderFactory {

    private static final Pattern ROLE_ARN = Pattern.compile("acs:ram::(\\d+):role/([\\w.@-]+)");

    public static AklessCredentialsProvider getCredentialsProvider(String roleArn) throws CredProviderException {
        return new AklessCredentialsProvider(sessionFor(roleArn));
    }

    public static AklessCredentialClient getCredentialClient(String roleArn) throws CredProviderException {
        BasicSessionCredentials session = sessionFor(roleArn);
        try {
            return new AklessCredentialClient(session.getAccessKeyId(), session.getAccessKeySecret(), session.getSessionToken());
        } catch (Exception e) {
            throw new CredProviderException("credential client for " + roleArn + " failed: " + e.getMessage());
        }
    }

    private static BasicSessionCredentials sessionFor(String roleArn) throws CredProviderException {
        if (roleArn == null || roleArn.isBlank()) {
            throw new CredProviderException("role arn is blank");
        }
        Matcher matcher = ROLE_ARN.matcher(roleArn.trim());
        if (!matcher.matches()) {
            throw new CredProviderException("malformed role arn: " + roleArn);
        }
        String id = "STS.akless." + matcher.group(1) + "." + matcher.group(2);
        return new BasicSessionCredentials(id, IdGenerator.generateUUID(), IdGenerator.generateUUID());
    }
}
