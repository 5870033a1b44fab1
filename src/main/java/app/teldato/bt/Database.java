/*
 * Keeps the linked vehicles in a single SQLite table keyed by device serial. The helper creates
 * the table the first time the database opens, and each insert call writes or replaces one row.
 */
package app.teldato.bt;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Local store of the vehicles linked to an OBD device, one row per device serial number. */
public class Database extends SQLiteOpenHelper {

    static final String TABLE = "linked_vehicle";

    public Database(Context context) {
        // Schema version 1. Raising it makes onUpgrade run, which drops and rebuilds the table.
        super(context, "teldato.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (serial TEXT PRIMARY KEY, btaddress TEXT, name TEXT, "
                + "plate TEXT, vin TEXT, year TEXT, make TEXT, model TEXT, colour TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row rather than migrating it, then recreates the table
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insert(String serial, String btaddress, String name, String plate, String vin,
                       String year, String make, String model, String colour) {
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("btaddress", btaddress);
        values.put("name", name);
        values.put("plate", plate);
        values.put("vin", vin);
        values.put("year", year);
        values.put("make", make);
        values.put("model", model);
        values.put("colour", colour);
        SQLiteDatabase db = getWritableDatabase();
        // With CONFLICT_REPLACE, a second insert with the same serial replaces the earlier row, so
        // re-linking a device updates its vehicle details.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }
}
