/*
 * Declares cloud lookups: a DataWorks resource group for a DataWorks query, and either the first
 * agent or the whole agent list matching an agent query.
 */
package com.aliyun.migration.teleport.cloud.client;

import com.aliyun.migration.teleport.cloud.entity.AgentQuery;
import com.aliyun.migration.teleport.cloud.entity.AgentVO;
import com.aliyun.migration.teleport.cloud.entity.DataWorksQuery;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;

import java.util.List;

public interface CloudService {
    DataWorksResourceGroupDTO getResourceGroup(DataWorksQuery dataWorksQuery);

    AgentVO getFirstAgent(AgentQuery agentQuery);

    List<AgentVO> getAgentList(AgentQuery agentQuery);
}
