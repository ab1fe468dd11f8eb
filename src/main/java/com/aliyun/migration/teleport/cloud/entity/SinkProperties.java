/*
 * Holds the cloud login settings for a sink: login type, access key pair, STS token, endpoint,
 * region and bucket. Lombok supplies accessors, constructors, a builder and toString. encrypt and
 * decrypt switch accessKeySecret between plain and ciphered form. A non-blank encryptIv is the
 * marker that the secret is currently encrypted.
 */
package com.aliyun.migration.teleport.cloud.entity;

import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.common.utils.PasswordUtil;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.springframework.util.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class SinkProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 登录方式
     */
    private CloudAccessType loginType;

    /**
     * 无秘钥ak的角色arn
     */
    private String aklessRamRoleArn;

    /**
     * 登录ak
     */
    private String accessKeyId;

    /**
     * 登录sk
     */
    private String accessKeySecret;

    /**
     * sts token
     */
    private String securityToken;

    /**
     * ak encrypt key
     */
    private String encryptIv;

    /**
     * 迁云防护endpoint
     */
    private String endpoint;

    /**
     * 迁云防护region
     */
    private String regionId;

    /**
     * 回调topic
     */
    private String bucket;

    /**
     * Copies every field except aklessRamRoleArn, and bucket becomes topicName. The secret is
     * copied in its current state together with encryptIv, encrypted or not.
     */
    public CallbackProperties toCallbackProperties() {
        return CallbackProperties.builder()
                .loginType(loginType)
                .accessKeyId(accessKeyId)
                .accessKeySecret(accessKeySecret)
                .securityToken(securityToken)
                .encryptIv(encryptIv)
                .endpoint(endpoint)
                .regionId(regionId)
                .topicName(bucket)
                .build();
    }

    /**
     * Creates a fresh IV, replaces the secret with its ciphertext and returns this so calls can be
     * chained. accessKeySecret is only reassigned after encryption returns, so on an exception the
     * secret is untouched and encryptIv is cleared, and decrypt will then treat the secret as
     * plain. A second call encrypts the already-encrypted secret again.
     */
    public SinkProperties encrypt() {
        try {
            encryptIv = PasswordUtil.getSecretKeyBase64();
            PasswordUtil.EncryptEntity encryptEntity = PasswordUtil.encryptWithAes256(accessKeySecret, encryptIv);
            accessKeySecret = encryptEntity.getEncryptContent();
            return this;
        } catch (Exception e) {
            encryptIv = null;
            return this;
        }
    }

    /**
     * Does nothing when encryptIv is blank. Otherwise it decrypts the secret and clears encryptIv,
     * so a repeated call has no effect.
     */
    public void decrypt() {
        if (StringUtils.hasText(encryptIv)) {
            accessKeySecret = PasswordUtil.decryptWithAes256(accessKeySecret, encryptIv);
            encryptIv = null;
        }
    }

    /**
     * Only the key pair is checked, and any two non-blank strings pass, whether or not the secret
     * is currently encrypted.
     */
    public void validate() {
        if (StringUtils.hasText(accessKeyId) && StringUtils.hasText(accessKeySecret)) {
            return;
        }
        throw new TeleportException(TeleportStatusCode.PARAM_NOT_VALID, "accessKeyId or accessKeySecret is blank");
    }
}
