/*
 * Drives OssClient against a local OSS server with two clients on one bucket. ak logs in with a
 * plain key pair, and sts logs in with a token and a secret encrypted by SinkProperties.encrypt.
 * The tests mix the two so that a write through one login is often read back through the other.
 * They cover uploads with and without metadata, ordered appends, file and stream uploads, reads of
 * text, lines and multipart files, paged listing and deletion, signed links, post policies and
 * tags. Each test uses its own key prefix because the server and clients live for the whole class.
 */
package com.aliyun.migration.teleport.cloud.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.entity.TeleportOssAccountVO;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.stubs.OssServer;
import com.aliyun.oss.OSSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OssClientTest {

    /**
     * The non-ASCII letters and the newline check that text survives UTF-8 round trips and line
     * splitting.
     */
    private static final String TEXT = "héllo wörld\nzweite Zeile";
    private static OssServer server;
    /** AK login, and STS login with its secret encrypted as PropertiesBuilder makes it. */
    private static OssClient ak;
    /**
     * Both clients are shared by every test and closed only in stop.
     */
    private static OssClient sts;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        server = OssServer.start();
        ak = new OssClient(properties(CloudAccessType.AK, server.endpoint(), null));
        // sts has to decrypt its secret before it signs anything; the post-policy test checks this
        // by verifying the signature with the plain secret.
        sts = new OssClient(properties(CloudAccessType.STS, server.endpoint(), "sts-token").encrypt());
    }

    @AfterAll
    static void stop() {
        ak.close();
        sts.close();
        server.close();
    }

    private static SinkProperties properties(CloudAccessType type, String endpoint, String token) {
        return SinkProperties.builder().loginType(type).accessKeyId("oss-ak-id").accessKeySecret("oss-ak-secret")
                .securityToken(token).endpoint(endpoint).bucket("lhm-test").build();
    }

    private static String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    @Test
    void uploadsObjectsWithAndWithoutUserMetadata() throws Exception {
        ak.simpleUploadObject("up/plain.txt", TEXT, "u1");
        sts.simpleUploadObject("up/meta.txt", "m", Map.of("owner", "lhm"), "u1");
        String local = dir.resolve("plain.txt").toString();
        // An object uploaded without metadata comes back with an empty user-metadata map, not
        // null.
        assertTrue(sts.simpleDownloadFile("up/plain.txt", local, "u1").getUserMetadata().isEmpty());
        assertEquals(TEXT, Files.readString(Path.of(local)));
        assertEquals(Map.of("owner", "lhm"),
                ak.simpleDownloadFile("up/meta.txt", dir.resolve("meta.txt").toString(), "u1").getUserMetadata());
    }

    @Test
    void appendsPiecesInOrderFromListAndIterator() throws Exception {
        sts.simpleUploadList("append/list.txt", List.of("é1\n", "2\n", "3"), "u1");
        List<String> lines = new ArrayList<>();
        // Lines come back without their newline, and the last piece still counts as a line even
        // though it has no newline.
        ak.simpleReadline("append/list.txt", lines::add, "u1");
        assertEquals(List.of("é1", "2", "3"), lines);
        ak.uploadIterator("append/iter.txt", List.of("a", "ö", "c").iterator(), "u1");
        assertEquals("aöc", ak.simpleReadText("append/iter.txt", "u1"));
        // Each call starts at position 0, so appending to an existing object is refused.
        OSSException e = assertThrows(OSSException.class, () -> ak.simpleUploadList("append/list.txt", List.of("4"), "u1"));
        assertEquals("PositionNotEqualToLength", e.getErrorCode());
        ak.simpleUploadList("append/none.txt", List.of(), "u1");
        // An empty list writes nothing, so no object is created.
        assertFalse(ak.isFileExists("append/none.txt", "u1"));
    }

    @Test
    void uploadsFilesAndStreams() throws Exception {
        // Even a small file goes through the multipart path and comes back whole.
        ak.uploadMultiPartFile("files/part.txt", file("part.txt", TEXT), "u1");
        assertEquals(TEXT, sts.simpleReadText("files/part.txt", "u1"));
        sts.simpleUploadFile("files/whole.txt", file("whole.txt", "whole"), "u1");
        assertEquals("whole", ak.simpleReadText("files/whole.txt", "u1"));
        ak.simpleUploadStream("files/in.txt", new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), "u1");
        assertEquals(TEXT, ak.simpleReadText("files/in.txt", "u1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("buffered".getBytes(StandardCharsets.UTF_8));
        // The ByteArrayOutputStream overload uploads the bytes written to it so far.
        ak.simpleUploadStream("files/out.txt", out, "u1");
        assertEquals("buffered", ak.simpleReadText("files/out.txt", "u1"));
    }

    @Test
    void readsTextLinesAndMultipartFiles() throws Exception {
        ak.simpleUploadObject("read/a.txt", TEXT, "u1");
        // A key ending in "/" reads as empty text, while a missing file key throws NoSuchKey.
        assertEquals("", ak.simpleReadText("read/", "u1"));
        assertEquals("NoSuchKey",
                assertThrows(OSSException.class, () -> ak.simpleReadText("read/missing.txt", "u1")).getErrorCode());
        List<String> lines = new ArrayList<>();
        // On a missing key, simpleReadline never calls the consumer and doesn't throw, unlike
        // simpleReadText.
        sts.simpleReadline("read/missing.txt", lines::add, "u1");
        assertTrue(lines.isEmpty());
        String local = dir.resolve("a.txt").toString();
        var multipart = ak.convertToMultipartFile("read/a.txt", local, "u1");
        // The multipart file takes its name from the last part of the key, and the local copy is
        // deleted once it has been read in.
        assertEquals("a.txt", multipart.getOriginalFilename());
        assertEquals(TEXT, new String(multipart.getBytes(), StandardCharsets.UTF_8));
        assertFalse(Files.exists(Path.of(local)));
    }

    @Test
    void listsOverPagesAndDeletes() throws Exception {
        // 105 keys is more than the default page of 100, so listing has to go past the first page.
        List<String> keys = IntStream.range(0, 105).mapToObj(i -> String.format("many/%03d.txt", i)).toList();
        keys.forEach(k -> ak.simpleUploadObject(k, k, "u1"));
        // The space, + and & check that such keys survive listing and batch deletion.
        ak.simpleUploadObject("many/a b+c&d.txt", "x", "u1");
        // This key shares the text "many" but not the prefix "many/", so it must stay out of both
        // the listing and deleteDirectory.
        ak.simpleUploadObject("manyother.txt", "x", "u1");
        List<String> listed = sts.listObjectNames("many/", "u1");
        assertEquals(106, listed.size());
        // Listing is in key order: the zero-padded numbered keys sort before "many/a b+c&d.txt".
        assertEquals(keys, listed.subList(0, 105));
        assertTrue(ak.isFileExists("many/000.txt", "u1"));
        ak.deleteFile("many/000.txt", "u1");
        assertFalse(ak.isFileExists("many/000.txt", "u1"));
        ak.deleteMultiFiles(List.of("many/001.txt", "many/a b+c&d.txt"), "u1");
        // With 000, 001 and the special key gone, keys 002 through 104 remain.
        assertEquals(keys.subList(2, 105), ak.listObjectNames("many/", "u1"));
        sts.deleteDirectory("many/", "u1");
        assertTrue(ak.listObjectNames("many/", "u1").isEmpty());
        assertTrue(ak.isFileExists("manyother.txt", "u1"));
    }

    @Test
    void downloadLinksServeTheObjectAndSwitchHostForm() throws Exception {
        ak.simpleUploadObject("links/a.txt", TEXT, "u1");
        // On the local endpoint both flags give a path-style link that downloads the object.
        for (boolean toPublic : new boolean[] {true, false}) {
            String link = sts.getDownloadUrl("links/a.txt", toPublic);
            assertTrue(link.startsWith(server.endpoint() + "/lhm-test/links/a.txt?"), link);
            try (InputStream in = new URL(link).openStream()) {
                assertEquals(TEXT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        OssClient internal = new OssClient(properties(CloudAccessType.AK, "oss-cn-hangzhou-internal.aliyuncs.com", null));
        OssClient external = new OssClient(properties(CloudAccessType.AK, "oss-cn-hangzhou.aliyuncs.com", null));
        // On public-style endpoints the flag switches hosts: asking for public drops "-internal"
        // and asking for private adds it, with the bucket moved into the host name.
        assertTrue(internal.getDownloadUrl("a.txt", true).startsWith("http://lhm-test.oss-cn-hangzhou.aliyuncs.com/a.txt?"));
        assertTrue(external.getDownloadUrl("a.txt", false)
                .startsWith("http://lhm-test.oss-cn-hangzhou-internal.aliyuncs.com/a.txt?"));
        internal.close();
        external.close();
    }

    @Test
    void postPolicyFillsEveryFieldSignedWithTheDecryptedSecret() throws Exception {
        TeleportOssAccountVO vo = sts.getPostObjectPolicy("uploads/u1/");
        assertEquals("oss-ak-id", vo.getAk());
        assertEquals("sts-token", vo.getSecurityToken());
        assertEquals(server.endpoint(), vo.getEndpoint());
        assertEquals("lhm-test", vo.getBucket());
        assertEquals("uploads/u1/", vo.getDir());
        // expire is in epoch seconds, so it is compared with milliseconds divided by 1000.
        assertTrue(vo.getExpire() > System.currentTimeMillis() / 1000);
        // The policy is Base64 JSON; escaped slashes are turned back into "/" before searching for
        // the starts-with condition that limits keys to the directory.
        String policy = new String(Base64.getDecoder().decode(vo.getPolicy()), StandardCharsets.UTF_8).replace("\\/", "/");
        assertTrue(policy.contains("[\"starts-with\",\"$key\",\"uploads/u1/\"]"), policy);
        // The signature must equal the Base64 of an HMAC-SHA1 over the Base64 policy text, keyed
        // with the plain secret, which shows sts decrypted its secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("oss-ak-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(vo.getPolicy().getBytes(StandardCharsets.UTF_8))),
                vo.getSignature());
    }

    @Test
    void tagsAreSetReplacedAndReadBack() {
        ak.simpleUploadObject("tags/a.txt", "x", "u1");
        ak.setObjectTagging("tags/a.txt", Map.of("stage", "raw", "owner", "lhm"));
        assertEquals(Map.of("stage", "raw", "owner", "lhm"), sts.getObjectTagging("tags/a.txt", "u1"));
        // Setting a single tag replaces the whole tag set, so owner is gone afterwards.
        sts.setSingleObjectTag("tags/a.txt", "stage", "done");
        assertEquals(Map.of("stage", "done"), ak.getObjectTagging("tags/a.txt", "u1"));
        assertEquals("done", ak.getSingleObjectTag("tags/a.txt", "stage", "u1"));
        assertNull(ak.getSingleObjectTag("tags/a.txt", "owner", "u1"));
        // On a missing object, both setting and reading tags are wrapped as OSS_REQUEST_ERROR,
        // unlike text reads, which let OSSException through.
        for (Runnable call : List.<Runnable>of(() -> ak.setSingleObjectTag("tags/none.txt", "k", "v"),
                () -> ak.getObjectTagging("tags/none.txt", "u1"))) {
            TeleportException e = assertThrows(TeleportException.class, call::run);
            assertEquals(TeleportStatusCode.OSS_REQUEST_ERROR, e.getStatusCode());
        }
    }
}
