/*
 * Verifies that the DbTool started by the GM program has its storage open and the system table
 * registered. It also checks that a second start with pdb storage and a second registration of the
 * same table both fail with DbException.
 */
package com.gallenia.serverex.dbtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenia.serverex.gmbase.GmTestServer;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import pcore.db.DbConf;
import pcore.db.DbException;
import pcore.db.PerfectDb;
import pcore.db.Table;
import pcore.db.TableSys;

class DbToolTest {

    @Test
    void startOpensStorageAndTables() throws Exception {
        GmTestServer.start(); // GmLauncher.main starts DbTool on {"type":"pdb"}
        DbTool db = DbTool.getInstance();
        assertNotNull(db.getStorage());
        // The system table must be held in the tool's map under its own id, as the very same
        // instance.
        assertSame(TableSys.getTable(), db.getTablesMap().get(TableSys.getTable().getId()));
        assertTrue(PerfectDb.getInstance().getTables().values().stream().map(Table::getName).anyMatch("role"::equals));

        JsonObject storage = new JsonObject();
        storage.addProperty("type", "pdb");
        // Starting again with the same storage type is refused, and the message names the storage.
        DbException twice = assertThrows(DbException.class, () -> db.start(new DbConf(storage, 1)));
        assertEquals("storage:pdb exists", twice.getMessage());

        // register is private, so it is reached by reflection; its DbException therefore arrives
        // wrapped in InvocationTargetException.
        Method register = DbTool.class.getDeclaredMethod("register", Table.class);
        register.setAccessible(true);
        InvocationTargetException dup = assertThrows(InvocationTargetException.class, () -> register.invoke(null, TableSys.getTable()));
        assertInstanceOf(DbException.class, dup.getCause());

        db.stop();
    }
}
