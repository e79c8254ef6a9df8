/*
 * A serializable bean that carries one step of a change plan to clients: its id, description,
 * state held as free text, log text and position, set through plain setters with no checks.
 */
package com.lanvelor.ad.service.design.ui;

import java.io.Serializable;

/**
 * A step of a change plan, as clients see it.
 */
public class StepView implements Serializable {

    private int id;

    private String description;

    private String state;

    private String log;

    /**
     * Stored as given; nothing here orders steps by it, and it is zero until set.
     */
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
