/*
 * Runs each statement at the POST and stores its whole answer, which the first GET of nextUri
 * removes and returns. So there is only ever one page and no RUNNING state, unlike Presto, which
 * may spread rows over several nextUri calls.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Presto coordinator; a plain stand-in, not Presto. It speaks the client protocol that presto-jdbc
 * uses: a statement is submitted by {@code POST /v1/statement}, the first answer is QUEUED with a {@code nextUri},
 * and {@code GET nextUri} answers the columns (varchar, integer, bigint, double, boolean types) and the rows, or
 * the query error. Each statement runs on an H2 database (the JDBC URL it is started with), which a test or a run
 * fills beforehand; catalog and schema are ignored. Transaction control (START TRANSACTION, COMMIT, ROLLBACK, which
 * presto-jdbc sends when auto-commit is off) is answered with the transaction headers and runs nothing; PREPARE,
 * EXECUTE and DEALLOCATE PREPARE (how presto-jdbc runs a prepared statement) keep, run and drop the statement text.
 * Run: {@code mvn -q -pl stubs exec:java -Dstart-class=stubs.PrestoStub -Dexec.args="<port> <h2 jdbc url>"}
 */
public class PrestoStub extends StubServer {

    private final Connection database;
    private final AtomicLong queryIds = new AtomicLong();
    private final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();
    private final Map<String, String> prepared = new ConcurrentHashMap<>();

    public PrestoStub(int port, String h2Url) throws IOException, SQLException {
        super(port);
        this.database = DriverManager.getConnection(h2Url);
    }

    @Override
    public void stop() {
        super.stop();
        try {
            database.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        PrestoStub stub = new PrestoStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Presto stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + getPort() + "/v1/statement/";
        if ("POST".equals(exchange.getRequestMethod())) {
            String id = "q" + queryIds.incrementAndGet();
            String sql = new String(StubHttp.body(exchange), StandardCharsets.UTF_8).trim();
            String command = sql.toUpperCase();
            if (command.startsWith("START TRANSACTION")) {
                exchange.getResponseHeaders().set("X-Presto-Started-Transaction-Id", "t" + id);
                results.put(id, update("START TRANSACTION", "boolean", true));
            } else if (command.equals("COMMIT") || command.equals("ROLLBACK")) {
                exchange.getResponseHeaders().set("X-Presto-Clear-Transaction-Id", "true");
                results.put(id, update(command, "boolean", true));
            } else if (command.startsWith("PREPARE ")) {
                String[] parts = sql.split("\\s+", 4);
                prepared.put(parts[1], parts[3]);
                exchange.getResponseHeaders().set("X-Presto-Added-Prepare", parts[1] + "=" + URLEncoder.encode(parts[3], "UTF-8"));
                results.put(id, update("PREPARE", "boolean", true));
            } else if (command.startsWith("DEALLOCATE PREPARE ")) {
                String name = sql.split("\\s+")[2];
                prepared.remove(name);
                exchange.getResponseHeaders().set("X-Presto-Deallocated-Prepare", name);
                results.put(id, update("DEALLOCATE", "boolean", true));
            } else if (command.startsWith("EXECUTE ")) {
                String statement = prepared.get(sql.split("\\s+")[1]);
                // Values after USING are dropped and the stored text runs as written, so ?
                // placeholders reach H2 unbound, unlike Presto, which binds the values.
                results.put(id, statement == null ? run(sql) : run(statement));
            } else {
                results.put(id, run(sql));
            }
            StubHttp.json(exchange, 200, StubHttp.map("id", id, "infoUri", base + id, "nextUri", base + id + "/1",
                    "stats", StubHttp.map("state", "QUEUED")));
            return;
        }
        String id = path.substring("/v1/statement/".length()).split("/")[0];
        Map<String, Object> result = "DELETE".equals(exchange.getRequestMethod()) ? null : results.remove(id);
        if (result == null) {
            StubHttp.send(exchange, "DELETE".equals(exchange.getRequestMethod()) ? 204 : 410, "text/plain", new byte[0]);
            return;
        }
        result.put("id", id);
        result.put("infoUri", base + id);
        result.put("stats", StubHttp.map("state", result.containsKey("error") ? "FAILED" : "FINISHED"));
        StubHttp.json(exchange, 200, result);
    }

    /** Runs one statement on the database: columns and rows, an update count, or a query error. */
    private synchronized Map<String, Object> run(String sql) {
        try (Statement statement = database.createStatement()) {
            if (!statement.execute(sql)) {
                Map<String, Object> result = update(sql.split("\\s+")[0].toUpperCase(), "bigint", (long) statement.getUpdateCount());
                result.put("updateCount", (long) statement.getUpdateCount());
                return result;
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<Object> columns = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String type = prestoType(meta.getColumnType(i));
                    List<Object> arguments = "varchar".equals(type)
                            ? Collections.singletonList(StubHttp.map("kind", "LONG_LITERAL", "value", Integer.MAX_VALUE))
                            : Collections.emptyList();
                    columns.add(column(meta.getColumnLabel(i).toLowerCase(), type, arguments));
                }
                List<Object> rows = new ArrayList<>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        row.add(value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
                    }
                    rows.add(row);
                }
                return StubHttp.map("columns", columns, "data", rows);
            }
        } catch (SQLException e) {
            // Every H2 failure is reported as SYNTAX_ERROR with code 1 whatever its cause, unlike
            // Presto, whose error name and code tell the kind of failure.
            return StubHttp.map("error", StubHttp.map("message", e.getMessage(), "sqlState", e.getSQLState(),
                    "errorCode", 1, "errorName", "SYNTAX_ERROR", "errorType", "USER_ERROR"));
        }
    }

    /** Presto answers every statement with columns: an update has one "result" column. */
    private static Map<String, Object> update(String updateType, String type, Object value) {
        return StubHttp.map("updateType", updateType, "columns", Collections.singletonList(column("result", type, Collections.emptyList())),
                "data", Collections.singletonList(Collections.singletonList(value)));
    }

    private static Map<String, Object> column(String name, String type, List<Object> arguments) {
        return StubHttp.map("name", name, "type", type, "typeSignature", StubHttp.map("rawType", type,
                "typeArguments", Collections.emptyList(), "literalArguments", Collections.emptyList(), "arguments", arguments));
    }

    private static String prestoType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "integer";
            case Types.BIGINT:
                return "bigint";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DECIMAL:
            // DECIMAL and NUMERIC columns come back as double, unlike Presto, which has its own
            // decimal type.
            case Types.NUMERIC:
                return "double";
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "varchar";
        }
    }
}
