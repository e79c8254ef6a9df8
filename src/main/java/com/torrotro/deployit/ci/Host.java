/*
 * A configuration item type for a machine that the server reaches either locally or over SSH, with
 * address, port, credentials, operating system family and access method as properties. New
 * instances default to SSH on port 22 with a UNIX family, while getLocalHost builds a LOCAL
 * instance for the JVM's own machine. getHostSession hands this object to HostSessionFactory to
 * open a session, and getFileSeparator takes its answer from the operating system family.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;

/**
 * A machine that deployments run on: the server's own machine (access method LOCAL) or one reached over
 * SSH.
 */
@ConfigurationItem(description = "A machine, reached locally or over SSH")
public class Host extends BaseConfigurationItem {

    /**
     * How the server reaches a host.
     */
    public enum AccessMethod {
        LOCAL, SSH
    }

    @ConfigurationItemProperty(description = "Address of the host")
    private String address;

    /**
     * Port 22 applies until setPort is called; no range is checked, so zero or negative values are
     * stored as given.
     */
    @ConfigurationItemProperty(description = "SSH port of the host")
    private int port = 22;

    @ConfigurationItemProperty(description = "User to log in as")
    private String username;

    @ConfigurationItemProperty(description = "Password of the user", password = true)
    private String password;

    @ConfigurationItemProperty(description = "Operating system family of the host")
    private OperatingSystemFamily operatingSystemFamily = OperatingSystemFamily.UNIX;

    @ConfigurationItemProperty(description = "How the host is reached: LOCAL or SSH")
    private AccessMethod accessMethod = AccessMethod.SSH;

    /**
     * @return a new host object for the machine this JVM runs on
     */
    public static Host getLocalHost() {
        // Each call builds a fresh object. Because its label is localhost and equality goes by
        // label, it equals any other host labelled localhost.
        Host localHost = new Host();
        localHost.setLabel("localhost");
        localHost.setAccessMethod(AccessMethod.LOCAL);
        localHost.setOperatingSystemFamily(OperatingSystemFamily.getLocalHostOperatingSystemFamily());
        return localHost;
    }

    /**
     * @return a new, open session on this host; the caller closes it
     */
    public HostSession getHostSession() {
        return HostSessionFactory.getHostSession(this);
    }

    public String getFileSeparator() {
        // Throws NullPointerException if the family was set to null, since the getter's result is
        // dereferenced directly.
        return getOperatingSystemFamily().getFileSeparator();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public OperatingSystemFamily getOperatingSystemFamily() {
        return operatingSystemFamily;
    }

    public void setOperatingSystemFamily(OperatingSystemFamily operatingSystemFamily) {
        this.operatingSystemFamily = operatingSystemFamily;
    }

    public AccessMethod getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(AccessMethod accessMethod) {
        this.accessMethod = accessMethod;
    }
}
