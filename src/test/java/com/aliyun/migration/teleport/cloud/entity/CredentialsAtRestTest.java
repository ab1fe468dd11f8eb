/*
 * Checks how SinkProperties, CallbackProperties and MetaProfilingCmd treat stored secrets. It
 * covers encrypt and decrypt round trips, including through toCallbackProperties and
 * toSinkProperties, what encrypt does when there is nothing to encrypt, and decryption with a
 * swapped encryptIv. It also covers the key-pair checks in validate, that only password-named
 * datasource properties are encrypted, and the order in which MetaProfilingCmd.validate reports
 * missing parts.
 */
package com.aliyun.migration.teleport.cloud.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.dto.agent.cmd.StartMetaDiscoveryCmd;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CredentialsAtRestTest {

    private static SinkProperties sink() {
        return SinkProperties.builder().loginType(CloudAccessType.STS).accessKeyId("id").accessKeySecret("secret")
                .securityToken("token").endpoint("oss-cn-hangzhou.aliyuncs.com").regionId("cn-hangzhou")
                .bucket("bucket").build();
    }

    private static void assertCode(TeleportStatusCode code, Runnable call) {
        assertEquals(code, assertThrows(TeleportException.class, call::run).getStatusCode());
    }

    @Test
    void sinkAndCallbackEncryptThenDecryptAcrossConversions() {
        // encrypt returns the SinkProperties, so calls chain; the secret is replaced by cipher
        // text.
        SinkProperties sink = sink().encrypt();
        assertNotEquals("secret", sink.getAccessKeySecret());
        CallbackProperties callback = sink.toCallbackProperties();
        // In the conversion the bucket becomes the callback's topic name.
        assertEquals("bucket", callback.getTopicName());
        callback.decrypt();
        assertEquals("secret", callback.getAccessKeySecret());
        // decrypt clears encryptIv, which is why a second decrypt leaves the plain secret as it
        // is.
        assertNull(callback.getEncryptIv());
        callback.decrypt();
        assertEquals("secret", callback.getAccessKeySecret());

        SinkProperties back = callback.encrypt().toSinkProperties();
        assertEquals("bucket", back.getBucket());
        back.decrypt();
        assertEquals("secret", back.getAccessKeySecret());

        // With no secret set, encrypt leaves encryptIv null.
        SinkProperties nothingToEncrypt = SinkProperties.builder().accessKeyId("id").build().encrypt();
        assertNull(nothingToEncrypt.getEncryptIv());
        SinkProperties tampered = sink().encrypt();
        // An encryptIv from a different encrypt call doesn't match this cipher text, so decrypt
        // throws.
        tampered.setEncryptIv(sink().encrypt().getEncryptIv());
        assertThrows(RuntimeException.class, tampered::decrypt);
    }

    @Test
    void validateNeedsTheKeyPair() {
        // A full key pair passes both as a sink and after conversion; one half alone fails with
        // PARAM_NOT_VALID.
        sink().validate();
        sink().toCallbackProperties().validate();
        assertCode(TeleportStatusCode.PARAM_NOT_VALID, () -> SinkProperties.builder().accessKeyId("id").build().validate());
        assertCode(TeleportStatusCode.PARAM_NOT_VALID, () -> CallbackProperties.builder().accessKeySecret("s").build().validate());
    }

    @Test
    void metaProfilingCmdEncryptsOnlyPasswords() {
        MetaProfilingCmd cmd = new MetaProfilingCmd();
        cmd.setCmd(new StartMetaDiscoveryCmd());
        cmd.getCmd().setDatasource(new StartMetaDiscoveryCmd.Datasource());
        cmd.getCmd().getDatasource().setProperties(Map.of("jdbcPassword", "pw", "user", "u"));
        // Only entries whose key isPasswordKey accepts change, and an encryptIv entry is added to
        // the map.
        cmd.encryptDatasource();
        Map<String, String> stored = cmd.getCmd().getDatasource().getProperties();
        assertNotEquals("pw", stored.get("jdbcPassword"));
        assertEquals("u", stored.get("user"));
        cmd.decryptDatasource();
        // After decrypt the password is back in plain text and encryptIv stays in the map, unlike
        // the sink, where decrypt clears it.
        assertEquals(Map.of("jdbcPassword", "pw", "user", "u", "encryptIv", stored.get("encryptIv")),
                cmd.getCmd().getDatasource().getProperties());

        // A password value that isn't valid Base64 fails decryption and is reported as
        // ENCRYPT_ERROR.
        cmd.getCmd().getDatasource().setProperties(Map.of("password", "not-base64!", "encryptIv", stored.get("encryptIv")));
        assertCode(TeleportStatusCode.ENCRYPT_ERROR, cmd::decryptDatasource);
    }

    @Test
    void metaProfilingCmdValidatesInOrder() {
        MetaProfilingCmd cmd = new MetaProfilingCmd();
        // Checks run in a fixed order: userId, sinkProperties (first missing, then invalid), then
        // cmd, datasource and metaVersion; each part is filled in before the next failure can
        // show.
        assertCode(TeleportStatusCode.PARAM_LACK_ERROR, cmd::validate);
        cmd.setUserId("u1");
        assertCode(TeleportStatusCode.PARAM_LACK_ERROR, cmd::validate);
        cmd.setSinkProperties(SinkProperties.builder().build());
        assertCode(TeleportStatusCode.PARAM_NOT_VALID, cmd::validate);
        cmd.setSinkProperties(sink());
        TeleportException noCmd = assertThrows(TeleportException.class, cmd::validate);
        cmd.setCmd(new StartMetaDiscoveryCmd());
        TeleportException noDatasource = assertThrows(TeleportException.class, cmd::validate);
        cmd.getCmd().setDatasource(new StartMetaDiscoveryCmd.Datasource());
        TeleportException noVersion = assertThrows(TeleportException.class, cmd::validate);
        cmd.getCmd().setMetaVersion("v1");
        cmd.validate();
        // The messages are compared only after the last validate passes; each one ends with the
        // name of the missing part.
        assertEquals(true, noCmd.getMessage().endsWith("startMetaDiscoveryCmd is null"));
        assertEquals(true, noDatasource.getMessage().endsWith("dataSource is null"));
        assertEquals(true, noVersion.getMessage().endsWith("metaVersion is null"));
    }
}
