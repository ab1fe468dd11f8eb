/*
 * Tests the StarRocks broker-load builder against a local OSS server and a StarRocks data source.
 * Three objects are uploaded once, and MyBatis-Plus is wired so SqlRunner can read the load state.
 * Each test builds a TableLoader that maps table names to export/TABLE.json keys. The checks cover
 * which tables reach the LOAD statement, that credentials stay as placeholders, how the label is
 * formed, and how failed or unfinished jobs are reported.
 */
package com.aliyun.migration.teleport.cloud.data.loader;

import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.oss.OssClient;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.stubs.OssServer;
import com.aliyun.migration.teleport.stubs.StarRocksDataSource;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder;
import com.baomidou.mybatisplus.core.toolkit.GlobalConfigUtils;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.baomidou.mybatisplus.extension.toolkit.SqlRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.mapping.Environment;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.transaction.SpringManagedTransactionFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractStarRocksDataLoaderTest {

    /**
     * Captures the token between "LOAD LABEL " and " (", for example nightly_ followed by 32 hex
     * digits.
     */
    private static final Pattern LABEL = Pattern.compile("LOAD LABEL (\\S+) \\(");

    private static OssServer oss;

    /** The caller's loader: each table's rows are exported to export/TABLE.json. */
    static class TableLoader extends AbstractStarRocksDataLoader<List<String>> {
        @Override
        public Map<String, String> getTableObjectPathMapping(List<String> tables) {
            Map<String, String> mapping = new LinkedHashMap<>();
            tables.forEach(table -> mapping.put(table, "export/" + table + ".json"));
            return mapping;
        }
    }

    @BeforeAll
    static void start() {
        oss = OssServer.start();
        // As the host application wires MyBatis-Plus (its session factory bean also sets SqlHelper.FACTORY).
        MybatisConfiguration configuration = new MybatisConfiguration(
                new Environment("starrocks", new SpringManagedTransactionFactory(), new StarRocksDataSource()));
        // Turns on SqlRunner, which the assertions use to query information_schema.loads.
        GlobalConfigUtils.getGlobalConfig(configuration).setEnableSqlRunner(true);
        // Set before any test runs, because SqlRunner.db() in the assertions needs a session
        // factory.
        SqlHelper.FACTORY = new MybatisSqlSessionFactoryBuilder().build(configuration);
        OssClient client = new OssClient(properties());
        // orders has two rows and users one; no object is uploaded for a table named missing.
        client.simpleUploadObject("export/orders.json", "{\"id\":1,\"total\":9.5}\n{\"id\":2,\"total\":3}\n", "u1");
        client.simpleUploadObject("export/users.json", "{\"id\":7,\"name\":\"li\"}\n", "u1");
        // This object holds CSV text, not JSON, so a JSON load of it fails; the failure test
        // depends on that.
        client.simpleUploadObject("export/broken.json", "id,name\n7,li\n", "u1");
        client.close();
    }

    @AfterAll
    static void stop() {
        oss.close();
    }

    private static SinkProperties properties() {
        return SinkProperties.builder().loginType(CloudAccessType.AK).accessKeyId("oss-ak-id")
                .accessKeySecret("oss-ak-secret").endpoint(oss.endpoint()).bucket("lhm-export").build();
    }

    private static TableLoader loader() {
        TableLoader loader = new TableLoader();
        loader.init(properties());
        // Cuts the loader's delay interval to 1 ms so the tests don't spend time waiting.
        loader.setDelayIntervalMs(1);
        return loader;
    }

    private static String label(String sql) {
        Matcher matcher = LABEL.matcher(sql);
        // If no label is found, the assertion message is the whole SQL, which shows what was
        // built.
        assertTrue(matcher.find(), sql);
        return matcher.group(1);
    }

    @Test
    void loadsTheTablesWhoseObjectsExist() {
        // missing sits between two real tables, so the test also checks that skipping it keeps the
        // order of the others and the comma joining them.
        String sql = loader().load(List.of("orders", "missing", "users"), "u1", "nightly_");

        assertTrue(sql.contains("DATA INFILE (\"oss://lhm-export/export/orders.json\") INTO TABLE orders format as \"json\",\n"
                + "DATA INFILE (\"oss://lhm-export/export/users.json\") INTO TABLE users format as \"json\""), sql);
        assertFalse(sql.contains("missing"), sql);
        assertTrue(sql.contains("\"fs.oss.accessKeyId\" = \"${accessKeyId}\""), sql);
        assertTrue(sql.contains("\"fs.oss.accessKeySecret\" = \"${accessKeySecret}\""), sql);
        // The real key values from properties() never appear; the SQL carries ${accessKeyId} and
        // ${accessKeySecret} placeholders instead.
        assertFalse(sql.contains("oss-ak-"), sql);
        String label = label(sql);
        // The label is the given prefix plus 32 lowercase hex digits, the shape
        // IdGenerator.generateUUID gives.
        assertTrue(label.matches("nightly_[0-9a-f]{32}"), label);
        // The state is read right after load returns, and it is expected to be FINISHED already.
        assertEquals("FINISHED", SqlRunner.db()
                .selectOne("select * from information_schema.loads where LABEL={0}", label).get("STATE"));
    }

    @Test
    void labelsTheJobWithABareUuidWithoutPrefix() {
        // A null prefix yields only the 32 hex digits, with no "null" text in front.
        assertTrue(label(loader().load(List.of("users"), "u1", null)).matches("[0-9a-f]{32}"));
    }

    @Test
    void failsWhenTheJobIsCancelledOrStillRunning() {
        // users loads but broken does not, so the whole job fails, and the message names the
        // broken object's OSS path.
        TeleportException failed = assertThrows(TeleportException.class,
                () -> loader().load(List.of("users", "broken"), "u1", "t_"));
        assertEquals(TeleportStatusCode.SR_BROKER_LOAD_FAILED, failed.getStatusCode());
        assertTrue(failed.getMessage().contains("oss://lhm-export/export/broken.json"), failed.getMessage());

        TableLoader impatient = loader();
        // With a single attempt the loader stops while the job still counts as running, and
        // reports the timeout code rather than returning.
        impatient.setMaxAttempts(1);
        TeleportException timeout = assertThrows(TeleportException.class,
                () -> impatient.load(List.of("users"), "u1", "t_"));
        assertEquals(TeleportStatusCode.SR_BROKER_LOAD_TIMEOUT, timeout.getStatusCode());
    }
}
