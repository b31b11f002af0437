/*
 * Serializable holder for the signed-in user's fields, matching the columns of the user table.
 * Being Serializable lets users travel inside Intent extras, for example in the message lists
 * handed to the chat screen.
 */
package com.cyvelia.nemer.model;

import java.io.Serializable;

public class User implements Serializable {
    private String id, token, name, email, password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
