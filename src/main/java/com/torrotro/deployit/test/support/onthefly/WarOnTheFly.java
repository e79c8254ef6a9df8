package com.torrotro.deployit.test.support.onthefly;

/**
 * A builder for dynamically creating "on-the-fly" WARs in a test scenario.
 */
public class WarOnTheFly extends JarOnTheFly {

    public WarOnTheFly(String name) {
        super(name);
    }
}
