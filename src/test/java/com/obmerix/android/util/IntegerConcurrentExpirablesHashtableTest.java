/*
 * Checks the expiry of an integer-keyed table with a 200 ms timeout. Expired entries become
 * invisible to reads at once but reach the purge callback only when purgeOld is called, and each
 * one reaches it only once.
 */
package com.obmerix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntegerConcurrentExpirablesHashtableTest {

    @Test
    public void expiredElementsAreGoneAndPurgedThroughTheCallback() throws Exception {
        // 200 ms timeout; the timings below are spaced in steps of 120 ms around it.
        IntegerConcurrentExpirablesHashtable<String> table = new IntegerConcurrentExpirablesHashtable<String>(200, false);
        final List<String> expired = new ArrayList<String>();
        table.setOnPurgeOldCallback(new IntegerConcurrentExpirablesHashtable.OnPurgeOldCallback<String>() {
            public void onExpired(List<String> expiredElements) {
                expired.addAll(expiredElements);
            }
        });
        table.put(1, "old");
        Thread.sleep(120);
        table.put(2, "young");
        // Putting key 1 again at about 120 ms restarts its age, yet by the check at about 360 ms
        // it is 240 ms old.
        table.put(1, "old");
        Thread.sleep(120);
        table.put(3, "new");
        Thread.sleep(120);

        assertFalse("put again 240 ms ago, past the 200 ms timeout", table.containsKey(1));
        // "young", put at about 120 ms, is also about 240 ms old at the check; only key 3, at
        // about 120 ms, is still live.
        assertNull(table.get(2));
        assertTrue(table.containsKey(3));
        assertEquals(1, table.size());
        assertTrue("nothing is purged before purgeOld", expired.isEmpty());

        // The first purge hands over both expired values; the second finds nothing new, and the
        // live entry is kept.
        table.purgeOld();
        assertEquals(2, expired.size());
        assertTrue(expired.contains("old") && expired.contains("young"));
        table.purgeOld();
        assertEquals("each expired element is handed over once", 2, expired.size());
        assertEquals("new", table.get(3));
    }
}
