package com.zentaro.blpapi.example;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.EventFormatter;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.ProviderSession;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.Session;
import com.zentaro.blpapi.SessionOptions;
import com.zentaro.blpapi.Subscription;
import com.zentaro.blpapi.SubscriptionList;
import com.zentaro.blpapi.TopicList;
import com.zentaro.blpapi.stub.PlatformStandIn;

/**
 * A provider of //test/quotes and a consumer, both against the platform's stand-in: the consumer's
 * QuoteRequest is answered, and its subscription to //test/quotes/IBM receives a published Quote.
 * Starts the stand-in in-process; given a port, it uses a stand-in already listening on 127.0.0.1:port.
 */
public final class QuotesExample {
    private static final String SERVICE = "//test/quotes";

    public static void main(String[] args) throws Exception {
        // A null standIn marks the external case, where the port comes from args[0].
        PlatformStandIn standIn = args.length > 0 ? null : new PlatformStandIn();
        SessionOptions options = new SessionOptions();
        options.setServerHost("127.0.0.1");
        // Integer.parseInt throws NumberFormatException on a non-numeric argument.
        options.setServerPort(standIn == null ? Integer.parseInt(args[0]) : standIn.start(0));

        // The provider answers every request and publishes a Quote on every topic a consumer subscribes to.
        ProviderSession provider = new ProviderSession(options, (event, session) -> {
            for (Message m : event) {
                String type = m.messageType().toString();
                // The event type is checked before the message type, so every request message gets
                // a response whatever its message type.
                if (event.eventType() == Event.EventType.REQUEST) {
                    Event response = session.getService(SERVICE).createResponseEvent(m.correlationID());
                    EventFormatter f = new EventFormatter(response);
                    f.appendResponse("QuoteResponse");
                    f.setElement("security", m.getElementAsString("security"));
                    f.setElement("bid", 101.5);
                    f.setElement("ask", 102.0);
                    session.sendResponse(response, true);
                } else if (type.equals("TopicSubscribed")) {
                    TopicList topics = new TopicList();
                    // Creating the topic lets a TopicActivated message for it arrive, and the
                    // branch below publishes on it.
                    topics.add(m, new CorrelationID());
                    session.createTopicsAsync(topics);
                } else if (type.equals("TopicActivated")) {
                    Event publish = session.getService(SERVICE).createPublishEvent();
                    EventFormatter f = new EventFormatter(publish);
                    // getTopic maps the activation message back to its topic, so the Quote reaches
                    // that topic's subscribers.
                    f.appendMessage("Quote", session.getTopic(m));
                    f.setElement("bid", 101.75);
                    f.setElement("ask", 102.25);
                    session.publish(publish);
                }
            }
        });
        provider.start();
        provider.registerService(SERVICE, null);

        // The consumer asks for a quote and subscribes, then reads its events until both have arrived.
        Session consumer = new Session(options);
        consumer.start();
        // The service is opened first so that getService on the next line can build a QuoteRequest
        // from it.
        consumer.openService(SERVICE);
        Request request = consumer.getService(SERVICE).createRequest("QuoteRequest");
        request.set("security", "IBM");
        request.append("fields", "BID");
        consumer.sendRequest(request, new CorrelationID("quote"));
        SubscriptionList subscriptions = new SubscriptionList();
        // The subscription is tagged "ibm" and the request "quote", so each printed line shows
        // which of the two it belongs to.
        subscriptions.add(new Subscription(SERVICE + "/IBM", new CorrelationID("ibm")));
        consumer.subscribe(subscriptions);

        boolean answered = false;
        boolean data = false;
        // The loop exits once both flags are set, with RESPONSE and SUBSCRIPTION_DATA arriving in
        // either order. Status and admin events are printed but change neither flag.
        while (!(answered && data)) {
            Event event = consumer.nextEvent(5000);
            // A 5 s wait with nothing delivered ends the loop early, and the sessions are still
            // stopped below.
            if (event.eventType() == Event.EventType.TIMEOUT) {
                System.out.println("timed out");
                break;
            }
            answered |= event.eventType() == Event.EventType.RESPONSE;
            data |= event.eventType() == Event.EventType.SUBSCRIPTION_DATA;
            for (Message m : event) {
                System.out.println(event.eventType() + " " + m.correlationID() + ": " + m);
            }
        }
        consumer.stop();
        provider.stop();
        if (standIn != null) {
            standIn.stop();
        }
    }
}
