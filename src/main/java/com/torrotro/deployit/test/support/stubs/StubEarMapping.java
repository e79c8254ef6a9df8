/*
 * Configuration-item EarMapping whose target may be any Serializable; both constructors pass
 * straight through to EarMapping.
 */
package com.torrotro.deployit.test.support.stubs;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.mapping.EarMapping;

import java.io.Serializable;

@ConfigurationItem
public class StubEarMapping extends EarMapping<Serializable> {

    public StubEarMapping() {
        super();
    }

    public StubEarMapping(Ear source, Serializable target, String virtualHost) {
        super(source, target, virtualHost);
    }

}
