package com.cyvelia.nemer.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MessageTest {

    private static Message at(String date) {
        Message message = new Message();
        message.setChattingDate(date);
        return message;
    }

    @Test
    public void ordersByTheChatDateAsWritten() {
        Message earlier = at("2017-05-03T10:20:30"), later = at("2017-05-03T10:21:00.5");
        assertEquals("2017-05-03 10:20:30", earlier.getChattingDate());
        assertEquals(1, earlier.compare(earlier, later));
        assertEquals(0, earlier.compare(later, earlier));
        assertEquals(0, earlier.compare(at("2018-01-01T00:00:00"), later));
        assertEquals(1, earlier.compare(earlier, earlier));
    }
}
