package com.torrotro.deployit.ci;

import java.io.File;

/**
 * The families of operating systems a host can run, with their file separator and line ending.
 */
public enum OperatingSystemFamily {

    UNIX("/", "\n"), WINDOWS("\\", "\r\n");

    private final String fileSeparator;

    private final String lineSeparator;

    private OperatingSystemFamily(String fileSeparator, String lineSeparator) {
        this.fileSeparator = fileSeparator;
        this.lineSeparator = lineSeparator;
    }

    /**
     * @return the family of the operating system this JVM runs on
     */
    public static OperatingSystemFamily getLocalHostOperatingSystemFamily() {
        return File.separatorChar == '\\' ? WINDOWS : UNIX;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    /**
     * Converts the line endings of a text to those of this family.
     */
    public String convertText(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineSeparator);
    }
}
