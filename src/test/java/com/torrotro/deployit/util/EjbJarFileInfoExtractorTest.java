/*
 * Tests that EjbJarFileInfoExtractor reads META-INF/ejb-jar.xml from the jar an EjbJar points to.
 * It must return one listener port binding per message-driven bean, in descriptor order, each
 * carrying the module name. Session beans are skipped, and a jar without a descriptor yields an
 * empty list.
 */
package com.torrotro.deployit.util;

import static org.junit.Assert.assertEquals;

import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.mapping.MdbListenerPortBinding;
import com.torrotro.deployit.test.support.onthefly.JarOnTheFly;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;

public class EjbJarFileInfoExtractorTest {

    @Test
    public void listsTheMessageDrivenBeans() throws IOException {
        String descriptor = "<ejb-jar><display-name>orders</display-name><enterprise-beans>"
                + "<session><ejb-name>OrderService</ejb-name></session>"
                + "<message-driven><ejb-name>OrderListener</ejb-name></message-driven>"
                + "<message-driven><ejb-name>PaymentListener</ejb-name></message-driven>"
                + "</enterprise-beans></ejb-jar>";
        // The jar is built on the fly into a temporary file that holds only the descriptor.
        File jar = new JarOnTheFly("orders").addFile("META-INF/ejb-jar.xml", new ByteArrayResource(descriptor.getBytes("UTF-8")))
                .writeToTemporaryFile();
        EjbJar ejbJar = new EjbJar();
        ejbJar.setName("orders");
        ejbJar.setLocation(jar.getPath());

        List<MdbListenerPortBinding> bindings = EjbJarFileInfoExtractor.getMdbListenerPortBindings(ejbJar);

        assertEquals(2, bindings.size());
        assertEquals("orders", bindings.get(0).getEjbModuleName());
        assertEquals("OrderListener", bindings.get(0).getMdbName());
        assertEquals("PaymentListener", bindings.get(1).getMdbName());

        // A second jar holding only a README and no descriptor must yield no bindings rather than
        // an error.
        ejbJar.setLocation(new JarOnTheFly("bare").addFile("README", new ByteArrayResource(new byte[0])).writeToTemporaryFile().getPath());
        assertEquals(0, EjbJarFileInfoExtractor.getMdbListenerPortBindings(ejbJar).size());
    }
}
