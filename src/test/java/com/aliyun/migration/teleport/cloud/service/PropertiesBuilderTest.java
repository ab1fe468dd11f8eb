/*
 * Checks that PropertiesBuilder derives each client's properties from region, DeployEnv and an
 * optional STS user, with keys, buckets and role ARNs taken from the LHM_* environment variables.
 * Passing a SecurityUserInfo switches a builder from key pair (AK) to STS login. LOCAL gets public
 * endpoints and key pairs, while PRE and PROD get internal endpoints and, for MNS, an akless role
 * ARN. The tests pin down the naming rules for endpoints, buckets, queue names and session names.
 */
package com.aliyun.migration.teleport.cloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aliyun.migration.teleport.cloud.entity.BrokerProperties;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;
import com.aliyun.migration.teleport.cloud.entity.MnsProperties;
import com.aliyun.migration.teleport.cloud.entity.SecurityUserInfo;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.entity.StsProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.enums.DeployEnv;
import com.aliyun.migration.teleport.cloud.enums.EnvEnums;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;

import org.junit.jupiter.api.Test;

/**
 * The LHM_* environment variables are set by the build (surefire).
 */
class PropertiesBuilderTest {

    /**
     * A session credential whose presence makes the OSS and DataWorks builders pick STS login over
     * the key pair.
     */
    private static SecurityUserInfo stsUser() {
        SecurityUserInfo user = new SecurityUserInfo();
        user.setAccessKeyId("STS.id");
        user.setAccessKeySecret("sts-secret");
        user.setSessionToken("token");
        return user;
    }

    @Test
    void ossWithKeyPairUsesPublicEndpointOnlyInLocal() {
        // DeployEnv.of("local") is expected to resolve to the same env as DeployEnv.LOCAL, which
        // alone gets the public endpoint oss-REGION.aliyuncs.com.
        SinkProperties local = PropertiesBuilder.buildOssProperties("cn-hangzhou", DeployEnv.of("local"), null);
        assertEquals(CloudAccessType.AK, local.getLoginType());
        assertEquals("oss-ak-id", local.getAccessKeyId());
        assertEquals("oss-ak-secret", local.getAccessKeySecret());
        assertEquals("oss-cn-hangzhou.aliyuncs.com", local.getEndpoint());
        assertEquals("lhm-waixi-qx-test", local.getBucket());

        // Outside LOCAL, the endpoint gets the -internal suffix and the bucket is named after env
        // and region, so eu-west-1 under PROD gives lhm-prod-eu-west-1.
        SinkProperties prod = PropertiesBuilder.buildOssProperties("eu-west-1", DeployEnv.PROD, null);
        assertEquals("oss-eu-west-1-internal.aliyuncs.com", prod.getEndpoint());
        assertEquals("lhm-prod-eu-west-1", prod.getBucket());
    }

    @Test
    void ossWithStsEncryptsTheSecretAndUsesVpcEndpoint() {
        SinkProperties sts = PropertiesBuilder.buildOssProperties("ap-southeast-1", DeployEnv.PRE, stsUser());
        assertEquals(CloudAccessType.STS, sts.getLoginType());
        assertEquals("oss-ap-southeast-1-internal.aliyuncs.com", sts.getEndpoint());
        assertEquals("lhm-pre-southeast", sts.getBucket());
        assertEquals("token", sts.getSecurityToken());
        // The builder stores the STS secret encrypted, and only decrypt() restores the plain
        // value.
        assertNotEquals("sts-secret", sts.getAccessKeySecret());
        sts.decrypt();
        assertEquals("sts-secret", sts.getAccessKeySecret());
    }

    @Test
    void dataWorksFromResourceGroup() {
        // projectId is a string here but a long in BrokerProperties, and the owner goes the other
        // way, as the assertions below show.
        DataWorksResourceGroupDTO group = DataWorksResourceGroupDTO.builder()
                .projectId("10001").owner(2000000000000002L).regionId("eu-central-1").build();
        BrokerProperties ak = PropertiesBuilder.buildDataWorksProperties(group, null);
        assertEquals(CloudAccessType.AK, ak.getLoginType());
        assertEquals("dw-ak-id", ak.getAccessKeyId());
        assertEquals(10001L, ak.getProjectId());
        assertEquals("2000000000000002", ak.getOwner());
        // The endpoint is built from the group's region: eu-central-1 gives
        // dataworks.eu-central-1.aliyuncs.com.
        assertEquals("dataworks.eu-central-1.aliyuncs.com", ak.getEndpoint());

        BrokerProperties sts = PropertiesBuilder.buildDataWorksProperties(group, stsUser());
        assertEquals(CloudAccessType.STS, sts.getLoginType());
        assertEquals("token", sts.getSecurityToken());
        // With an STS user, the user's access key id replaces the dw-ak-id key.
        assertEquals("STS.id", sts.getAccessKeyId());

        TeleportException missing = assertThrows(TeleportException.class,
                () -> PropertiesBuilder.buildDataWorksProperties(null, null));
        // A null group fails with a status of its own instead of a NullPointerException.
        assertEquals(TeleportStatusCode.SERVERLESS_RESOURCE_GROUP_IS_NOT_EXIST, missing.getStatusCode());
    }

    @Test
    void stsAndSlrProperties() {
        StsProperties sts = PropertiesBuilder.buildStsProperties("cn-hangzhou");
        assertEquals("1000000000000001", sts.getUid());
        assertEquals("lhm-sts-role", sts.getStsRole());
        assertEquals("acs:ram::1000000000000009:role/lhm-akless-sts", sts.getAklessRamRoleArn());
        // AssumeRole properties carry no access key id of their own.
        assertNull(sts.getAccessKeyId());

        StsProperties slr = PropertiesBuilder.buildSlrProperties4DataWorks("1234", "cn-hangzhou");
        assertEquals("1234", slr.getUid());
        // The session name joins region, "@S@" and tenant uid: cn-hangzhou and 1234 give
        // cn-hangzhou@S@1234.
        assertEquals("cn-hangzhou@S@1234", slr.getRoleSessionName());
        assertEquals("sts-vpc-inner.cn-hangzhou.aliyuncs.com", slr.getStsEndpoint());
        assertEquals("slr-ak-id", slr.getAccessKeyId());
        assertEquals("acs:ram::1000000000000009:role/lhm-akless-slr", slr.getAklessRamRoleArn());
    }

    @Test
    void mnsUsesKeyPairInLocalAndAklessRoleElsewhere() {
        MnsProperties local = PropertiesBuilder.buildMnsProperties("cn-hangzhou", DeployEnv.LOCAL, "42", "ns");
        assertEquals("mns-ak-id", local.getAccessKeyId());
        assertNull(local.getAklessRamRoleArn());
        assertEquals("http://42.mns.cn-hangzhou.aliyuncs.com", local.getEndpoint());
        // The queue name is namespace-region-env in lower case, and OssEventMessageHandlerTest
        // relies on this for separate queues.
        assertEquals("ns-cn-hangzhou-local", local.getQueueName());

        MnsProperties prod = PropertiesBuilder.buildMnsProperties("cn-hangzhou", DeployEnv.PROD, "42", "ns");
        // Outside LOCAL, MNS has no key pair at all, only the role ARN.
        assertNull(prod.getAccessKeyId());
        assertEquals("acs:ram::1000000000000009:role/lhm-akless-mns", prod.getAklessRamRoleArn());
        assertEquals("ns-cn-hangzhou-prod", prod.getQueueName());

        // The build leaves LHM_STS_AK unset, so getValue must return the given fallback.
        assertEquals("fallback", EnvEnums.getValue(EnvEnums.LHM_STS_AK, "fallback"));
    }
}
