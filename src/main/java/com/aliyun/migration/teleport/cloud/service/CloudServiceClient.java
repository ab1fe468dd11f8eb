package com.aliyun.migration.teleport.cloud.service;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.migration.teleport.cloud.client.CloudService;
import com.aliyun.migration.teleport.cloud.entity.AgentQuery;
import com.aliyun.migration.teleport.cloud.entity.AgentVO;
import com.aliyun.migration.teleport.cloud.entity.DataWorksQuery;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Calls the console's inner HTTP APIs to list agents and to fetch a DataWorks resource group,
 * using the host given at construction. Each public method delegates to a private method that
 * sends a request with inner-caller headers. The reply is read as a JSON envelope with success,
 * errMessage and data fields, and data is parsed into the result type. Every exception raised
 * inside a request, including the TeleportExceptions thrown there, is caught and rethrown as
 * HTTP_REQUEST_ERROR with the original as its cause.
 */
public class CloudServiceClient implements CloudService {

    private static final Logger log = LoggerFactory.getLogger(CloudServiceClient.class);

    private static final String GET_AGENT_LIST_URI = "/api/bigdata/lhm/agent/inner/listAgent";
    private static final String RESOURCE_GROUP_URI = "/api/bigdata/lhm/resource/inner/getDWResourceGroup";

    private String consoleHost;

    public CloudServiceClient(String consoleHost) {
        this.consoleHost = consoleHost;
    }

    @Override
    public DataWorksResourceGroupDTO getResourceGroup(DataWorksQuery query) {
        // Throws SERVERLESS_RESOURCE_GROUP_IS_NOT_EXIST when the lookup yields null; an absent
        // data field already fails earlier inside the private method.
        DataWorksResourceGroupDTO resourceGroup = getResourceGroup(query, this.consoleHost);
        if (resourceGroup == null) {
            throw new TeleportException(TeleportStatusCode.SERVERLESS_RESOURCE_GROUP_IS_NOT_EXIST);
        }
        return resourceGroup;
    }
    @Override
    public AgentVO getFirstAgent(AgentQuery query) {
        List<AgentVO> agentList = getAgentList(query, this.consoleHost);
        // Both a null list and an empty list, including the empty list returned when the response
        // has no data, surface as AGENT_IS_NOT_ACTIVE.
        if (CollectionUtils.isEmpty(agentList)) {
            throw new TeleportException(TeleportStatusCode.AGENT_IS_NOT_ACTIVE);
        }
        return agentList.get(0);
    }

    @Override
    public List<AgentVO> getAgentList(AgentQuery query) {
        return getAgentList(query, this.consoleHost);
    }

    private List<AgentVO> getAgentList(AgentQuery qry, String consoleHost) {
        String url = consoleHost + GET_AGENT_LIST_URI;
        log.info("[GetAgentList] url: {}, cmd: {}", url, qry);
        // The caller uid header comes from the query's userId, and the whole query object is sent
        // as the JSON body. Try-with-resources closes the response.
        try (HttpResponse httpResponse = HttpRequest.post(url)
                .header("Content-Type", "application/json")
                .header("Accept", "*/*")
                .header("x-acs-caller-type", "inner")
                .header("x-acs-inner-caller-uid", qry.getUserId())
                .body(JSON.toJSONString(qry))
                .execute()) {
            String responseBody = httpResponse.body();
            log.info("[GetAgentList] responseBody: {}", responseBody);
            JSONObject response = JSON.parseObject(responseBody);
            Boolean success = response.getBoolean("success");
            // isNotTrue treats a missing success field the same as false.
            if (BooleanUtils.isNotTrue(success)) {
                throw new TeleportException(TeleportStatusCode.HTTP_REQUEST_ERROR, response.getString("errMessage"));
            }
            String dataStr = response.getString("data");
            // A missing data field returns an empty list here, while the same case in the
            // resource-group call throws.
            if (Objects.isNull(dataStr)) {
                log.error("[GetAgentList] response data is null");
                return Collections.emptyList();
            }
            return JSON.parseArray(dataStr, AgentVO.class);
        } catch (Exception e) {
            log.error("[GetAgentList] error", e);
            throw new TeleportException(TeleportStatusCode.HTTP_REQUEST_ERROR, e);
        }
    }

    private DataWorksResourceGroupDTO getResourceGroup(DataWorksQuery qry, String consoleHost) {
        // Parameters are appended without URL encoding. For example, tenantId "123" and regionId
        // "cn-hangzhou" give "...getDWResourceGroup?tenantId=123&regionId=cn-hangzhou".
        String url = consoleHost + RESOURCE_GROUP_URI + "?tenantId=" + qry.getTenantId() + "&regionId=" + qry.getRegionId();
        log.info("[GetResourceGroup] url: {}, cmd: {}", url, qry);
        // A GET with no body; unlike the agent call, the caller uid header comes from the tenant
        // id.
        try (HttpResponse httpResponse = HttpRequest.get(url)
                .header("Content-Type", "application/json")
                .header("Accept", "*/*")
                .header("x-acs-caller-type", "inner")
                .header("x-acs-inner-caller-uid", qry.getTenantId())
                .execute()) {
            String responseBody = httpResponse.body();
            log.info("[GetResourceGroup] responseBody: {}", responseBody);
            JSONObject response = JSON.parseObject(responseBody);
            Boolean success = response.getBoolean("success");
            if (BooleanUtils.isNotTrue(success)) {
              throw new TeleportException(TeleportStatusCode.HTTP_REQUEST_ERROR, response.getString("errMessage"));
            }
            String dataStr = response.getString("data");
            // The DATA_WORKS_RESPONSE_BODY_EMPTY exception thrown here is caught below and reaches
            // callers wrapped as HTTP_REQUEST_ERROR.
            if (Objects.isNull(dataStr)) {
                log.error("[GetResourceGroup] response data is null");
                throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY);
            }
            return JSONObject.parseObject(dataStr, DataWorksResourceGroupDTO.class);
        } catch (Exception e) {
            log.error("[GetResourceGroup] error", e);
            throw new TeleportException(TeleportStatusCode.HTTP_REQUEST_ERROR, e);
        }
    }

}
