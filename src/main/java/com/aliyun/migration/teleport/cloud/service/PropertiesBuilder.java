package com.aliyun.migration.teleport.cloud.service;

import com.aliyun.migration.teleport.cloud.dataworks.DataWorksEndpoint;
import com.aliyun.migration.teleport.cloud.entity.BrokerProperties;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;
import com.aliyun.migration.teleport.cloud.entity.MnsProperties;
import com.aliyun.migration.teleport.cloud.entity.SecurityUserInfo;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.entity.StsProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.enums.DeployEnv;
import com.aliyun.migration.teleport.cloud.enums.EnvEnums;
import com.aliyun.migration.teleport.cloud.mns.MnsEndpoint;
import com.aliyun.migration.teleport.cloud.oss.OssEndpoint;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

/**
 * @description Builds the properties of the cloud services, with either static AK or STS credentials.
 *              <ul>
 *                <li>Where a {@link Nullable} security user is accepted, STS is used if it is given, otherwise
 *                    static AK.</li>
 *                <li>MNS uses static AK in the LOCAL environment and an akless RAM role otherwise.</li>
 *              </ul>
 */
public class PropertiesBuilder {

  private static final Logger log = LoggerFactory.getLogger(PropertiesBuilder.class);

  /**
   * Generate OSS SinkProperties
   */
  public static SinkProperties buildOssProperties(String region, DeployEnv env, @Nullable SecurityUserInfo securityUser) {
    // 1. get endpoint by env and region
    OssEndpoint ossEndpoint = OssEndpoint.of(region, env);
    // 2.1 if securityUser is not null, then should build sts properties
    if (securityUser != null) {
      // The STS path encrypts its properties and always uses the VPC endpoint. The static AK path
      // below is not encrypted and switches to the public endpoint in LOCAL. Neither path sets the
      // artifact bucket.
      return SinkProperties.builder()
              .loginType(CloudAccessType.STS)
              .accessKeyId(securityUser.getAccessKeyId())
              .accessKeySecret(securityUser.getAccessKeySecret())
              .securityToken(securityUser.getSessionToken()) // sts
              .endpoint(ossEndpoint.getVpcEndpoint())
              .regionId(ossEndpoint.getRegion())
              .bucket(ossEndpoint.getBucket())
              .build().encrypt();
    }
    // 2.2 if securityUser is null, build with ak
    return SinkProperties.builder()
            .loginType(CloudAccessType.AK)
            .regionId(region)
            .accessKeyId(EnvEnums.getValue(EnvEnums.LHM_OSS_AK)) // ak
            .accessKeySecret(EnvEnums.getValue(EnvEnums.LHM_OSS_SK)) // ak
            .endpoint(DeployEnv.LOCAL.equals(env) ? ossEndpoint.getPublicEndpoint() : ossEndpoint.getVpcEndpoint()) // LOCAL uses the public endpoint
            .bucket(ossEndpoint.getBucket())
            .build();
  }

  /**
   * Generate DataWorks BrokerProperties
   */
  public static BrokerProperties buildDataWorksProperties(DataWorksResourceGroupDTO resourceGroup, @Nullable SecurityUserInfo securityUser) {
    // Checked first because both the region and the project id come from the resource group.
    if (resourceGroup == null) {
      throw new TeleportException(TeleportStatusCode.SERVERLESS_RESOURCE_GROUP_IS_NOT_EXIST);
    }
    // 1. get endpoint by region
    String region = resourceGroup.getRegionId();
    DataWorksEndpoint endpoint = DataWorksEndpoint.of(region);
    // 2.1 if securityUser is null, build with ak
    if (securityUser == null) {
      // projectId must be a numeric string, or Long.parseLong throws NumberFormatException. Both
      // paths use the public endpoint and differ only in credentials.
      return BrokerProperties.builder()
              .loginType(CloudAccessType.AK)
              .regionId(region)
              .accessKeyId(EnvEnums.getValue(EnvEnums.LHM_DW_AK)) // ak
              .accessKeySecret(EnvEnums.getValue(EnvEnums.LHM_DW_SK)) //ak
              .projectId(Long.parseLong(resourceGroup.getProjectId()))
              .owner(String.valueOf(resourceGroup.getOwner()))
              .endpoint(endpoint.getPublicEndpoint())
              .build();
    }
    // 2.2 build BrokerProperties with STS
    return BrokerProperties.builder()
            .loginType(CloudAccessType.STS)
            .accessKeyId(securityUser.getAccessKeyId())
            .accessKeySecret(securityUser.getAccessKeySecret())
            .securityToken(securityUser.getSessionToken()) // sts
            .regionId(region)
            .projectId(Long.parseLong(resourceGroup.getProjectId()))
            .owner(String.valueOf(resourceGroup.getOwner()))
            .endpoint(endpoint.getPublicEndpoint())
            .build();
  }

  /**
   * Generate STS config
   * @param region destination region
   * @return StsProperties
   */
  public static StsProperties buildStsProperties(String region) {
    // Credentials come only from the akless RAM role ARN, and no access key pair is set. The
    // session name is the same fixed value for every region.
    return StsProperties.builder()
            .aklessRamRoleArn(EnvEnums.getValue(EnvEnums.LHM_STS_AKLESS_ARN))
            .uid(EnvEnums.getValue(EnvEnums.LHM_STS_UID))
            .stsRole(EnvEnums.getValue(EnvEnums.LHM_STS_ROLE))
            .roleSessionName("LHMRoleSessionName")
            .region(region)
            .build();
  }

  /**
   * Generate auth params for {@link StsProperties}
   * @param tenantId tenantId
   * @param region region
   */
  public static StsProperties buildSlrProperties4DataWorks(String tenantId, String region) {
    // Assumes the named service role under the tenant uid. For example, region "cn-hangzhou" with
    // tenant "1234" gives session name "cn-hangzhou@S@1234" and an STS endpoint inside that
    // region's VPC. Both an access key pair and an akless ARN are set, and the consumer of these
    // properties decides which one applies.
    return StsProperties.builder()
            .uid(tenantId) // sts uid use tenantId
            .accessKeyId(EnvEnums.getValue(EnvEnums.LHM_SLR_AK))
            .accessKeySecret(EnvEnums.getValue(EnvEnums.LHM_SLR_SK))
            .aklessRamRoleArn(EnvEnums.getValue(EnvEnums.LHM_SLR_AKLESS_ARN))
            .stsEndpoint(String.format("sts-vpc-inner.%s.aliyuncs.com", region))
            .stsRole("aliyunserviceroleforlhm") // service role name
            .roleSessionName(String.format("%s@S@%s", region, tenantId))
            .region(region)
            .build();
  }

  /**
   * Generate MNS properties
   * @param region region
   * @param env env
   * @param parentId parentId
   * @param namespace namespace
   * @return MnsProperties
   */
  public static MnsProperties buildMnsProperties(String region, DeployEnv env, String parentId, String namespace) {
    // env is passed to MnsEndpoint and also selects the credential type below.
    MnsEndpoint endpoint = new MnsEndpoint(region, parentId, env, namespace);
    return buildMnsProperties(env, endpoint);
  }

  private static MnsProperties buildMnsProperties(DeployEnv env, MnsEndpoint endpoint) {
    MnsProperties properties = new MnsProperties();
    // Both branches use the public endpoint, and only the credential differs. Outside LOCAL the
    // key fields stay null, so the ARN must be non-blank, or OssEventMessageHandler falls back to
    // a null key pair.
    if (DeployEnv.LOCAL.equals(env)) {
      // use account ak
      properties.setAccessKeyId(EnvEnums.getValue(EnvEnums.LHM_MNS_AK));
      properties.setAccessKeySecret(EnvEnums.getValue(EnvEnums.LHM_MNS_SK));
      properties.setEndpoint(endpoint.getPublicEndpoint());
    } else {
      // use the akless RAM role
      properties.setAklessRamRoleArn(EnvEnums.getValue(EnvEnums.LHM_MNS_AKLESS_ARN));
      properties.setEndpoint(endpoint.getPublicEndpoint());
    }
    properties.setQueueName(endpoint.getQueueName());
    return properties;
  }

}
