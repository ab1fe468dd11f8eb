/*
 * Gives each failure kind a numeric code and a short message, grouped by ten-thousands: 1xxxx for
 * input and encryption, 2xxxx for HTTP and resources, 3xxxx for DataWorks, 4xxxx for OSS, 5xxxx
 * for MNS, 6xxxx for STS and 7xxxx for StarRocks loads. TeleportException prints the pair as
 * "[code] message".
 */
package com.aliyun.migration.teleport.common.constants;

/**
 * Status codes carried by TeleportException, each with a numeric code and a short message.
 */
public enum TeleportStatusCode {
    PARAM_NOT_VALID(10001, "Parameter is not valid"),
    PARAM_LACK_ERROR(10002, "Parameter is missing"),
    ENCRYPT_ERROR(10003, "Encrypt or decrypt failed"),
    HTTP_REQUEST_ERROR(20001, "HTTP request failed"),
    SERVERLESS_RESOURCE_GROUP_IS_NOT_EXIST(20002, "Serverless resource group does not exist"),
    AGENT_IS_NOT_ACTIVE(20003, "No active agent"),
    DATA_WORKS_CLIENT_ERROR(30001, "DataWorks client error"),
    DATA_WORKS_REQUEST_ERROR(30002, "DataWorks request failed"),
    DATA_WORKS_RESPONSE_BODY_EMPTY(30003, "DataWorks response body is empty"),
    OSS_CLIENT_ERROR(40001, "OSS client error"),
    OSS_REQUEST_ERROR(40002, "OSS request failed"),
    MNS_ERROR(50001, "MNS error"),
    STS_ERROR(60001, "STS error"),
    STS_NO_PERMISSION(60002, "STS has no permission"),
    SR_BROKER_LOAD_EMPTY(70001, "StarRocks broker load not found"),
    SR_BROKER_LOAD_FAILED(70002, "StarRocks broker load failed"),
    SR_LOAD_INTERRUPT(70003, "StarRocks load wait interrupted"),
    SR_BROKER_LOAD_TIMEOUT(70004, "StarRocks broker load timed out");

    /**
     * Nothing checks that codes are unique, so a new constant needs a fresh number if a code is to
     * name one constant.
     */
    private final int code;

    private final String message;

    TeleportStatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
