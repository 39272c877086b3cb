/*
 * Exercises the content provider's shop table through a ContentResolver: insert, duplicate insert,
 * update, query and delete. It also checks that unsupported URIs are refused.
 */
package com.prilaria.couponland;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.prilaria.couponland.db.DataProvider;

import org.junit.Test;

public class DataProviderTest extends AppTestBase {

    @Test
    public void shopRowsAreStoredUpdatedAndDeleted() {
        ContentResolver resolver = app().getContentResolver();
        ContentValues row = new ContentValues();
        row.put("id", "140");
        row.put("name", "本店");
        row.put("lat", "35.5");
        // The returned URI ends in the new row id, which is 1 in the fresh per-test database.
        assertEquals(DataProvider.URI_CONTENT + "/t_shop/1", resolver.insert(DataProvider.URI_M_SHOP, row).toString());
        // Inserting the same id again yields row id -1, and the later update and delete each touch
        // one row, so the table keeps one row per shop id.
        assertEquals(DataProvider.URI_CONTENT + "/t_shop/-1", resolver.insert(DataProvider.URI_M_SHOP, row).toString());

        ContentValues name = new ContentValues();
        name.put("name", "新店");
        assertEquals(1, resolver.update(DataProvider.URI_M_SHOP, name, "id = ?", new String[] {"140"}));
        Cursor c = resolver.query(DataProvider.URI_M_SHOP, null, "id = '140'", null, null);
        assertTrue(c.moveToNext());
        assertEquals("新店", c.getString(c.getColumnIndex("name")));
        // lat was put as the string 35.5, yet it reads back as a double, so the column stores it
        // as a number.
        assertEquals(35.5, c.getDouble(c.getColumnIndex("lat")), 0);
        c.close();
        assertEquals(1, resolver.delete(DataProvider.URI_M_SHOP, "id = '140'", null));
    }

    @Test
    public void otherUrisAreRefused() {
        ContentResolver resolver = app().getContentResolver();
        // Both an unknown table and a single-row path on the shop table must throw
        // IllegalArgumentException.
        for (String uri : new String[] {"/t_user", "/t_shop/5"}) {
            try {
                resolver.query(Uri.parse(DataProvider.URI_CONTENT + uri), null, null, null, null);
                fail(uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
