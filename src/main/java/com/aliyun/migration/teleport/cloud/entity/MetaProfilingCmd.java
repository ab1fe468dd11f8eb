/*
 * Carries a metadata discovery command together with the user id, sink credentials, thread pool
 * sizes and extra properties, and can be serialized. validate checks that the required parts are
 * present and hands the credential check to SinkProperties.validate. encryptDatasource and
 * decryptDatasource replace the datasource property map of the wrapped command with a new map. In
 * that map, values under keys that PasswordUtil.isPasswordKey accepts are run through the AES-256
 * helpers, using the IV kept in an "encryptIv" entry of the same map.
 */
package com.aliyun.migration.teleport.cloud.entity;

import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.dto.agent.cmd.StartMetaDiscoveryCmd;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.common.utils.PasswordUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

@Data
public class MetaProfilingCmd implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 元数据发现任务
     */
    private StartMetaDiscoveryCmd cmd;

    /**
     * 用户id
     */
    private String userId;

    /**
     * sinkProperties
     */
    private SinkProperties sinkProperties;

    /**
     * 最大并发数
     */
    private Integer maxPoolSize = 10;

    /**
     * 核心线程数量
     */
    private Integer corePoolSize = 10;

    /**
     * 其他参数
     */
    private Map<String, String> properties;


    /**
     * If cmd, its datasource or the property map is null, nothing happens. The map is replaced
     * rather than edited, so anyone still holding the old map keeps the plain values.
     */
    public void encryptDatasource() {
        try {
            if (cmd != null && cmd.getDatasource() != null && cmd.getDatasource().getProperties() != null) {
                cmd.getDatasource().setProperties(encrypt(cmd.getDatasource().getProperties()));
            }
        } catch (Exception e) {
            // The original exception is dropped; the caller only sees the ENCRYPT_ERROR status
            // code.
            throw new TeleportException(TeleportStatusCode.ENCRYPT_ERROR);
        }
    }

    /**
     * Reverses encryptDatasource under the same null checks. A map with no usable encryptIv entry
     * comes back unchanged.
     */
    public void decryptDatasource() {
        try {
            if (cmd != null && cmd.getDatasource() != null && cmd.getDatasource().getProperties() != null) {
                cmd.getDatasource().setProperties(decrypt(cmd.getDatasource().getProperties()));
            }
        } catch (Exception e) {
            throw new TeleportException(TeleportStatusCode.ENCRYPT_ERROR);
        }
    }

    /**
     * A null or empty input gives an empty map. The IV is taken from an existing encryptIv entry,
     * or else a fresh value from PasswordUtil.getSecretKeyBase64. Every password key is encrypted
     * with that one IV, and other entries are copied as they are. For example, a map with one
     * password key and one other key becomes three entries: the copied key, the ciphertext and
     * encryptIv. A map with no password key gets no encryptIv added.
     */
    private Map<String, String> encrypt(Map<String, String> config) {
        Map<String, String> encryptConfig = new HashMap<>();
        if (config != null && !config.isEmpty()) {
            String iv = config.getOrDefault("encryptIv", PasswordUtil.getSecretKeyBase64());
            for (Map.Entry<String, String> entry : config.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (PasswordUtil.isPasswordKey(key)) {
                    PasswordUtil.EncryptEntity entity = PasswordUtil.encryptWithAes256(value, iv);
                    encryptConfig.put(key, entity.getEncryptContent());
                    // Each password key rewrites this entry, so the IV returned by the last helper
                    // call is the one that is kept.
                    encryptConfig.put("encryptIv", entity.getEncryptIv());
                } else {
                    encryptConfig.put(key, value);
                }
            }
            return encryptConfig;
        } else {
            return encryptConfig;
        }
    }

    /**
     * A null or empty input gives an empty map. A map whose encryptIv is missing or blank is
     * returned as the same object, so values that were never encrypted pass through. Otherwise
     * password keys are decrypted with that IV, and all other entries, including encryptIv itself,
     * are copied.
     */
    private Map<String, String> decrypt(Map<String, String> config) {
        Map<String, String> decryptConfig = new HashMap<>();
        if (config != null && !config.isEmpty()) {
            String iv = config.get("encryptIv");
            if (!StringUtils.hasText(iv)) {
                return config;
            }
            for (Map.Entry<String, String> entry : config.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (PasswordUtil.isPasswordKey(key)) {
                    String content = PasswordUtil.decryptWithAes256(value, iv);
                    decryptConfig.put(key, content);
                } else {
                    decryptConfig.put(key, value);
                }
            }
            return decryptConfig;
        } else {
            return decryptConfig;
        }
    }

    /**
     * Checks run in order: userId, sinkProperties and its own credential check, cmd, datasource,
     * then metaVersion. The first failure throws, so the message names only that field.
     */
    public void validate() {
        if (!StringUtils.hasText(userId)) {
            throw new TeleportException(TeleportStatusCode.PARAM_LACK_ERROR, "userId is null");
        }
        if (sinkProperties == null) {
            throw new TeleportException(TeleportStatusCode.PARAM_LACK_ERROR, "sinkProperties is null");
        }
        sinkProperties.validate();
        if (cmd == null) {
            throw new TeleportException(TeleportStatusCode.PARAM_LACK_ERROR, "startMetaDiscoveryCmd is null");
        }
        if (cmd.getDatasource() == null) {
            throw new TeleportException(TeleportStatusCode.PARAM_LACK_ERROR, "dataSource is null");
        }
        if (cmd.getMetaVersion() == null) {
            throw new TeleportException(TeleportStatusCode.PARAM_LACK_ERROR, "metaVersion is null");
        }
    }

    /**
     * contextUrl
     */
    @Nullable
    private String contextUrl;
}
