package com.lanvelor.ad.cli;

/**
 * Reads a password from the console without echoing it.
 */
public class PwdConsole {

    public static String readPassword() {
        return new String(System.console().readPassword("Password: "));
    }
}
