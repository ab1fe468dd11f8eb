/*
 * Serializable Lombok bean with accessors, both constructors and a builder. It carries what an STS
 * role assumption needs: account uid, access key pair or role ARN, endpoint, role name, session
 * name and region.
 */
package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class StsProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;

    private String accessKeyId;

    private String accessKeySecret;

    private String aklessRamRoleArn;

    private String stsEndpoint;
    //sts扮演的角色名
    private String stsRole;

    private String roleSessionName;

    private String region;
}
