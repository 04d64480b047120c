/*
 * Stands in for a content provider in tests: register mounts a new instance under an authority
 * with one table, row fills it in column order, and every query on that authority reads that table
 * whatever the URI. Inserts, updates and deletes through the provider change nothing.
 */
package vn.fenlenor.callidentify;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import java.util.Arrays;
import org.robolectric.Robolectric;

/** The device's contacts, call-log or SMS provider: one in-memory SQLite table, queried as asked. */
public class FakeProvider extends ContentProvider {
    /**
     * In memory and one per registered provider, so each test's rows start empty.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    static FakeProvider register(String authority, String... columns) {
        FakeProvider p = Robolectric.setupContentProvider(FakeProvider.class, authority);
        // Column names are joined unquoted and without types.
        p.db.execSQL("CREATE TABLE t(" + String.join(",", columns) + ")");
        return p;
    }

    FakeProvider row(Object... values) {
        String[] marks = new String[values.length];
        Arrays.fill(marks, "?");
        // Values are bound as arguments, not spliced into the SQL; their count must equal the
        // table's column count.
        db.execSQL("INSERT INTO t VALUES(" + String.join(",", marks) + ")", values);
        return this;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("t", projection, selection, args, null, null, sortOrder);
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
