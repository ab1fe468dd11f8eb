/*
 * Callback credentials and endpoint settings that can be turned into SinkProperties, where the
 * topic name fills the bucket field. encrypt and decrypt change the access key secret in place
 * with AES-256, and a non-blank encryptIv marks the secret as encrypted. validate requires a
 * non-blank key id and secret.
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
import org.springframework.util.StringUtils;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallbackProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private CloudAccessType loginType;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String encryptIv;
    private String endpoint;
    private String regionId;
    private String topicName;

    /**
     * Every field is copied one to one except topicName, which becomes the sink's bucket.
     */
    public SinkProperties toSinkProperties() {
        return SinkProperties.builder()
                .loginType(loginType)
                .accessKeyId(accessKeyId)
                .accessKeySecret(accessKeySecret)
                .securityToken(securityToken)
                .encryptIv(encryptIv)
                .endpoint(endpoint)
                .regionId(regionId)
                .bucket(topicName)
                .build();
    }

    /**
     * Mutates and returns this; if anything throws, the IV is cleared and the secret stays as it
     * was, so decrypt later leaves it alone. Calling it twice encrypts the ciphertext again, and
     * one decrypt then no longer gives back the plaintext.
     */
    public CallbackProperties encrypt() {
        try {
            // 每次加密都要重新生成一个新的iv
            this.encryptIv = PasswordUtil.getSecretKeyBase64();
            PasswordUtil.EncryptEntity encryptEntity = PasswordUtil.encryptWithAes256(this.accessKeySecret, encryptIv);
            this.accessKeySecret = encryptEntity.getEncryptContent();
        } catch (Exception e) {
            this.encryptIv = null;
        }
        return this;
    }

    public void decrypt() {
        // Clearing the IV after decrypting makes a second call do nothing, instead of decrypting
        // plaintext.
        if (StringUtils.hasText(encryptIv)) {
            this.accessKeySecret = PasswordUtil.decryptWithAes256(accessKeySecret, encryptIv);
            encryptIv = null;
        }
    }

    public void validate() {
        if (!StringUtils.hasText(accessKeyId) || !StringUtils.hasText(accessKeySecret)) {
            throw new TeleportException(TeleportStatusCode.PARAM_NOT_VALID, "accessKeyId or accessKeySecret is blank");
        }
    }

}
