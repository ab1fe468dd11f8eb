/*
 * Stand-in for a StarRocks frontend, reached through JDBC the way MyBatis-Plus SqlRunner reaches it; see README,
 * Stand-ins. It understands the two statements AbstractStarRocksDataLoader sends and no other: a broker load
 * (LOAD LABEL ... WITH BROKER ...), kept as a job under its label (a label used before is refused), and the
 * lookup of a job's row in information_schema.loads by label. A job moves one state each time its row is read:
 * PENDING, LOADING, then FINISHED once every file has been read from OSS with the broker's key pair and endpoint
 * and each line parsed as a JSON object, else CANCELLED with an ERROR_MSG naming the file that failed.
 */
package com.aliyun.migration.teleport.stubs;

import com.alibaba.fastjson.JSON;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.OSSObject;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.DataSource;

public class StarRocksDataSource implements DataSource {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String PAIRS = "\\s*(?:\"[^\"]*\"\\s*=\\s*\"[^\"]*\"\\s*(?:,\\s*\"[^\"]*\"\\s*=\\s*\"[^\"]*\"\\s*)*)?";
    private static final Pattern DESC = Pattern.compile(
            "DATA INFILE \\(\"oss://([^/\"]+)/([^\"]+)\"\\) INTO TABLE (\\w+) format as \"json\"", FLAGS);
    private static final Pattern LOAD = Pattern.compile("\\s*LOAD LABEL ([\\w-]+) \\(\\s*(" + DESC + "(?:\\s*,\\s*"
            + DESC + ")*)\\s*\\)\\s*WITH\\s+BROKER\\s*\\((" + PAIRS + ")\\)\\s*PROPERTIES\\s*\\(" + PAIRS
            + "\\)\\s*;?\\s*", FLAGS);
    private static final Pattern PAIR = Pattern.compile("\"([^\"]*)\"\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern SELECT = Pattern.compile(
            "\\s*select \\* from information_schema\\.loads where LABEL\\s*=\\s*'([\\w-]*)'\\s*", FLAGS);
    private static final List<String> COLUMNS = List.of("LABEL", "STATE", "ERROR_MSG", "TRACKING_SQL");
    private static final String[] BROKER_KEYS = {"fs.oss.endpoint", "fs.oss.accessKeyId", "fs.oss.accessKeySecret"};

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private interface Calls {
        Object call(Method method, Object[] args) throws Exception;
    }

    /** A broker load: its files as {bucket, key}, and the broker properties it reads them with. */
    private static final class Job {
        private final String label;
        private final List<String[]> files = new ArrayList<>();
        private final Map<String, String> broker = new HashMap<>();
        private String state;
        private String error;

        private Job(String label) {
            this.label = label;
        }

        private synchronized List<String> read() {
            if (state == null) {
                state = "PENDING";
            } else if (state.equals("PENDING")) {
                state = "LOADING";
            } else if (state.equals("LOADING")) {
                error = readFiles();
                state = error == null ? "FINISHED" : "CANCELLED";
            }
            String tracking = error == null ? null
                    : "select tracking_log from information_schema.load_tracking_logs where label='" + label + "'";
            return Arrays.asList(label, state, error, tracking);
        }

        private String readFiles() {
            OSS oss = new OSSClientBuilder().build(broker.get(BROKER_KEYS[0]), broker.get(BROKER_KEYS[1]),
                    broker.get(BROKER_KEYS[2]));
            try {
                for (String[] file : files) {
                    try (OSSObject object = oss.getObject(file[0], file[1])) {
                        String text = new String(object.getObjectContent().readAllBytes(), StandardCharsets.UTF_8);
                        for (String line : text.split("\n")) {
                            if (!line.isBlank()) {
                                // Each line is only parsed as JSON and then dropped: no row
                                // reaches any table, whereas StarRocks writes the loaded rows into
                                // the target table.
                                JSON.parseObject(line);
                            }
                        }
                    } catch (Exception e) {
                        return "type:LOAD_RUN_FAIL; msg:oss://" + file[0] + "/" + file[1] + ": " + e.getMessage();
                    }
                }
                return null;
            } finally {
                oss.shutdown();
            }
        }
    }

    /** Runs one statement: the update count of a load, or the rows of a lookup. */
    private Object run(String sql) throws SQLException {
        Matcher load = LOAD.matcher(sql);
        if (load.matches()) {
            Job job = new Job(load.group(1));
            Matcher desc = DESC.matcher(load.group(2));
            while (desc.find()) {
                job.files.add(new String[]{desc.group(1), desc.group(2)});
            }
            Matcher pair = PAIR.matcher(load.group(load.groupCount()));
            while (pair.find()) {
                job.broker.put(pair.group(1), pair.group(2));
            }
            for (String key : BROKER_KEYS) {
                if (job.broker.get(key) == null) {
                    throw new SQLException("broker property " + key + " is missing");
                }
            }
            // Any label used before is refused, whereas StarRocks lets the label of a CANCELLED
            // job be used again.
            if (jobs.putIfAbsent(job.label, job) != null) {
                throw new SQLException("Label [" + job.label + "] has already been used.");
            }
            return 0;
        }
        Matcher select = SELECT.matcher(sql);
        if (select.matches()) {
            Job job = jobs.get(select.group(1));
            return rows(job == null ? List.of() : List.of(job.read()));
        }
        throw new SQLSyntaxErrorException("statement not understood by the StarRocks stand-in");
    }

    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(StarRocksDataSource.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> calls.call(method, args)));
    }

    private static Object unsupported(Method method) throws SQLException {
        throw new SQLFeatureNotSupportedException(method.getName());
    }

    @Override
    public Connection getConnection() {
        return proxy(Connection.class, (m, a) -> switch (m.getName()) {
            case "prepareStatement" -> statement((String) a[0]);
            case "getAutoCommit" -> true;
            case "close" -> null;
            default -> unsupported(m);
        });
    }

    private PreparedStatement statement(String sql) {
        Object[] result = new Object[1];
        return proxy(PreparedStatement.class, (m, a) -> switch (m.getName()) {
            case "execute" -> (result[0] = run(sql)) instanceof ResultSet;
            case "getResultSet" -> result[0] instanceof ResultSet ? result[0] : null;
            case "getUpdateCount" -> result[0] instanceof Integer ? result[0] : -1;
            case "close" -> null;
            default -> unsupported(m);
        });
    }

    private static ResultSet rows(List<List<String>> rows) {
        ResultSetMetaData meta = proxy(ResultSetMetaData.class, (m, a) -> switch (m.getName()) {
            case "getColumnCount" -> COLUMNS.size();
            case "getColumnLabel", "getColumnName" -> COLUMNS.get((Integer) a[0] - 1);
            case "getColumnType" -> Types.VARCHAR;
            case "getColumnClassName" -> String.class.getName();
            default -> unsupported(m);
        });
        int[] at = {-1};
        return proxy(ResultSet.class, (m, a) -> switch (m.getName()) {
            case "getMetaData" -> meta;
            case "getType" -> ResultSet.TYPE_FORWARD_ONLY;
            case "isClosed" -> false;
            case "next" -> ++at[0] < rows.size();
            case "getString" -> rows.get(at[0]).get(a[0] instanceof Integer i ? i - 1 : COLUMNS.indexOf(a[0]));
            case "close" -> null;
            default -> unsupported(m);
        });
    }

    @Override
    public Connection getConnection(String username, String password) {
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("not a wrapper");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
