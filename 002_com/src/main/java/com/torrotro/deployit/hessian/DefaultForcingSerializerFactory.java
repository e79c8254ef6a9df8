package com.torrotro.deployit.hessian;

import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.qrmedia.commons.lang.ClassUtils;

import java.util.Collection;

/**
 * A serializer factory which forces the default serializer to be used for certain class types.
 */
public class DefaultForcingSerializerFactory extends SerializerFactory {

    private final Collection<Class<?>> classesToUseDefaultSerializers;

    public DefaultForcingSerializerFactory(Collection<Class<?>> classesToUseDefaultSerializers) {
        // The collection is kept by reference, not copied, so later changes to it affect which
        // serializer is chosen.
        this.classesToUseDefaultSerializers = classesToUseDefaultSerializers;
    }

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        // Classes matching an entry in the list get Hessian's default serializer; all others use
        // the normal lookup.
        if (ClassUtils.isAnyAssignableFrom(classesToUseDefaultSerializers, cl))
            return getDefaultSerializer(cl);
        else
            return super.getSerializer(cl);
    }
}
