package com.aliyun.migration.teleport.common.dto.agent.cmd;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

/**
 * Command that starts meta discovery of a datasource on an agent.
 */
@Data
public class StartMetaDiscoveryCmd implements Serializable {

    private static final long serialVersionUID = 1L;

    private Datasource datasource;

    private String metaVersion;

    @Data
    public static class Datasource implements Serializable {

        private static final long serialVersionUID = 1L;

        private Map<String, String> properties;
    }
}
