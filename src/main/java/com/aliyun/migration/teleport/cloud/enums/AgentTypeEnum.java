/*
 * Agent types, each with a numeric code and a description; getTypeByValue maps a stored number
 * back to its constant.
 */
package com.aliyun.migration.teleport.cloud.enums;

import java.util.Objects;

public enum AgentTypeEnum {
    META_AGENT(1,"元数据探查使用的agent");

    /**
     * 编号
     */
    private final Integer value;

    /**
     * 描述
     */
    private final String desc;

    AgentTypeEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return this.value;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Scans values() in order and compares with Objects.equals, so an unknown number such as 2, or
     * a null argument, returns null instead of throwing.
     */
    public static AgentTypeEnum getTypeByValue(Integer value) {
        AgentTypeEnum[] agentTypeEnums = AgentTypeEnum.values();
        for (AgentTypeEnum agentTypeEnum : agentTypeEnums) {
            if (Objects.equals(agentTypeEnum.getValue(), value)){
                return agentTypeEnum;
            }
        }
        return null;
    }
}
