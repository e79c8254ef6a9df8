/*
 * Maps a user, with a unique username and a generated id, to a JPA entity whose preferences map is
 * stored in one column as a single serialized value. Preference keys are cut to 254 characters on
 * both add and lookup, so a long key that is stored and then read finds the same entry.
 */
package com.lanvelor.ad.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "DEPLOYITUSER")
public class User {

    @Id
    @Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private int id;
    
    @Column(name = "USERNAME", unique = true)
    private String username;
    
    @Column(name = "PREFERENCES")
    @Type(type = "serializable")
    private Map<String, Serializable> preferences = new HashMap<String, Serializable>();

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPreferences(Map<String, Serializable> preferences) {
        this.preferences = preferences;
    }

    public Map<String, Serializable> getPreferences() {
        return preferences;
    }

    public void addPreference(String key, Serializable value) {
        // For example, a 300-character key keeps its first 254 characters, so keys sharing those
        // characters overwrite one another.
        if (key.length() > 254) {
            key = key.substring(0, 254);
        }
        preferences.put(key, value);
    }

    public Serializable getPreference(String key) {
        // A null key throws NullPointerException here before the map is read.
        if (key.length() > 254) {
            key = key.substring(0, 254);
        }
        return preferences.get(key);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
