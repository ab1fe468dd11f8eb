/*
 * Stand-in for the STS request AssumeRoleWithServiceIdentity, which the served aliyun-java-sdk-sts
 * lacks: an RPC request that DefaultAcsClient signs and sends over HTTPS to the STS endpoint
 * registered for the product "Sts". See README, "Stand-ins".
 */
package com.aliyuncs.sts.model.v20150401;

import com.aliyuncs.RpcAcsRequest;
import com.aliyuncs.http.ProtocolType;

public class AssumeRoleWithServiceIdentityRequest extends RpcAcsRequest<AssumeRoleWithServiceIdentityResponse> {

    private String roleArn;

    private String roleSessionName;

    private String assumeRoleFor;

    public AssumeRoleWithServiceIdentityRequest() {
        super("Sts", "2015-04-01", "AssumeRoleWithServiceIdentity");
        setProtocol(ProtocolType.HTTPS);
    }

    public String getRoleArn() {
        return roleArn;
    }

    public void setRoleArn(String roleArn) {
        this.roleArn = roleArn;
        putQueryParameter("RoleArn", roleArn);
    }

    public String getRoleSessionName() {
        return roleSessionName;
    }

    public void setRoleSessionName(String roleSessionName) {
        this.roleSessionName = roleSessionName;
        putQueryParameter("RoleSessionName", roleSessionName);
    }

    public String getAssumeRoleFor() {
        return assumeRoleFor;
    }

    public void setAssumeRoleFor(String assumeRoleFor) {
        this.assumeRoleFor = assumeRoleFor;
        putQueryParameter("AssumeRoleFor", assumeRoleFor);
    }

    @Override
    public Class<AssumeRoleWithServiceIdentityResponse> getResponseClass() {
        return AssumeRoleWithServiceIdentityResponse.class;
    }
}
