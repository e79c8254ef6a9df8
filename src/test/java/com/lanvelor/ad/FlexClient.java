/*
 * Sends Flex command messages to the broker's AMF polling endpoint, one HTTP POST per message, and
 * returns the reply. command builds a message for the events destination; send wraps it in an AMF
 * action message, posts it, and decodes the first body of the response. A session cookie from a
 * reply is kept and sent with later requests, so calls on one instance share one server session.
 */
package com.lanvelor.ad;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Flex client of a server's BlazeDS broker: sends commands for the events destination over the AMF polling
 * channel, in one HTTP session.
 */
public class FlexClient {

    private final String url;

    /**
     * Holds only the name=value part of a Set-Cookie reply header; it stays null until a reply
     * sets one.
     */
    private String sessionCookie;

    public FlexClient(String serverUrl) {
        this.url = serverUrl + "/messagebroker/amfpolling";
    }

    /**
     * @return a command of the given operation for the events destination, as the client with the given id
     */
    public static CommandMessage command(int operation, String flexClientId) {
        CommandMessage command = new CommandMessage(operation);
        command.setDestination("deployit-events");
        command.setClientId("test-client");
        // nanoTime gives each successive command its own message id.
        command.setMessageId("test-client-" + System.nanoTime());
        command.setHeader("DSId", flexClientId);
        return command;
    }

    /**
     * @return the broker's reply, an ErrorMessage for a fault
     */
    public Message send(CommandMessage command) throws Exception {
        ActionMessage request = new ActionMessage(ActionMessage.CURRENT_VERSION);
        request.addBody(new MessageBody(null, "/1", new Object[] { command }));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AmfMessageSerializer serializer = new AmfMessageSerializer();
        serializer.initialize(new SerializationContext(), bytes, null);
        serializer.writeMessage(request);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-amf");
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
        // Writing the body sends the request, and getInputStream below waits for the reply.
        connection.getOutputStream().write(bytes.toByteArray());
        ActionMessage response = new ActionMessage();
        AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
        deserializer.initialize(new SerializationContext(), connection.getInputStream(), null);
        deserializer.readMessage(response, new ActionContext());
        if (connection.getHeaderField("Set-Cookie") != null) {
            // For "JSESSIONID=abc; Path=/" this keeps "JSESSIONID=abc".
            sessionCookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        // Reads only the first body, which answers the single body sent.
        return (Message) response.getBody(0).getData();
    }
}
