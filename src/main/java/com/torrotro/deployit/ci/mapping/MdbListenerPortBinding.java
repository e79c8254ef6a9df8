/*
 * Records a listener port for an mdb name within an EJB module name, as three large string
 * properties, each with a getter and a setter.
 */
package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;

public class MdbListenerPortBinding implements Serializable {

    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String ejbModuleName;

    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String mdbName;

    @ConfigurationItemProperty(size = ConfigurationItemProperty.Size.LARGE)
    private String listenerPort;

    /**
     * Leaves all three fields null; each can be filled afterwards through its setter.
     */
    public MdbListenerPortBinding() {
    }
    /**
     * The moduleName argument is stored as ejbModuleName; no value is checked, so null or empty
     * strings are kept as given.
     */
    public MdbListenerPortBinding(String moduleName, String mdbName, String listenerPort) {
        this.ejbModuleName = moduleName;
        this.mdbName = mdbName;
        this.listenerPort = listenerPort;
    }

    public String getEjbModuleName() {
        return ejbModuleName;
    }

    public void setEjbModuleName(String name) {
        this.ejbModuleName = name;
    }

    public String getMdbName() {
        return mdbName;
    }

    public void setMdbName(String mdbName) {
        this.mdbName = mdbName;
    }

    public String getListenerPort() {
        return listenerPort;
    }

    public void setListenerPort(String listenerPort) {
        this.listenerPort = listenerPort;
    }
}
