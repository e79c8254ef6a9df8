/*
 * Mapper with no behaviour of its own; it only passes the deployment change to Mapper, with the
 * mapping type M bounded to accept source S and target T.
 */
package com.torrotro.deployit.test.support.stubs;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.mapper.Mapper;

import java.io.Serializable;

public class StubMapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> extends Mapper<S, M, T> {

    public StubMapper(Change<Deployment> change) {
        super(change);
    }

}
