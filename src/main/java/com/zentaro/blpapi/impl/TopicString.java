package com.zentaro.blpapi.impl;

/**
 * Topic string types. A full topic reads "//namespace/service", then an optional path and an
 * optional "?query", for example "//blp/mktdata/ticker/IBM US Equity".
 */
public final class TopicString {

    private TopicString() {
    }

    /**
     * Topic string as the user gave it. Built for every list entry, so it accepts any text.
     */
    public static final class FullTopic {
        private final String text;

        public FullTopic(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FullTopic && text.equals(((FullTopic) o).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Topic string after resolution.
     */
    public static final class QualifiedTopic {
        private final String text;

        public QualifiedTopic(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Key under which a topic is registered.
     */
    public static final class UtsTopic {
        private final String text;

        UtsTopic(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UtsTopic && text.equals(((UtsTopic) o).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final class TopicStrings {

        private TopicStrings() {
        }

        /**
         * Returns the end of the "//namespace/service" part, or -1 when the text has no non-empty
         * namespace and service before the query.
         */
        private static int serviceEnd(String s) {
            if (s == null || !s.startsWith("//")) {
                return -1;
            }
            int query = s.indexOf('?');
            int end = query < 0 ? s.length() : query;
            int nsEnd = s.indexOf('/', 2);
            if (nsEnd <= 2 || nsEnd + 1 >= end) {
                return -1;
            }
            int svcEnd = s.indexOf('/', nsEnd + 1);
            if (svcEnd < 0 || svcEnd > end) {
                svcEnd = end;
            }
            return svcEnd == nsEnd + 1 ? -1 : svcEnd;
        }

        private static String serviceName(String s) {
            int end = serviceEnd(s);
            if (end < 0) {
                throw new IllegalArgumentException("Invalid topic string: " + s);
            }
            return s.substring(0, end);
        }

        /**
         * The "//namespace/service" part, without path or query.
         */
        public static String serviceName(FullTopic topic) {
            return serviceName(topic.toString());
        }

        public static String serviceName(UtsTopic topic) {
            return serviceName(topic.toString());
        }

        /**
         * True for topics in the reserved "//blp/" namespace.
         */
        public static boolean isBlpTopic(FullTopic topic) {
            return topic.toString().regionMatches(true, 0, "//blp/", 0, 6);
        }

        public static QualifiedTopic toQualifiedTopic(FullTopic topic) {
            return new QualifiedTopic(topic.toString());
        }

        public static UtsTopic toUtsTopic(QualifiedTopic topic) {
            return new UtsTopic(topic.toString());
        }

        /**
         * The qualified topic up to its first '?'.
         */
        public static UtsTopic toUtsTopicNoQuery(QualifiedTopic topic) {
            String s = topic.toString();
            int query = s.indexOf('?');
            return new UtsTopic(query < 0 ? s : s.substring(0, query));
        }

        public static FullTopic toFullTopic(UtsTopic topic) {
            return new FullTopic(topic.toString());
        }

        /**
         * Completes a subscription string: "//..." is kept, "/x" becomes service + "/x", and "x"
         * becomes service + prefix + "x".
         */
        public static FullTopic toFullTopic(String subscription, String defaultService,
                                            String defaultPrefix) {
            if (subscription.startsWith("//")) {
                return new FullTopic(subscription);
            }
            if (subscription.startsWith("/")) {
                return new FullTopic(defaultService + subscription);
            }
            return new FullTopic(defaultService + defaultPrefix + subscription);
        }

        public static String toTopicString(QualifiedTopic topic) {
            return topic.toString();
        }

        public static String toTopicString(FullTopic topic) {
            return topic.toString();
        }

        /**
         * True for a well-formed topic string.
         */
        public static boolean isValidTopic(String s) {
            return serviceEnd(s) >= 0;
        }

        /**
         * True for a well-formed topic string with a non-empty path after the service name.
         */
        public static boolean hasPath(String s) {
            int end = serviceEnd(s);
            if (end < 0) {
                return false;
            }
            int query = s.indexOf('?');
            return (query < 0 ? s.length() : query) > end + 1;
        }

        /**
         * The part after "//namespace/service", query kept. Text that is not a well-formed topic
         * string is returned unchanged.
         */
        public static String relativePath(String s) {
            int end = serviceEnd(s);
            return end < 0 ? s : s.substring(end);
        }
    }
}
