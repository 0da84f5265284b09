package com.raldanex.driver.components;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application context and a working SQLite, so the helper opens a real
 * database without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void withoutItsInitScriptTheDatabaseStillOpens() {
        // the app ships no init_db_commands.txt: creation logs the missing asset and creates no tables
        assertTrue(new DatabaseHelper(RuntimeEnvironment.getApplication(), "app.db").getWritableDatabase().isOpen());
    }
}
