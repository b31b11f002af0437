/*
 * Runs SQLiteOperations on Robolectric's application context to check one user's full round trip.
 * The user is inserted, each column is read back, the token is replaced, and then everything is
 * deleted.
 */
package com.cyvelia.nemer.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SQLiteOperationsTest {

    @Test
    public void storesReadsUpdatesAndDeletesTheUser() {
        SQLiteOperations operations = new SQLiteOperations(RuntimeEnvironment.getApplication());
        User user = new User();
        user.setId("12");
        user.setToken("first");
        user.setName("Patient");
        user.setEmail("patient@example.com");
        user.setPassword("nemer-pass");
        // The getters take no id, so these assertions rely on this being the only user in the
        // fresh test database that Robolectric gives each test.
        operations.insertUser(user);
        assertEquals("12", operations.getId());
        assertEquals("Patient", operations.getName());
        assertEquals("patient@example.com", operations.getEmail());
        assertEquals("nemer-pass", operations.getPassword());
        operations.updateToken("second");
        // The token is read only after the update, so getting "second" shows that updateToken
        // replaced "first".
        assertEquals("second", operations.getToken());
        operations.deleteSQLite();
        // After deleteSQLite the getters must give null rather than throw, which is what these two
        // assertions require.
        assertNull(operations.getId());
        assertNull(operations.getToken());
    }
}
