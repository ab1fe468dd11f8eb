/*
 * Loads JSON objects from an OSS bucket into StarRocks tables through one Broker Load job, then
 * polls information_schema.loads until that job finishes, is cancelled or runs out of attempts. A
 * subclass maps each target table to an object key, and only keys whose object exists go into the
 * job. init must run before load, because load reads the OSS settings it stores. The returned SQL
 * shows placeholders in place of the access keys.
 */
package com.aliyun.migration.teleport.cloud.data.loader;

import com.aliyun.migration.teleport.cloud.client.DataLoader;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.oss.OssClient;
import com.aliyun.migration.teleport.cloud.utils.IdGenerator;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.baomidou.mybatisplus.extension.toolkit.SqlRunner;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractStarRocksDataLoader<T> implements DataLoader<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractStarRocksDataLoader.class);

    /**
     * Placeholders in order: label, the joined data clauses, access key id, access key secret and
     * endpoint; StarRocks reads the timeout in seconds, so a job may run for up to an hour.
     */
    private static final String MULTI_BROKER_LOAD_SQL = """
            LOAD LABEL %s (
                      %s
                    )
                    WITH
                      BROKER (
                        "fs.oss.accessKeyId" = "%s",
                        "fs.oss.accessKeySecret" = "%s",
                        "fs.oss.endpoint" = "%s"
                      )
                      PROPERTIES
                      (
                          "timeout" = "3600"
                      );""";

    private static final String BROKER_LOAD_DATA_DESC = "DATA INFILE (\"%s\") INTO TABLE %s format as \"json\"";
    private static final String OSS_PROTOCOL = "oss://";

    protected SinkProperties ossProperties;
    /**
     * Base delay and poll count for waitLoadSuccess; with the defaults the waits between 10 polls
     * are 1s, 2s, 4s up to 256s, 511 seconds in all.
     */
    protected int delayIntervalMs;
    protected int maxAttempts;

    @Override
    public void init(SinkProperties ossProperties) {
        this.ossProperties = ossProperties;
        this.maxAttempts = 10;
        this.delayIntervalMs = 1000;
    }

    /**
     * Keys are target table names; values are object keys relative to the bucket, since the bucket
     * is prefixed later.
     */
    public abstract Map<String, String> getTableObjectPathMapping(T t);

    @Override
    public String load(T t, String uid, String taskPrefix) {
        // The client is closed in finally even if an existence check throws, and before the long
        // submit-and-poll phase starts.
        OssClient ossClient = new OssClient(ossProperties);
        List<String> dataDescList;
        try {
            dataDescList = getValidateDataDescList(getTableObjectPathMapping(t),
                    ossProperties.getBucket(), uid, ossClient);
        } finally {
            ossClient.close();
        }
        // With no table's object in the bucket there is nothing to load: no job is submitted and
        // null is returned.
        if (dataDescList.isEmpty()) {
            return null;
        }
        // A null or blank prefix becomes empty; the UUID suffix gives each call its own label,
        // which is also the key used when polling.
        String prefix = "";
        if (StringUtils.hasText(taskPrefix)) {
            prefix = taskPrefix;
        }
        String label = prefix + IdGenerator.generateUUID();
        String loadSQL = multiBrokerLoad(label, dataDescList);
        // Blocks until the job finishes, and throws if it is cancelled, not found, still
        // unfinished after all polls, or the wait is interrupted.
        waitLoadSuccess(label);
        return loadSQL;
    }


    /**
     * Keeps the map's iteration order; each object is checked with the caller's uid before it
     * becomes a data clause.
     */
    private List<String> getValidateDataDescList(Map<String, String> tableObjectMapping, String ossBucket,
                                                 String uid, OssClient ossClient) {
        return tableObjectMapping.entrySet().stream()
                .filter(entry -> ossClient.isFileExists(entry.getValue(), uid))
                .map(entry -> String.format(BROKER_LOAD_DATA_DESC, OSS_PROTOCOL + ossBucket + "/" + entry.getValue(),
                        entry.getKey()))
                .toList();
    }

    private String multiBrokerLoad(String label, List<String> dataDescList) {
        String dataDesc = String.join(",\n", dataDescList);
        String sql = MULTI_BROKER_LOAD_SQL.formatted(label, dataDesc, ossProperties.getAccessKeyId(),
                ossProperties.getAccessKeySecret(), ossProperties.getEndpoint());
        // A second rendering replaces the credentials with placeholders so that neither the log
        // nor the return value holds them.
        String sqlLog = MULTI_BROKER_LOAD_SQL.formatted(label, dataDesc, "${accessKeyId}", "${accessKeySecret}",
                ossProperties.getEndpoint());
        log.info("[BrokerLoad] SQL:{}", sqlLog);
        // The submitted SQL carries the real keys; the job then runs in the background, which is
        // why its state has to be polled.
        SqlRunner.db().update(sql);
        return sqlLog;
    }

    private void waitLoadSuccess(String label) {
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            List<Map<String, Object>> loads = getLoads(label);
            // An empty result means no job is registered under the label, so the method fails at
            // once instead of retrying.
            if (CollectionUtils.isEmpty(loads)) {
                log.error("[BrokerLoad] load empty, label={}", label);
                throw new TeleportException(TeleportStatusCode.SR_BROKER_LOAD_EMPTY);
            }
            // The first row in FINISHED or CANCELLED state decides the outcome; PENDING, QUEUEING,
            // LOADING and PREPARED fall through to another poll.
            for (Map<String, Object> load : loads) {
                String state = (String) load.get("STATE");
                if (StarRocksLoadStatus.isSuccess(state)) {
                    log.info("[BrokerLoad] load success, label={}", label);
                    return;
                } else if (StarRocksLoadStatus.isFailed(state)) {
                    String message = (String) load.get("ERROR_MSG");
                    String trackSql = (String) load.get("TRACKING_SQL");
                    log.error("[BrokerLoad] load failed, message: {}, trackingSql: {}", message, trackSql);
                    throw new TeleportException(TeleportStatusCode.SR_BROKER_LOAD_FAILED, message);
                }
            }

            // No sleep follows the last poll, so the timeout is thrown right after the final
            // check.
            if (attempt < maxAttempts - 1) {
                // Exponential backoff: attempt 3 with a 1000 ms base waits 2^3 * 1000 = 8000 ms;
                // the product is computed as a long.
                long delay = (long) Math.pow(2, attempt) * delayIntervalMs;
                log.info("[BrokerLoad] attempt {}/{} failed, waiting {}ms before retry", attempt + 1, maxAttempts, delay);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping the exception, so callers can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    log.error("[BrokerLoad] interrupted during retry delay", e);
                    throw new TeleportException(TeleportStatusCode.SR_LOAD_INTERRUPT, e);
                }
            }
        }
        // Reached when every poll saw only non-terminal states; if maxAttempts is zero or
        // negative, the loop never runs and this throws without querying.
        String errorMsg = "[BrokerLoad] load check failed after " + maxAttempts + " attempts";
        log.error(errorMsg);
        throw new TeleportException(TeleportStatusCode.SR_BROKER_LOAD_TIMEOUT);
    }

    private List<Map<String, Object>> getLoads(String label) {
        // The label goes in as the {0} parameter rather than being spliced into the SQL text.
        List<Map<String, Object>> loads = SqlRunner.db().selectList(
                "select * from information_schema.loads where LABEL={0}", label);
        if (CollectionUtils.isEmpty(loads)) {
            return List.of();
        }
        return loads;
    }

    public void setOssProperties(SinkProperties ossProperties) {
        this.ossProperties = ossProperties;
    }

    public SinkProperties getOssProperties() {
        return this.ossProperties;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getMaxAttempts() {
        return this.maxAttempts;
    }

    public void setDelayIntervalMs(int delayIntervalMs) {
        this.delayIntervalMs = delayIntervalMs;
    }

    public int getDelayIntervalMs() {
        return this.delayIntervalMs;
    }

    /**
     * Only FINISHED and CANCELLED count as terminal; both checks compare by name, so a null state
     * is neither.
     */
    public enum StarRocksLoadStatus {
        PENDING, QUEUEING, LOADING, PREPARED, FINISHED, CANCELLED;

        public static boolean isFailed(String status) {
            return CANCELLED.name().equals(status);
        }

        public static boolean isSuccess(String status) {
            return FINISHED.name().equals(status);
        }
    }
}
