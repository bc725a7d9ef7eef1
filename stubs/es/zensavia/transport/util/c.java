package es.zensavia.transport.util;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the transport library's database helper (the library itself is not part of this
 * project): shuts down the embedded database that a shut-down URL names.
 */
public final class c {

    private static final Logger LOG = LoggerFactory.getLogger(c.class);

    private c() {
    }

    public static void a(final String shutdownUrl) {
        try {
            DriverManager.getConnection(shutdownUrl).close();
        } catch (SQLException e) {
            // Derby answers a clean shut-down of one database with SQL state 08006
            if (!"08006".equals(e.getSQLState())) {
                LOG.warn("The database did not shut down: {}", shutdownUrl, e);
            }
        }
    }
}
