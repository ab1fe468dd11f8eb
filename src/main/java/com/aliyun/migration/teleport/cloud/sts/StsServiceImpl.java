/*
 * Obtains temporary STS credentials and returns them as a SecurityUserInfo holding uid, key id,
 * key secret, session token and expiry. One path calls AssumeRole through the tea-openapi Client,
 * signed by an akless credential client. The other calls AssumeRoleWithServiceIdentity through
 * DefaultAcsClient on behalf of a target uid, signed by an akless provider or a key pair. The
 * region-based entry points build StsProperties with PropertiesBuilder and delegate to these two
 * paths. Both paths build the role ARN the same way and turn every failure into a
 * TeleportException.
 */
package com.aliyun.migration.teleport.cloud.sts;

import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialClient;
import com.aliyun.akless.credprovider.plugin.common.credprovider.AklessCredentialsProvider;
import com.aliyun.akless.credprovider.plugin.core.AklessCredProviderFactory;
import com.aliyun.migration.teleport.cloud.client.StsService;
import com.aliyun.migration.teleport.cloud.entity.SecurityUserInfo;
import com.aliyun.migration.teleport.cloud.entity.StsProperties;
import com.aliyun.migration.teleport.cloud.service.PropertiesBuilder;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.sts20150401.Client;
import com.aliyun.sts20150401.models.AssumeRoleRequest;
import com.aliyun.sts20150401.models.AssumeRoleResponse;
import com.aliyun.sts20150401.models.AssumeRoleResponseBody;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleWithServiceIdentityRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleWithServiceIdentityResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsServiceImpl implements StsService {
    private static final Logger log = LoggerFactory.getLogger(StsServiceImpl.class);

    /**
     * Eight hours, 60 * 60 * 8 = 28800 seconds, requested as the session length on the AssumeRole
     * path only; the service-identity request sets no duration.
     */
    private final static Long STS_MAX_DURATION_SECONDS = 60 * 60 * 8L;

    @Override
    public SecurityUserInfo getSTSUserInfo4Oss(String region) {
        return getSTSUserInfo(PropertiesBuilder.buildStsProperties(region));
    }

    @Override
    public SecurityUserInfo getSLRUserInfo4DataWorks(String region, String tenantId) {
        // Builds DataWorks-specific properties from the tenant and region, then takes the
        // service-identity path rather than plain AssumeRole.
        return getSLRUserInfo4DataWorks(PropertiesBuilder.buildSlrProperties4DataWorks(tenantId, region));
    }

    @Override
    public SecurityUserInfo getSTSUserInfo(StsProperties stsProperties) {
        String uid = stsProperties.getUid();
        String stsRole = stsProperties.getStsRole();
        String roleSessionName = stsProperties.getRoleSessionName();
        // Example: uid 123 and role Foo give "acs:ram::123:role/Foo"; a null uid or role is
        // concatenated as the text "null".
        String arn = "acs:ram::" + uid + ":role/" + stsRole;
        log.info("[STS] try get SecurityUserInfo, uid={}, role={}, roleSession={}, arn={}",
                uid, stsRole, roleSessionName, arn);

        // The uid is set up front, but the object is only returned after all four credential
        // fields are filled, since any failure below throws.
        SecurityUserInfo userInfo = new SecurityUserInfo();
        userInfo.setUid(uid);

        try {
            // The akless role ARN selects the identity that signs the AssumeRole call, not the
            // role being assumed.
            AklessCredentialClient credentialClient = AklessCredProviderFactory.getCredentialClient(stsProperties.getAklessRamRoleArn());
            Config config = new Config()
                    .setCredential(credentialClient)
                    .setEndpoint(stsProperties.getStsEndpoint());
            config.setRegionId(stsProperties.getRegion());
            Client client = new Client(config);
            AssumeRoleRequest assumeRoleRequest = new AssumeRoleRequest()
                    .setRoleArn(arn)
                    .setDurationSeconds(STS_MAX_DURATION_SECONDS)
                    .setRoleSessionName(roleSessionName);

            RuntimeOptions runtime = new RuntimeOptions();
            AssumeRoleResponse response = client.assumeRoleWithOptions(assumeRoleRequest, runtime);

            AssumeRoleResponseBody body = response.getBody();
            // If the response has no body or credentials, the resulting NullPointerException is
            // caught below and reported as STS_ERROR.
            AssumeRoleResponseBody.AssumeRoleResponseBodyCredentials credentials = body.getCredentials();

            userInfo.setAccessKeyId(credentials.getAccessKeyId());
            userInfo.setAccessKeySecret(credentials.getAccessKeySecret());
            userInfo.setSessionToken(credentials.getSecurityToken());
            userInfo.setExpireTime(credentials.getExpiration());

            // only non-secret fields are logged
            log.info("[STS] AssumedRoleUser uid={}, accessKeyId={}, expireTime={}",
                    uid, credentials.getAccessKeyId(), credentials.getExpiration());
        } catch (Exception e) {
            String entityNotExist = "EntityNotExist.Role";
            String noPermission = "NoPermission";
            // StringUtils.contains returns false for a null message, so exceptions without a
            // message always fall through to the generic STS_ERROR.
            if (StringUtils.contains(e.getLocalizedMessage(), entityNotExist) || StringUtils.contains(e.getLocalizedMessage(), noPermission)) {
                log.error("[STS] NoPermission", e);
                // A missing role and a denied call are both reported as STS_NO_PERMISSION, so
                // callers cannot tell them apart by status code.
                throw new TeleportException(TeleportStatusCode.STS_NO_PERMISSION, e);
            }

            log.error("[STS] error", e);
            throw new TeleportException(TeleportStatusCode.STS_ERROR, e);
        }

        return userInfo;
    }

    @Override
    public SecurityUserInfo getSLRUserInfo4DataWorks(StsProperties stsProperties) {
        String uid = stsProperties.getUid();
        String stsRole = stsProperties.getStsRole();
        String roleSessionName = stsProperties.getRoleSessionName();
        String region = stsProperties.getRegion();
        String stsEndpoint = stsProperties.getStsEndpoint();
        String roleArn = "acs:ram::" + uid + ":role/" + stsRole;

        log.info("[STS] try get SecurityUserInfo, uid={}, endpoint={}, role={}, roleSession={}, arn={}",
                uid, stsEndpoint, stsRole, roleSessionName, roleArn);

        SecurityUserInfo userInfo = new SecurityUserInfo();
        userInfo.setUid(uid);

        try {
            // DefaultProfile.addEndpoint is a static registration that maps product "Sts" in this
            // region to the configured endpoint, so the client built below sends its requests
            // there; it runs on every call before the client exists.
            DefaultProfile.addEndpoint("", region, "Sts", stsEndpoint);

            DefaultAcsClient client = null;
            // A non-blank akless role ARN wins; a null or blank one falls back to the access key
            // pair from the properties.
            if (StringUtils.isNotBlank(stsProperties.getAklessRamRoleArn())) {
                IClientProfile profile = DefaultProfile.getProfile(region);
                AklessCredentialsProvider credentialsProvider = AklessCredProviderFactory.getCredentialsProvider(stsProperties.getAklessRamRoleArn());
                client = new DefaultAcsClient(profile, credentialsProvider);
            } else {
                IClientProfile profile = DefaultProfile.getProfile(region, stsProperties.getAccessKeyId(), stsProperties.getAccessKeySecret());
                client = new DefaultAcsClient(profile);
            }

            AssumeRoleWithServiceIdentityRequest request = new AssumeRoleWithServiceIdentityRequest();
            request.setMethod(MethodType.POST);
            request.setRoleArn(roleArn);
            request.setRoleSessionName(roleSessionName);
            // Sets the account the role is assumed on behalf of, which is the same uid used in the
            // role ARN.
            request.setAssumeRoleFor(uid);


            // getAcsResponse sends the request and returns the parsed response; service errors
            // surface as exceptions and are handled by the catch below.
            AssumeRoleWithServiceIdentityResponse response = client.getAcsResponse(request);

            AssumeRoleWithServiceIdentityResponse.Credentials credentials = response.getCredentials();

            userInfo.setAccessKeyId(credentials.getAccessKeyId());
            userInfo.setAccessKeySecret(credentials.getAccessKeySecret());
            userInfo.setSessionToken(credentials.getSecurityToken());
            userInfo.setExpireTime(credentials.getExpiration());
        } catch (Exception e) {
            String entityNotExist = "EntityNotExist.Role";
            String noPermission = "NoPermission";
            // Uses the same message checks as the AssumeRole path, so both paths map errors to the
            // same status codes.
            if (StringUtils.contains(e.getLocalizedMessage(), entityNotExist) || StringUtils.contains(e.getLocalizedMessage(), noPermission)) {
                log.error("[STS] NoPermission", e);
                throw new TeleportException(TeleportStatusCode.STS_NO_PERMISSION, e);
            }

            log.error("[STS] error", e);
            throw new TeleportException(TeleportStatusCode.STS_ERROR, e);
        }
        // Returned only on success; the caller receives temporary credentials whose expiry comes
        // from STS, with no refresh done here.
        return userInfo;
    }

}
