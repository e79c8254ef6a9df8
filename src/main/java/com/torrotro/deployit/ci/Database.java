/*
 * A configuration item type for a database reached over JDBC, holding driver class, URL, user and
 * password as annotated properties with plain accessors; equality and hash come from the inherited
 * label.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * A database, reached over JDBC.
 */
@ConfigurationItem(description = "A database, reached over JDBC")
public class Database extends BaseConfigurationItem {

    /**
     * The driver class and URL are marked required, while the user and password are optional.
     */
    @ConfigurationItemProperty(required = true, description = "Class name of the JDBC driver")
    private String driverClass;

    @ConfigurationItemProperty(required = true, description = "JDBC URL of the database")
    private String url;

    @ConfigurationItemProperty(description = "User to connect as")
    private String username;

    /**
     * Marked as a password property, which the property annotation describes as stored encoded;
     * the getter returns whatever the field holds.
     */
    @ConfigurationItemProperty(description = "Password of the user", password = true)
    private String password;

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
