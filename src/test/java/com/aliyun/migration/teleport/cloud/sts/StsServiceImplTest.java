/*
 * Checks StsServiceImpl's two ways to get a session credential from an StsServer started once for
 * the class. getSTSUserInfo is an AssumeRole call for the service's own uid, and
 * getSLRUserInfo4DataWorks uses a service-linked role for a tenant. Both take properties from
 * PropertiesBuilder with only the STS endpoint redirected. The tests expect a credential that is
 * well formed and not yet expired. Failures must map to STS_ERROR or STS_NO_PERMISSION, depending
 * on the text of the error each SDK raises.
 */
package com.aliyun.migration.teleport.cloud.sts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.cloud.entity.SecurityUserInfo;
import com.aliyun.migration.teleport.cloud.entity.StsProperties;
import com.aliyun.migration.teleport.cloud.service.PropertiesBuilder;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.stubs.StsServer;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StsServiceImplTest {
    private static StsServer sts;
    /**
     * JUnit makes a new test instance per method, so each test gets its own StsServiceImpl.
     */
    private final StsServiceImpl service = new StsServiceImpl();

    @BeforeAll
    static void start() {
        sts = StsServer.start();
    }

    @AfterAll
    static void stop() {
        sts.close();
    }

    private static StsProperties assumeRole(String endpoint) {
        StsProperties properties = PropertiesBuilder.buildStsProperties("cn-hangzhou");
        properties.setStsEndpoint(endpoint);
        return properties;
    }

    private static StsProperties serviceRole(String tenant, String endpoint) {
        StsProperties properties = PropertiesBuilder.buildSlrProperties4DataWorks(tenant, "cn-hangzhou");
        properties.setStsEndpoint(endpoint);
        return properties;
    }

    /**
     * The expiry must be an ISO-8601 instant that Instant.parse accepts and that lies in the
     * future.
     */
    private static void assertIssued(String uid, SecurityUserInfo user) {
        assertEquals(uid, user.getUid());
        assertTrue(user.getAccessKeyId().startsWith("STS."));
        assertNotNull(user.getAccessKeySecret());
        assertNotNull(user.getSessionToken());
        assertTrue(Instant.parse(user.getExpireTime()).isAfter(Instant.now()));
    }

    private static void assertFails(TeleportStatusCode code, Function<StsProperties, SecurityUserInfo> job, StsProperties properties) {
        assertEquals(code, assertThrows(TeleportException.class, () -> job.apply(properties)).getStatusCode());
    }

    @Test
    void assumeRoleGivesCredentialsForEightHours() {
        SecurityUserInfo user = service.getSTSUserInfo(assumeRole(sts.endpoint()));

        assertIssued("1000000000000001", user);
        Duration ahead = Duration.between(Instant.now(), Instant.parse(user.getExpireTime()));
        // Allows 60 s of drift between the server issuing the credential and this check.
        assertTrue(Duration.ofHours(8).minus(ahead).abs().getSeconds() < 60, ahead.toString());
    }

    @Test
    void serviceRoleThroughAklessArnOrKeyPair() {
        StsProperties akless = serviceRole("2000000000000002", sts.endpoint());
        assertIssued("2000000000000002", service.getSLRUserInfo4DataWorks(akless));

        StsProperties keyPair = serviceRole("2000000000000002", sts.endpoint());
        // The akless factory refuses a blank ARN, so the service must still issue credentials for
        // the tenant without it.
        keyPair.setAklessRamRoleArn("");
        assertIssued("2000000000000002", service.getSLRUserInfo4DataWorks(keyPair));
    }

    @Test
    void unknownRoleIsClassifiedByTheErrorText() {
        // An unknown role name is expected to fail as the general STS_ERROR, and a tenant the
        // server refuses as STS_NO_PERMISSION.
        StsProperties unknown = assumeRole(sts.endpoint());
        unknown.setStsRole("no-such-role");
        // The tea client's message holds STS's Message and request id, not the code EntityNotExist.Role.
        assertFails(TeleportStatusCode.STS_ERROR, service::getSTSUserInfo, unknown);
        // aliyun-java-sdk-core's message starts with the code.
        assertFails(TeleportStatusCode.STS_NO_PERMISSION, service::getSLRUserInfo4DataWorks, serviceRole("3000000000000003", sts.endpoint()));
    }

    @Test
    void endpointWithNothingListeningIsStsError() {
        String closed;
        // try-with-resources closes the server at once, leaving an endpoint with nothing
        // listening. Both calls must then report STS_ERROR.
        try (StsServer gone = StsServer.start()) {
            closed = gone.endpoint();
        }
        assertFails(TeleportStatusCode.STS_ERROR, service::getSTSUserInfo, assumeRole(closed));
        assertFails(TeleportStatusCode.STS_ERROR, service::getSLRUserInfo4DataWorks, serviceRole("2000000000000002", closed));
    }
}
