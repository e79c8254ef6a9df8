package com.torrotro.deployit.test.support.onthefly;

/**
 * A builder for dynamically creating "on-the-fly" EARs in a test scenario.
 */
public class EarOnTheFly extends JarOnTheFly {

    public EarOnTheFly(String name) {
        super(name);
    }
}
