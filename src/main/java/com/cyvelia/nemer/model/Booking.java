package com.cyvelia.nemer.model;

import java.io.Serializable;

/**
 * An appointment that a chat is about.
 */
public class Booking implements Serializable {
    private int id;

    public Booking(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
