// Stand-in for the SQLite side of cordova-plugin-sqlite-2 (com.nolanlawson.cordova.sqlite): npm
// serves it as a Cordova plugin, while weplugin calls a Capacitor form of it (init, execute with a
// PluginCall, filesDir) that no registry serves. Written from those calls: execSQLite's statements
// run for real on Android's SQLite.
package com.nolanlawson.cordova.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SQLite side of cordova-plugin-sqlite-2, taking a Capacitor call instead of a Cordova one.
 * A call is {"name": database file in filesDir or ":memory:", "queries": [[sql, [bind values]], ...],
 * "readOnly": bool} and resolves {"results": [{"error": null or message, "insertId", "rowsAffected",
 * "columns": [...], "rows": [[...], ...]}, ...]}, one result per statement; read-only calls refuse
 * all but selects. The statements run on this plugin's own thread.
 */
public class SQLitePlugin {
    public File filesDir;
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private Handler worker;

    public void init(Context context) {
        filesDir = context.getFilesDir();
        HandlerThread thread = new HandlerThread("SQLitePlugin");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public void execute(final PluginCall call) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = open(call.getData().get("name").toString());
                    JSONArray queries = call.getData().getJSONArray("queries");
                    boolean readOnly = call.getBoolean("readOnly", false);
                    JSArray results = new JSArray();
                    for (int i = 0; i < queries.length(); i++) {
                        JSONArray query = queries.getJSONArray(i);
                        results.put(runStatement(db, query.getString(0), query.optJSONArray(1), readOnly));
                    }
                    JSObject ret = new JSObject();
                    ret.put("results", results);
                    call.resolve(ret);
                } catch (Exception e) {
                    call.reject(e.getMessage());
                }
            }
        });
    }

    private SQLiteDatabase open(String name) {
        SQLiteDatabase db = databases.get(name);
        if (db == null) {
            db = ":memory:".equals(name) ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(new File(filesDir, name), null);
            databases.put(name, db);
        }
        return db;
    }

    private static JSObject runStatement(SQLiteDatabase db, String sql, final JSONArray args, boolean readOnly) throws JSONException {
        JSObject result = new JSObject();
        JSArray columns = new JSArray();
        JSArray rows = new JSArray();
        long insertId = 0;
        int rowsAffected = 0;
        Object error = JSONObject.NULL;
        String verb = sql.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        try {
            if (verb.equals("select")) {
                Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                    @Override
                    public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                        bind(query, args);
                        return new SQLiteCursor(driver, table, query);
                    }
                }, sql, null, null);
                try {
                    for (String column : cursor.getColumnNames()) {
                        columns.put(column);
                    }
                    while (cursor.moveToNext()) {
                        JSArray row = new JSArray();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            int type = cursor.getType(i);
                            row.put(type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL : type == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(i)
                                    : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i) : cursor.getString(i));
                        }
                        rows.put(row);
                    }
                } finally {
                    cursor.close();
                }
            } else if (readOnly) {
                throw new SQLiteException("could not prepare statement (23 not authorized)");
            } else {
                SQLiteStatement statement = db.compileStatement(sql);
                try {
                    bind(statement, args);
                    if (verb.equals("insert") || verb.equals("replace") || verb.equals("update") || verb.equals("delete")) {
                        rowsAffected = statement.executeUpdateDelete();
                        if (rowsAffected > 0 && (verb.equals("insert") || verb.equals("replace"))) {
                            insertId = DatabaseUtils.longForQuery(db, "SELECT last_insert_rowid()", null);
                        }
                    } else {
                        statement.execute();
                    }
                } finally {
                    statement.close();
                }
            }
        } catch (SQLiteException e) {
            error = e.getMessage();
        }
        result.put("error", error);
        result.put("insertId", insertId);
        result.put("rowsAffected", rowsAffected);
        result.put("columns", columns);
        result.put("rows", rows);
        return result;
    }

    /** Binds the values by type: null as NULL, whole numbers as integers, other numbers as reals, the rest as text. */
    private static void bind(SQLiteProgram program, JSONArray args) {
        for (int i = 0; args != null && i < args.length(); i++) {
            Object value = args.opt(i);
            if (value == null || value == JSONObject.NULL) {
                program.bindNull(i + 1);
            } else if (value instanceof Integer || value instanceof Long) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof Number) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }
}
