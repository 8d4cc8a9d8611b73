/*
 * Contract for negotiating a session over a data Connection; negotiate starts it and reports a
 * NegotiationResult and the resulting Stoppable session to a NegotiationListener.
 */
package com.zentaro.blpapi.impl;

public interface SessionNegotiator {

    /**
     * Has just two values, since its constructor is private; toString returns the name.
     */
    static class NegotiationResult {
        private String text;

        private NegotiationResult(String s) {
            this.text = s;
        }

        public String toString() {
            return text;
        }

        // Negotiation succeeded. Negotiated session is returned.
        public static final NegotiationResult SUCCESS = new NegotiationResult("SUCCESS");
        // Negotiation failed.
        public static final NegotiationResult SESSION_NEGOTIATION_ERROR = new NegotiationResult("SESSION_NEGOTIATION_ERROR");
    };

    public static interface NegotiationListener {
        void onNegotiated(NegotiationResult status, Stoppable session);
    };

    void setConnectTimeout(int connectTimeout);

    int negotiate(Connection dataConnection, NegotiationListener callback);
}
