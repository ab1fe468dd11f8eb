/*
 * Holds the login type, key pair, optional security token, region, project id, owner and endpoint
 * used to reach a workspace. Lombok generates its builder, both constructors and its accessors.
 */
package com.aliyun.migration.teleport.cloud.entity;

import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Credentials and project of a DataWorks workspace.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BrokerProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private CloudAccessType loginType;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String regionId;
    private Long projectId;
    private String owner;
    private String endpoint;
}
