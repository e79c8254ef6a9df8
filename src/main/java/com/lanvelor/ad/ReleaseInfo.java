/*
 * Reads version, build, timestamp and edition once from a release properties file on the classpath
 * and exposes them through a lazily created shared instance. Every field ends up non-null: each
 * missing key falls back to its own placeholder, and a file that cannot be opened or parsed sets
 * all four placeholders.
 */
package com.lanvelor.ad;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class ReleaseInfo {

    //identifier of the enterprise edition in the release properties
    private static final String ENTERPRISE_EDITION_IDENTIFIER = "enterprise";
    /**
     * Placeholders returned when a key or the whole file is unavailable; UNKNOWN_EDITION never
     * matches the enterprise identifier.
     */
    private static final String UNKNOWN_VERSION = "UNKNOWN_VERSION";
    private static final String UNKNOWN_BUILD = "UNKNOWN_BUILD";
    private static final String UNKNOWN_DATE = "UNKNOWN_DATE";
    private static final String UNKNOWN_EDITION = "UNKNOWN_EDITION";
    private String version;
    private String build;
    private String date;
    private String edition;
    /**
     * Created on first call to getReleaseInfo and reused afterwards.
     */
    private static ReleaseInfo instance = null;

    private ReleaseInfo() {

        Resource releaseInfo = new ClassPathResource("com/lanvelor/ad/release.properties");

        try {
            // A missing resource surfaces here as an IOException, which lands in the catch block
            // below.
            InputStream in = releaseInfo.getInputStream();
            try {
                Properties properties = new Properties();
                properties.load(in);

                // The build date comes from the "timestamp" key, not "date".
                this.version = properties.getProperty("version", UNKNOWN_VERSION);
                this.build = properties.getProperty("build", UNKNOWN_BUILD);
                this.date = properties.getProperty("timestamp", UNKNOWN_DATE);
                this.edition = properties.getProperty("edition", UNKNOWN_EDITION);
            } finally {
                // Runs whether or not loading fails, so the stream is closed before the catch
                // assigns placeholders.
                in.close();
            }
        } catch (IOException exc) {
            this.version = UNKNOWN_VERSION;
            this.build = UNKNOWN_BUILD;
            this.date = UNKNOWN_DATE;
            this.edition = UNKNOWN_EDITION;
        }
    }

    public boolean isEnterpriseEdition() {
        // Case-insensitive, so "Enterprise" or "ENTERPRISE" also count; edition is never null, so
        // no null check is needed.
        return this.edition.equalsIgnoreCase(ENTERPRISE_EDITION_IDENTIFIER);
    }

    public String getVersion() {
        return this.version;
    }

    public String getBuild() {
        return this.build;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public synchronized static ReleaseInfo getReleaseInfo() {
        if (instance == null) {
            instance = new ReleaseInfo();
        }
        return instance;
    }
}
