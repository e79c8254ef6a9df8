package com.torrotro.deployit.hessian;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.qrmedia.commons.lang.ClassUtils;

import java.io.IOException;
import java.util.Collection;

import org.hibernate.collection.PersistentCollection;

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

    /**
     * A Hibernate collection that was never loaded cannot be read once its session is closed, as for the
     * change plans the report methods return: it is sent as null.
     */
    private final Serializer persistentCollectionSerializer = new AbstractSerializer() {
        @Override
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException {
            if (((PersistentCollection) obj).wasInitialized())
                DefaultForcingSerializerFactory.super.getSerializer(obj.getClass()).writeObject(obj, out);
            else
                out.writeNull();
        }
    };

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        if (PersistentCollection.class.isAssignableFrom(cl))
            return persistentCollectionSerializer;
        // Classes matching an entry in the list get Hessian's default serializer; all others use
        // the normal lookup.
        if (ClassUtils.isAnyAssignableFrom(classesToUseDefaultSerializers, cl))
            return getDefaultSerializer(cl);
        else
            return super.getSerializer(cl);
    }
}
