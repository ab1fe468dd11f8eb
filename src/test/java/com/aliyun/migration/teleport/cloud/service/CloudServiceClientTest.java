/*
 * Checks CloudServiceClient against a ConsoleServer started once for the class. The tests fetch a
 * DataWorks resource group and feed it through PropertiesBuilder into a DataWorksClient, and list
 * agents with and without a status filter. They expect the client to wrap every console failure in
 * HTTP_REQUEST_ERROR: an empty body, a refused request and an unreachable endpoint.
 */
package com.aliyun.migration.teleport.cloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.cloud.dataworks.DataWorksClient;
import com.aliyun.migration.teleport.cloud.entity.AgentQuery;
import com.aliyun.migration.teleport.cloud.entity.AgentVO;
import com.aliyun.migration.teleport.cloud.entity.BrokerProperties;
import com.aliyun.migration.teleport.cloud.entity.DataWorksQuery;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;
import com.aliyun.migration.teleport.cloud.enums.AgentConnectionStatusEnum;
import com.aliyun.migration.teleport.cloud.enums.AgentTypeEnum;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.stubs.ConsoleServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the console stand-in; tenant 2000000000000002 has a resource group in cn-hangzhou and,
 * as a user, two agents.
 */
class CloudServiceClientTest {

    private static final String TENANT = "2000000000000002";

    private static ConsoleServer console;
    /**
     * One client is shared by all tests and bound to the console's endpoint when it is built.
     */
    private static CloudServiceClient client;

    @BeforeAll
    static void startConsole() {
        console = ConsoleServer.start();
        client = new CloudServiceClient(console.endpoint());
    }

    @AfterAll
    static void stopConsole() {
        console.close();
    }

    @Test
    void resourceGroupFeedsDataWorksClient() {
        DataWorksResourceGroupDTO group = client.getResourceGroup(new DataWorksQuery(TENANT, "cn-hangzhou"));
        assertEquals("10001", group.getProjectId());
        assertEquals("Serverless_res_group_1", group.getServerlessResourceGroupId());
        // The owner comes back as a long, and PropertiesBuilderTest shows it turned back into a
        // string for BrokerProperties.
        assertEquals(2000000000000002L, group.getOwner());
        assertEquals("cn-hangzhou", group.getRegionId());

        // A null user makes PropertiesBuilder use the key pair (AK) login, and projectId "10001"
        // becomes 10001L.
        BrokerProperties properties = PropertiesBuilder.buildDataWorksProperties(group, null);
        DataWorksClient dataWorks = new DataWorksClient(properties);
        assertEquals("lhm_demo", dataWorks.getProject(properties.getProjectId()).getName());
    }

    @Test
    void tenantWithoutResourceGroupIsEmptyBody() {
        TeleportException e = assertThrows(TeleportException.class,
                () -> client.getResourceGroup(new DataWorksQuery("2000000000000003", "cn-hangzhou")));
        assertEquals(TeleportStatusCode.HTTP_REQUEST_ERROR, e.getStatusCode());
        // The specific reason travels as the cause, so callers that need to tell an empty body
        // apart must unwrap it.
        assertEquals(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, ((TeleportException) e.getCause()).getStatusCode());
    }

    @Test
    void agentsOfUserInConsoleOrder() {
        AgentQuery query = AgentQuery.builder().userId(TENANT).agentType(AgentTypeEnum.META_AGENT.getValue()).build();
        assertEquals(List.of("agent-1", "agent-2"), client.getAgentList(query).stream().map(AgentVO::getAgentId).toList());
        // getFirstAgent is expected to give the head of the same list, agent-1.
        assertEquals("agent-1", client.getFirstAgent(query).getAgentId());

        // The query is changed in place, so the STOPPED filter applies to the next call. No agent
        // of this tenant matches it, and that must raise AGENT_IS_NOT_ACTIVE instead of returning
        // null.
        query.setStatus(AgentConnectionStatusEnum.STOPPED.getValue());
        TeleportException none = assertThrows(TeleportException.class, () -> client.getFirstAgent(query));
        assertEquals(TeleportStatusCode.AGENT_IS_NOT_ACTIVE, none.getStatusCode());
    }

    @Test
    void refusedOrUnreachableConsoleIsHttpRequestError() {
        // An AgentQuery without a userId is rejected by the console, and the client is expected to
        // keep the console's text in its message.
        TeleportException refused = assertThrows(TeleportException.class, () -> client.getAgentList(new AgentQuery()));
        assertEquals(TeleportStatusCode.HTTP_REQUEST_ERROR, refused.getStatusCode());
        assertTrue(refused.getMessage().contains("userId is required"), refused.getMessage());

        // Starting and then closing a server leaves an endpoint with nothing listening, so the
        // connection fails outright.
        ConsoleServer gone = ConsoleServer.start();
        CloudServiceClient unreachable = new CloudServiceClient(gone.endpoint());
        gone.close();
        TeleportException down = assertThrows(TeleportException.class,
                () -> unreachable.getAgentList(AgentQuery.builder().userId(TENANT).build()));
        assertEquals(TeleportStatusCode.HTTP_REQUEST_ERROR, down.getStatusCode());
    }
}
