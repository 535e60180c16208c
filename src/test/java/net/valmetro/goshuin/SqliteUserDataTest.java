/*
 * Exercises SqliteUserData's on-device history: place history that is inserted, updated in place,
 * listed newest first and deleted, and omamori history listed newest first. The instance from
 * getInstance is shared with other tests, so each count is taken relative to the size found at the
 * start.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteUserDataTest {

    @Test
    public void historyIsKeptOnceAPlaceNewestFirstAndOmamoriListed() {
        Context context = RuntimeEnvironment.getApplication();
        // getInstance takes the context and its assets; the same instance may already hold rows
        // written by other tests.
        SqliteUserData data = SqliteUserData.getInstance(context, context.getAssets());
        // other tests' places may stand in the shared history: these ids and dates are above theirs
        int before = data.getHistory(1).size();
        assertFalse(data.hasHistory(9001));
        // Ids 9001 and 9002 and timestamps around 9000000000 lie above those used by other tests,
        // so these rows sort to the top of the list.
        data.insertHistory(9001, "明治神宮", "東京都", "渋谷区", 139.69, 35.67, "1", "", 9000000001L);
        data.insertHistory(9002, "浅草寺", "東京都", "台東区", 139.79, 35.71, "2", "", 9000000002L);
        assertTrue(data.hasHistory(9001));
        // a place seen again is updated, as its callers do, and moves to the top
        data.updateHistory(9001, "明治神宮", "東京都", "渋谷区代々木", 139.69, 35.67, "1", "", 9000000003L);
        // A place seen again goes through updateHistory, not a second insert.
        List history = data.getHistory(1);
        // Two inserts plus one update give before + 2 rows: the update adds no row.
        assertEquals(before + 2, history.size());
        Map first = (Map) history.get(0);
        // 9001 is first because its update carried the largest timestamp, 9000000003.
        assertEquals(9001, first.get("jbId"));
        assertEquals("渋谷区代々木", first.get("address"));
        data.deleteHistory((Integer) first.get("historyId"));
        // With 9001 gone, the top row is 9002, the next newest, so this removes the second
        // inserted row.
        data.deleteHistory((Integer) ((Map) data.getHistory(1).get(0)).get("historyId"));
        assertFalse(data.hasHistory(9001));
        // Both rows deleted, the history is back to its starting size.
        assertEquals(before, data.getHistory(1).size());

        int omamoriBefore = data.getOmamoriHistory().size();
        data.insertOmamoriHistory("山田", 3, "omamori_03", "omamori_1.png", 1000L);
        data.insertOmamoriHistory("佐藤", 1, "omamori_01", "omamori_2.png", 2000L);
        List<String> names = new ArrayList<String>();
        for (Object item : data.getOmamoriHistory()) {
            names.add((String) ((Map) item).get("namae"));
        }
        assertEquals(omamoriBefore + 2, names.size());
        // The second insert, with time 2000, is listed before the first, with time 1000.
        assertTrue(names.indexOf("佐藤") < names.indexOf("山田"));
    }
}
