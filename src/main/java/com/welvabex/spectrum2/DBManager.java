/*
 * Provides the app's SQLite database, located in the package's private data directory. On first
 * open, the bundled raw resource is copied there as the database file. The static methods each
 * open that same file, write one scene row taken from config.SceneList, and close it again, so
 * they do not depend on the instance opened through openDatabase().
 */
package com.welvabex.spectrum2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
    /**
     * Read chunk size in bytes. The copy loop handles a resource of any length, taking up to this
     * many bytes per read.
     */
    private final int BUFFER_SIZE = 400000;
    public static final String PACKAGE_NAME = "com.welvabex.spectrum2";
    /**
     * With a data directory of "/data" this gives "/data/data/com.welvabex.spectrum2", the app's
     * private directory.
     */
    public static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME;
    public static final String DB_NAME = "lightdata.db";

    private SQLiteDatabase database;
    private Context context;

    DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        // On failure this stores null, and closeDatabase then does nothing.
        this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }


    /**
     * The bundled R.raw.lightdata is copied only when the file does not exist yet. An existing
     * database is never replaced. An I/O failure returns null and removes a partial copy, so the
     * next start copies again.
     */
    private SQLiteDatabase openDatabase(String dbfile) {
        SQLiteDatabase db = null;
        try {
            if (!(new File(dbfile).exists())) {
                try (InputStream is = this.context.getResources().openRawResource(
                        R.raw.lightdata);
                     FileOutputStream fos = new FileOutputStream(dbfile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count = 0;
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                }
            }
            db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            return db;
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();
            new File(dbfile).delete();
        }
        return db;
    }

    public void closeDatabase() {
        if (this.database != null)
            this.database.close();
    }

    /**
     * mode 0 inserts a new row and learns its id; any other mode updates the row whose id matches
     * the scene's stored id. For example, SaveSceneToDB(2, 1) rewrites name, pic and rule on the
     * row with SceneList.get(2).id.
     */
    public static void SaveSceneToDB(int scene, int mode) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "/" + DB_NAME, null);
        ContentValues values = new ContentValues();
        values.put("name", config.SceneList.get(scene).name);
        values.put("pic", config.SceneList.get(scene).pic);
        values.put("rule", config.SceneList.get(scene).rule);
        System.out.printf("save db scene=%d id=%d\n", scene, config.SceneList.get(scene).id);
        if (mode == 0) {
            db.insert("scene", null, values);
            // The new id is taken from the last row that SELECT * returns, and is written back
            // into the scene object so later updates and deletes can find the row.
            Cursor cur = db.rawQuery("SELECT * FROM scene", null);
            cur.moveToLast();
            config.SceneList.get(scene).id = cur.getInt(cur.getColumnIndex("id"));
            cur.close();
            System.out.printf("new id=%d\n", config.SceneList.get(scene).id);
        } else {
            values.put("id", config.SceneList.get(scene).id);
            int re = db.update("scene", values, "id=" + config.SceneList.get(scene).id, null);
            System.out.printf("update re=%d dbid=%d\n", re, config.SceneList.get(scene).id);
        }
        db.close();
    }

    public static void DeleteSceneFromDB(int scene) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "/" + DB_NAME, null);
        // Only the database row is removed; the entry in config.SceneList is left for the caller
        // to handle.
        db.delete("scene", "id=" + config.SceneList.get(scene).id, null);
        db.close();
    }

}
