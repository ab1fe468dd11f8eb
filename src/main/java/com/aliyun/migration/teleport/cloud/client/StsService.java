/*
 * Obtains SecurityUserInfo credentials for OSS by region, for DataWorks by region and account uid,
 * or from StsProperties in both cases.
 */
package com.aliyun.migration.teleport.cloud.client;

import com.aliyun.migration.teleport.cloud.entity.SecurityUserInfo;
import com.aliyun.migration.teleport.cloud.entity.StsProperties;

public interface StsService {

    SecurityUserInfo getSTSUserInfo4Oss(String region);

    SecurityUserInfo getSLRUserInfo4DataWorks(String regionId, String accountUid);

    SecurityUserInfo getSTSUserInfo(StsProperties stsProperties);

    SecurityUserInfo getSLRUserInfo4DataWorks(StsProperties stsProperties);
}
