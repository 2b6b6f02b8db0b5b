/*
 * Holds the settings for one side of a copy, with defaults that give an Oracle connection to
 * localhost on the engine's default port. Text getters trim what the setters stored, and
 * getEffectiveJdbcUrl builds on those trimmed values through DatabaseType.buildJdbcUrl.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import java.io.Serializable;

/**
 * One side of a copy: engine, address, database, schema and credentials. The text getters return
 * trimmed values, except the password, which is kept exactly as typed.
 */
public class ConnectionConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private DatabaseType databaseType = DatabaseType.ORACLE;
    private String host = "localhost";
    /**
     * 0 by default, which getEffectiveJdbcUrl turns into the engine's default port.
     */
    private int port;
    private String databaseName = "";
    private String schemaName = "";
    private String username = "";
    private String password = "";

    public ConnectionConfig() {}

    public DatabaseType getDatabaseType() { return databaseType; }
    public void setDatabaseType(DatabaseType databaseType) { this.databaseType = databaseType; }

    /**
     * Setters store text as given; trimming happens on every read, and a null stays null.
     */
    public String getHost() { return trim(host); }
    public void setHost(String host) { this.host = host; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public String getDatabaseName() { return trim(databaseName); }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }

    public String getSchemaName() { return trim(schemaName); }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }

    public String getUsername() { return trim(username); }
    public void setUsername(String username) { this.username = username; }

    /**
     * Not trimmed, so leading and trailing spaces are part of the password.
     */
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /**
     * The URL for this side; a port of 0 or less means the engine's default port.
     */
    public String getEffectiveJdbcUrl() {
        // A null engine is treated as Oracle, as the dialect factory does.
        DatabaseType type = databaseType != null ? databaseType : DatabaseType.ORACLE;
        return type.buildJdbcUrl(getHost(), port > 0 ? port : type.getDefaultPort(), getDatabaseName());
    }

    private static String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
