/*
 * Starts one server process for the whole class in a new folder under the working directory, then
 * drives it only from outside. Plain HTTP requests check the start page, a missing page, the PDF
 * echo and a multipart upload. The object returned by server.service() and a FlexClient check
 * committed changes and the events they push. Fresh launches must be refused. Every test shares
 * the static server and its folder. The @AfterClass method stops the server only after all tests
 * have run, and checks how long the stop took and what it logged.
 */
package com.lanvelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvelor.ad.application.importer.DeploymentPackageLocation;
import com.lanvelor.ad.repository.metadata.ChangePlan;
import com.lanvelor.ad.repository.metadata.ChangePlanState;
import com.lanvelor.ad.service.AutomatedDeploymentService;
import com.lanvelor.ad.service.ConfigurationItemMetaData;
import com.lanvelor.ad.service.design.ui.ChangePlanView;
import com.lanvelor.ad.service.design.ui.StepView;
import com.torrotro.deployit.ci.Host;

import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server started as a user starts it, driven over HTTP; the shutdown is checked when the class is done.
 */
public class ServerTest {

    /**
     * Set once in startServer. Used by every test and by the shutdown check.
     */
    private static ServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Paths.get("") resolves to the working directory, so the server folder is created beside
        // the test run rather than in the system temporary folder.
        server = ServerProcess.start(Files.createTempDirectory(Paths.get("").toAbsolutePath(), "server").toFile(), ServerProcess.freePort());
    }

    @AfterClass
    public static void shutsDownWithinAboutASecondAndEnds() throws Exception {
        // Only the call to stop is timed, and it must return within 3000 ms of the request. The
        // log is passed as the failure message, so a failure prints everything the server wrote.
        long requested = System.currentTimeMillis();
        server.stop();
        assertTrue(System.currentTimeMillis() - requested < 3000);
        assertTrue(server.log(), server.log().contains("Server stopped."));
    }

    @Test
    public void servesThePagePdfEchoAndUploads() throws Exception {
        // The root path must return exactly the text of the classpath resource /web/index.html. An
        // unknown page must answer 404.
        assertEquals(IOUtils.toString(getClass().getResourceAsStream("/web/index.html")), IOUtils.toString(new URL(server.url("/")).openStream()));
        assertEquals(404, ((HttpURLConnection) new URL(server.url("/missing.html")).openConnection()).getResponseCode());

        // The posted bytes must come back unchanged. The content type is application/pdf and the
        // disposition is built from the two query parameters: method=attachment and
        // name=report.pdf give attachment;filename=report.pdf.
        HttpURLConnection pdf = post("/createPdf?method=attachment&name=report.pdf", "application/pdf", "%PDF-1.4".getBytes());
        assertEquals("application/pdf", pdf.getContentType());
        assertEquals("attachment;filename=report.pdf", pdf.getHeaderField("Content-Disposition"));
        assertEquals("%PDF-1.4", IOUtils.toString(pdf.getInputStream()));

        // Multipart body with boundary b and one part, file, carrying the text EAR. The response
        // body is a path relative to the server folder and is trimmed before it is resolved there.
        String part = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.ear\"\r\n\r\nEAR\r\n--b--\r\n";
        String stored = IOUtils.toString(post("/artifactupload/upload.do", "multipart/form-data; boundary=b", part.getBytes()).getInputStream());
        assertEquals("EAR", FileUtils.readFileToString(new File(server.dir, stored.trim())));
    }

    @Test
    public void servesTheServiceOverHessianAndPushesItsEventsOverBlazeDS() throws Exception {
        FlexClient flex = new FlexClient(server.url(""));
        // The ping is sent with client id nil, and the id the server assigns is read from the DSId
        // header of the reply. Subscribing with that id must not give an ErrorMessage. The same id
        // is used for the poll at the end.
        String flexClientId = (String) flex.send(FlexClient.command(CommandMessage.CLIENT_PING_OPERATION, "nil")).getHeader("DSId");
        assertFalse(flex.send(FlexClient.command(CommandMessage.SUBSCRIBE_OPERATION, flexClientId)) instanceof ErrorMessage);

        AutomatedDeploymentService service = server.service();
        assertTrue(service.getConfigurationItemDescriptors().size() > 0);
        ConfigurationItemMetaData meta = new ConfigurationItemMetaData();
        meta.setConfigurationItemClassName(Host.class.getName());
        meta.setLabel("remote-host");
        meta.setDescription("");
        meta.setCiRelationsHandleIds(new HashMap<String, List<Integer>>());
        Host host = new Host();
        host.setAddress("true");
        service.addConfigurationItem(meta, host);
        // The one added Host gives a plan of one step. After the commit, the committed item found
        // by its label still has address true.
        assertEquals(1, service.resolveCurrentChangePlan().getSteps().size());
        service.executeAndCommitCurrentChangePlan();
        assertEquals("true", service.getConfigurationItem(service.findActualConfigurationItemByLabel("remote-host").getRevisionId()).get("address"));
        List<ChangePlan> report = service.getReportGridDataForChangePlanByUser("All", new Date(0), new Date());
        assertEquals(ChangePlanState.DONE, report.get(0).getState());

        Set<Class<?>> events = new HashSet<Class<?>>();
        // Collects the body class of every message queued for this client. Executing the plan must
        // have pushed at least a ChangePlanView, a StepView and a String. The set is printed on
        // failure.
        for (Object each : (Object[]) flex.send(FlexClient.command(CommandMessage.POLL_OPERATION, flexClientId)).getBody()) {
            events.add(((Message) each).getBody().getClass());
        }
        assertTrue(events.toString(), events.containsAll(Arrays.asList(ChangePlanView.class, StepView.class, String.class)));
    }

    @Test
    public void listsTheImportablePackagesToAHessianClient() throws Exception {
        // The folder shop/latest must not be listed; the three numbered versions must be. The list
        // is sorted because the service's order is not asserted.
        for (String each : new String[] { "shop/1.0", "shop/2.0", "shop/latest", "crm/1.0" }) {
            new File(server.dir, "importablePackages/" + each).mkdirs();
        }
        List<String> listed = new ArrayList<String>();
        for (DeploymentPackageLocation each : server.service().getAuthorisedDeploymentPackageList()) {
            listed.add(each.getApplication() + "/" + each.getVersion());
        }
        Collections.sort(listed);
        assertEquals(Arrays.asList("crm/1.0", "shop/1.0", "shop/2.0"), listed);
    }

    @Test
    public void refusesASecondStartAndSecurityOrSslInPersonalEdition() throws Exception {
        // A separate folder for the launches that must fail.
        File other = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "server").toFile();
        // Reusing the running server's port gives the port-in-use message. The other two launches
        // get a new port, so that only the setting in each case causes the refusal.
        assertRefused(other, server.port, "", "Cannot start Deployit server, port " + server.port + " already in use.");
        int port = ServerProcess.freePort();
        assertRefused(other, port, "secured=true\n", "Security is not available in Personal Edition!");
        assertRefused(other, port, "ssl=true\nkeystore.path=deployit.conf\n", "SSL is not available in Personal Edition!");
    }

    /**
     * Writes the settings for dir and port, launches without waiting for readiness, and requires
     * the process to end by itself within 30 s with exit code 1 and the message in its log.
     */
    private static void assertRefused(File dir, int port, String settings, String message) throws Exception {
        ServerProcess.configure(dir, port, settings);
        ServerProcess refused = ServerProcess.launch(dir, port);
        assertTrue(refused.hasEnded(30000));
        assertEquals(1, refused.process.exitValue());
        assertTrue(refused.log(), refused.log().contains(message));
    }

    /**
     * Returns after writing the body without reading anything. HttpURLConnection completes the
     * request when the caller first asks for the response code, a header or the input stream.
     */
    private static HttpURLConnection post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.getOutputStream().write(body);
        return connection;
    }
}
