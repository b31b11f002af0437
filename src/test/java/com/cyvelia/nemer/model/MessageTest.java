/*
 * Checks that Message gives back its chatting date with the T replaced by a space, and that
 * compare orders two messages by that date. Equal dates compare as zero.
 */
package com.cyvelia.nemer.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessageTest {

    private static Message at(String date) {
        Message message = new Message();
        message.setChattingDate(date);
        return message;
    }

    @Test
    public void ordersByTheChatDateAsWritten() {
        // The later date has a fractional second, 10:21:00.5, which is 30.5 seconds after
        // 10:20:30, so compare must handle dates both with and without fractions.
        Message earlier = at("2017-05-03T10:20:30"), later = at("2017-05-03T10:21:00.5");
        assertEquals("2017-05-03 10:20:30", earlier.getChattingDate());
        // compare works only on its two arguments, so any Message can be the receiver.
        assertTrue(earlier.compare(earlier, later) < 0);
        assertTrue(earlier.compare(later, earlier) > 0);
        assertTrue(earlier.compare(at("2018-01-01T00:00:00"), later) > 0);
        assertTrue(earlier.compare(later, at("2018-01-01T00:00:00")) < 0);
        assertEquals(0, earlier.compare(earlier, earlier));
    }
}
