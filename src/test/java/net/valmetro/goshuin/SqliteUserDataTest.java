package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        SqliteUserData data = SqliteUserData.getInstance(context, context.getAssets());
        assertFalse(data.hasHistory(1));
        data.insertHistory(1, "明治神宮", "東京都", "渋谷区", 139.69, 35.67, "1", "", 1000L);
        data.insertHistory(2, "浅草寺", "東京都", "台東区", 139.79, 35.71, "2", "", 2000L);
        assertTrue(data.hasHistory(1));
        // a place seen again is updated, as its callers do, and moves to the top
        data.updateHistory(1, "明治神宮", "東京都", "渋谷区代々木", 139.69, 35.67, "1", "", 3000L);
        List history = data.getHistory(1);
        assertEquals(2, history.size());
        Map first = (Map) history.get(0);
        assertEquals(1, first.get("jbId"));
        assertEquals("渋谷区代々木", first.get("address"));
        assertEquals(0, data.getHistory(2).size());
        data.deleteHistory((Integer) first.get("historyId"));
        assertFalse(data.hasHistory(1));

        data.insertOmamoriHistory("山田", 3, "omamori_03", "omamori_1.png", 5000L);
        data.insertOmamoriHistory("佐藤", 1, "omamori_01", "omamori_2.png", 6000L);
        List omamori = data.getOmamoriHistory();
        assertEquals(2, omamori.size());
        assertEquals("佐藤", ((Map) omamori.get(0)).get("namae"));
    }
}
