package com.aliyun.migration.teleport.cloud.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of a user's agents; agentType holds an AgentTypeEnum value and status an
 * AgentConnectionStatusEnum value, and a null one matches any.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentQuery implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userId;
    private Integer agentType;
    private String status;
}
