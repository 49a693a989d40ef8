package id.lanviza.pro.a7meter.mime;

import android.database.Cursor;

import java.util.Iterator;

public class CursorUtils {

    /**
     * Visits each row of the cursor once, from the first; each step hands back the same cursor,
     * moved to that row.
     */
    public static Iterable<Cursor> iterate(final Cursor cursor) {
        return () -> {
            cursor.moveToPosition(-1);
            return new Iterator<Cursor>() {
                @Override
                public boolean hasNext() {
                    return cursor.getPosition() < cursor.getCount() - 1;
                }

                @Override
                public Cursor next() {
                    cursor.moveToNext();
                    return cursor;
                }
            };
        };
    }
}
