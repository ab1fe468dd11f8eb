package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * Endpoint, queue and credentials of an MNS queue; a non-blank aklessRamRoleArn wins over the key pair.
 */
@Data
public class MnsProperties implements Serializable {
    private static final long serialVersionUID = 1L;
    private String accessKeyId;
    private String accessKeySecret;
    private String aklessRamRoleArn;
    private String endpoint;
    private String queueName;
}
