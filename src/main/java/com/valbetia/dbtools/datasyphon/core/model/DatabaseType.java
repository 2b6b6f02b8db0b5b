/*
 * Lists each supported engine with its display name, driver class and default port, and turns
 * host, port and database into the engine's JDBC URL. The display name doubles as toString, so UI
 * lists show it directly.
 */
package com.valbetia.dbtools.datasyphon.core.model;

/**
 * The database engines the program copies between, with their JDBC driver, default port and URL
 * form. The engine combo shows each constant by its display name.
 */
public enum DatabaseType {
    ORACLE("Oracle", "oracle.jdbc.OracleDriver", 1521),
    MYSQL("MySQL", "com.mysql.cj.jdbc.Driver", 3306),
    POSTGRESQL("PostgreSQL", "org.postgresql.Driver", 5432),
    SQL_SERVER("SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433);

    private final String displayName;
    private final String driverClassName;
    private final int defaultPort;

    DatabaseType(String displayName, String driverClassName, int defaultPort) {
        this.displayName = displayName;
        this.driverClassName = driverClassName;
        this.defaultPort = defaultPort;
    }

    public String getDisplayName() { return displayName; }
    public String getDriverClassName() { return driverClassName; }
    public int getDefaultPort() { return defaultPort; }

    /**
     * Builds the JDBC URL. For Oracle the database field is a SID, or a service name when it
     * starts with "/", e.g. "/FREEPDB1" gives jdbc:oracle:thin:@//host:1521/FREEPDB1.
     */
    public String buildJdbcUrl(String host, int port, String db) {
        // Null host or database becomes an empty string, so the URL is built without throwing.
        String h = host != null ? host.trim() : "";
        String d = db != null ? db.trim() : "";
        return switch (this) {
            case ORACLE -> d.startsWith("/")
                    ? "jdbc:oracle:thin:@//" + h + ":" + port + d
                    : "jdbc:oracle:thin:@" + h + ":" + port + ":" + d;
            case MYSQL -> "jdbc:mysql://" + h + ":" + port + "/" + d;
            case POSTGRESQL -> "jdbc:postgresql://" + h + ":" + port + "/" + d;
            // SQL Server puts the database in a databaseName property after a semicolon, not in
            // the path.
            case SQL_SERVER -> "jdbc:sqlserver://" + h + ":" + port + ";databaseName=" + d;
        };
    }

    @Override
    public String toString() {
        return displayName;
    }
}
