/*
 * One agent's id, name, owner, numeric type and string status, with Lombok generating accessors,
 * equals and hashCode.
 */
package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class AgentVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String agentId;
    private String agentName;
    private String userId;
    private Integer agentType;
    private String status;
}
