/*
 * Holds the fields of one resource group record as a serializable bean; Lombok generates getters,
 * setters, equals, hashCode, toString, a builder and both no-argument and all-argument
 * constructors.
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
public class DataWorksResourceGroupDTO implements Serializable {
    /**
     * Keep this fixed so previously serialized instances still deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String projectId;
    private String projectName;
    private String serverlessResourceGroupId;  //资源组id
    private String regionId;
    private String tenantId;
    private String name;
    private String orderInstanceId;
    private String resourceGroupType;
    private String paymentType;
    private String status;
    private String remark;
    private String aliyunResourceGroupId;
    private String defaultVpcId;   //VPC id
    private Long owner;
    private String slrRoleSessionName; //sts会话名
    /**
     * Timestamps are plain strings; no format is parsed or checked here.
     */
    private String gmtCreate;
    private String gmtModified;
}
