/*
 * Carries a tenant and region pair as a serializable value with Lombok-generated accessors and
 * builder.
 */
package com.aliyun.migration.teleport.cloud.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serial;
import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DataWorksQuery implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * Neither field is validated here.
     */
    private String tenantId;
    private String regionId;

}
