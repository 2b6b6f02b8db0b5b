package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Veritabanı bağlantılarını yöneten sınıftır.
 * Test bağlantıları DriverManager ile, havuzlu bağlantılar HikariCP ile açılır.
 */
public class ConnectionManager {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);
    /**
     * One pool per key of pool name, URL, user and read mode, shared process-wide until
     * closeAllPools.
     */
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    /**
     * Verilen yapılandırma ile havuz kullanmadan test bağlantısı açar.
     *
     * @param config bağlantı yapılandırması
     * @return açılan bağlantı (mümkünse salt okunur)
     * @throws SQLException eğer bağlantı başarısız olursa
     */
    public static Connection testConnection(ConnectionConfig config) throws SQLException {
        // Opens a fresh unpooled connection; the caller owns it and must close it.
        if (config == null) throw new IllegalArgumentException("Connection config is required");

        loadDriver(config.getDatabaseType().getDriverClassName());

        String url = config.getEffectiveJdbcUrl();
        logger.info("Testing connection to: {}", url);

        // This login timeout is JVM-wide and also applies to any later DriverManager connection,
        // not just this test.
        DriverManager.setLoginTimeout(5);
        Connection conn = DriverManager.getConnection(
                url, config.getUsername(), config.getPassword());
        // Read-only is best effort; a driver that rejects it still returns a usable connection.
        try { conn.setReadOnly(true); } catch (SQLException ignored) {
            // Some drivers do not support setReadOnly
        }
        return conn;
    }

    /**
     * HikariCP havuzundan bağlantı alır; havuz yoksa oluşturur.
     * Havuz adı "source" veya "fetch" içeriyorsa bağlantı salt okunur açılır.
     *
     * @param config bağlantı yapılandırması
     * @param poolName havuz adı
     * @return aktif SQL bağlantısı
     * @throws SQLException eğer bağlantı başarısız olursa
     */
    public static Connection getConnection(ConnectionConfig config, String poolName) throws SQLException {
        // Case-insensitive substring match: "SourcePool" or "prefetch" give read-only, a null name
        // gives read-write.
        boolean readOnly = poolName != null && (poolName.toLowerCase().contains("source") || poolName.toLowerCase().contains("fetch"));
        return getConnection(config, poolName, readOnly);
    }

    public static Connection getConnection(ConnectionConfig config, String poolName, boolean readOnly) throws SQLException {
        if (config == null) throw new IllegalArgumentException("Connection config is required");

        // Ensure driver gets loaded
        loadDriver(config.getDatabaseType().getDriverClassName());

        // The password is not part of the key, so an existing pool keeps its original credentials.
        // A null name becomes "null_".
        String key = poolName + "_" + config.getEffectiveJdbcUrl() + "_" + config.getUsername() + (readOnly ? "_RO" : "_RW");
        // computeIfAbsent builds at most one pool per key even when threads race.
        HikariDataSource ds = POOLS.computeIfAbsent(
                key, k -> createDataSource(config, poolName, readOnly));
        Connection conn = ds.getConnection();
        if (readOnly) {
            try {
                // Set again per borrowed connection on top of the pool setting; a driver that
                // rejects it only logs.
                conn.setReadOnly(true);
            } catch (SQLException e) {
                logger.debug("Database driver does not support conn.setReadOnly(): {}", e.getMessage());
            }
        }
        return conn;
    }

    private static HikariDataSource createDataSource(ConnectionConfig config, String poolName, boolean readOnly) {
        HikariConfig hc = new HikariConfig();
        // Read-only pools get a "-RO" suffix so both modes of one name stay distinguishable.
        hc.setPoolName(poolName + (readOnly ? "-RO" : ""));
        hc.setJdbcUrl(config.getEffectiveJdbcUrl());
        hc.setUsername(config.getUsername());
        hc.setPassword(config.getPassword());

        hc.setReadOnly(readOnly);

        // At most 5 connections, 1 kept idle, 30 s to borrow, 10 min idle, 30 min lifetime.
        hc.setMaximumPoolSize(5);
        hc.setMinimumIdle(1);
        hc.setConnectionTimeout(30_000);
        hc.setIdleTimeout(600_000);
        hc.setMaxLifetime(1_800_000);
        logger.info("[POOL] Created {} DataSource (pool: {}, readOnly: {})",
                config.getDatabaseType().getDisplayName(), poolName, readOnly);
        return new HikariDataSource(hc);
    }

    /**
     * Tüm havuzları kapatır ve listeyi temizler.
     */
    public static void closeAllPools() {
        for (HikariDataSource ds : POOLS.values()) {
            try {
                // A failing close is logged and the loop moves on, so one bad pool does not keep
                // others open.
                if (!ds.isClosed()) ds.close();
            } catch (Exception e) {
                logger.warn("Error closing DataSource: {}", e.getMessage());
            }
        }
        // After clearing, the next getConnection builds new pools.
        POOLS.clear();
    }

    private static void loadDriver(String driverClass) {
        try {
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            logger.error("Driver class not found: {}", driverClass, e);
            // A missing driver surfaces as an unchecked exception, not as SQLException.
            throw new RuntimeException("JDBC driver not found: " + driverClass, e);
        }
    }
}
