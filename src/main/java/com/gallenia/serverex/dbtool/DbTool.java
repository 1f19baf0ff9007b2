/*
 * Starts and holds the database storage for the tool through one shared instance. start registers
 * a shutdown hook that closes the storage, then registers the "pdb" storage factory and the system
 * table, and loads the generated table class. It then builds the storage named by the config's
 * "type" through PerfectDb, starts it, and initializes the system table with the local id. The
 * table and factory registries are static.
 */
package com.gallenia.serverex.dbtool;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pcore.db.DbConf;
import pcore.db.DbException;
import pcore.db.IStorage;
import pcore.db.PerfectDb;
import pcore.db.Table;
import pcore.db.TableSys;
import pcore.db.Trace;
import pcore.db.storage.pdb.PStorage;

public class DbTool {
    private static final DbTool ins = new DbTool();

    /**
     * Tables by id in registration order; tables below holds the same tables in the same order,
     * and both are returned live by the getters.
     */
    private static final Map<Integer, Table<?>> tableByIds = new LinkedHashMap<>();
    private static final List<Table<?>> tables = new ArrayList<>();
    /** 存储实现类: (类型名称 -> 存储工厂) */
    private static final Map<String, PerfectDb.IStorageFactory> storageFactories = new HashMap<>();
    /**
     * Null before start creates it, so getStorage returns null and stop does nothing until then.
     */
    private IStorage storage;

    public static DbTool getInstance() {
        return ins;
    }

    /**
     * Meant to run once: a second call throws in registerStorage, because "pdb" is already in the
     * static factory map.
     */
    public boolean start(DbConf conf) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread("db.ShutdownHook") {
            @Override
            public void run() {
                Trace.info("Db tool stop from ShutdownHook.");
                getInstance().stop();
            }
        });

        registerStorage("pdb", PStorage::create); // 默认支持PStorage
        register(TableSys.getTable());
        // Class.forName runs the class's static initialization here, before the storage is
        // created.
        Class.forName("xtable._Tables_");

        JsonObject jo = conf.getStorage();
        String type = jo.get("type").getAsString();
        // Any type registered with PerfectDb may be named, not only "pdb"; a null result is turned
        // into a DbException.
        storage = PerfectDb.getInstance().createStorage(type, jo);
        if (storage == null) {
            throw new DbException("storage:" + type + " create failed");
        }
        storage.start(true);
        // 初始化
        TableSys.getTable().init(conf.getLocalId());

        return true;
    }

    public void stop() {
        if (storage != null) {
            storage.close();
        }
    }

    public Map<Integer, Table<?>> getTablesMap() {
        return tableByIds;
    }

    public List<Table<?>> getTables() {
        return tables;
    }

    public IStorage getStorage() {
        return storage;
    }

    private void registerStorage(String type, PerfectDb.IStorageFactory factory) {
        // putIfAbsent returns the existing factory when the type is taken, so a repeated type
        // throws and the PerfectDb registration is skipped.
        if (storageFactories.putIfAbsent(type, factory) != null) {
            throw new DbException("storage:" + type + " exists");
        }
        PerfectDb.getInstance().registerStorage(type, factory);
    }

    private static void register(Table<?> table) {
        // A duplicate id throws before the table is appended to the list.
        if (tableByIds.put(table.getId(), table) != null) {
            throw new DbException(String.format("table id:%d duplicate", table.getId()));
        }
        tables.add(table);
    }
}
