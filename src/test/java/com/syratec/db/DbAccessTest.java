package com.syratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.DatabaseAccess;
import com.re.common.Five9CustDBUrlBuilder;
import com.re.common.ODBCAccess;
import com.re.common.ODBCDataSource;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shared DB library against the local MariaDB (database scc_main, loaded from db/), on a table
 * of its own: the new ODBCAccessFactory path, the old ODBCDataSource path of the tools and the
 * admin console, and the VCC pool service of the sync tool.
 */
class DbAccessTest {

    private static final String DB = "scc_main";
    private static final String URL = new Five9CustDBUrlBuilder().setHost("127.0.0.1").setPort(3306).build() + DB;

    private static ODBCDataSource oldDataSource;

    private static DatabaseAccess access(String url) {
        return new DatabaseAccess(1, url, "root", "", 5, 5, 1, 30000, 1, 180000);
    }

    @BeforeAll
    static void setUp() throws Exception {
        oldDataSource = new ODBCDataSource();
        oldDataSource.createDataSource(access(URL), ODBCDataSource.CONNECTION_MASTER);
        try (ODBCAccess db = new ODBCAccess()) {
            assertTrue(db.ConnectToDataSource(oldDataSource));
            db.InsertUpdate("DROP TABLE IF EXISTS db_access_test");
            assertEquals(0, db.InsertUpdate("CREATE TABLE db_access_test (id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                + "name VARCHAR(64) NOT NULL, amount INT NULL)"));
        }
        ODBCAccessFactory.initializeScc(DataSourceFactory.createDataSource(URL, access(null), null),
            access(null), 1L, Collections.singletonList(1L));
    }

    @AfterAll
    static void tearDown() {
        try (ODBCAccess db = new ODBCAccess()) {
            db.ConnectToDataSource(oldDataSource);
            db.InsertUpdate("DROP TABLE IF EXISTS db_access_test");
        }
        oldDataSource.close();
    }

    @Test
    void newPathWritesAndReadsThroughSccMain() throws Exception {
        try (ODBCAccess db = ODBCAccessFactory.createSccMain()) {
            assertEquals(1, db.InsertUpdate("INSERT INTO db_access_test (name, amount) VALUES (?, ?)", "alpha", 7));
            long id = db.getLastInsertId();
            assertEquals(1, db.InsertUpdate("INSERT INTO db_access_test (name, amount) VALUES (?, ?)", "beta", null));

            assertEquals("alpha", db.Query("SELECT name FROM db_access_test WHERE id = ?", rs -> rs.getString(1), id));
            assertNull(db.Query("SELECT name FROM db_access_test WHERE name = ?", rs -> rs.getString(1), "none"));
            List<String> names = db.QueryForList("SELECT CONCAT(name, ':', COALESCE(amount, 'null')) FROM db_access_test "
                + "WHERE name IN (?, ?) ORDER BY name", rs -> rs.getString(1), "alpha", "beta");
            assertEquals(List.of("alpha:7", "beta:null"), names);
        }
    }

    @Test
    void oldPathWritesAndReadsThroughODBCDataSource() throws Exception {
        try (ODBCAccess db = new ODBCAccess()) {
            assertTrue(db.ConnectToDataSource(oldDataSource));
            db.CreatePrepareStatement("INSERT INTO db_access_test (name, amount) VALUES (?, ?)");
            db.SetField(1, "gamma");
            db.SetNull(2, Types.INTEGER);
            assertEquals(1, db.InsertUpdate());

            db.CreatePrepareStatement("SELECT amount FROM db_access_test WHERE name = ?");
            db.SetField(1, "gamma");
            ResultSet rs = db.Select();
            assertTrue(rs.next());
            rs.getInt(1);
            assertTrue(rs.wasNull());
            assertFalse(rs.next());

            // an action run through execute cannot close the connection the ODBCAccess owns
            db.execute(c -> {
                c.close();
                return null;
            });
            assertEquals(DB, db.getCatalog());
        }
    }

    @Test
    void connectFailsWithoutAConfiguredDataSource() {
        try (ODBCAccess db = new ODBCAccess()) {
            assertFalse(db.ConnectToDataSource(null));
            assertFalse(db.ConnectToDataSource(new ODBCDataSource()));
        }
    }

    @Test
    void vccPoolServiceConnectsToTheNamedDatabase() throws Exception {
        DBHostInfo main = new DBHostInfo("jdbc:mysql://127.0.0.1:3306/" + DB);
        main.setCredential(new DBCredential("root", ""));
        Five9DBAccessSvc svc = Five9DBAccessSvc.getInstance();
        svc.init(main, 2, 1);
        try (ODBCAccess db = svc.getMainVccODBCAccess()) {
            assertEquals(DB, db.getCatalog());
        }
        DBHostInfo customer = new DBHostInfo("127.0.0.1", "3306", "information_schema", new DBCredential("root", ""));
        try (ODBCAccess db = svc.getVccODBCAccessBySchema(customer)) {
            assertEquals("information_schema", db.getCatalog());
        }
        assertNull(svc.getVccODBCAccessBySchema(new DBHostInfo("127.0.0.1", "3306", "no_such_db", new DBCredential("root", ""))));
    }
}
