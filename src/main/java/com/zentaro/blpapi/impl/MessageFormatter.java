/*
 * Turns a message into multi-line text by acting as an AttributeWriter. format starts a
 * TextWriter, and each nested sequence or choice calls back into the writer's typed write methods,
 * which pass through attribute, list and value. One depth counter is raised around every nested
 * body and list, and it sets the four-space indent of each new line. A null object handed to a
 * typed writer produces no line, while writeNull writes an explicit null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.impl.infr.util.DatetimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a sequence or choice as indented text for logging: {@code Name { attr = value ... }},
 * nested values in braces and lists in brackets. Element trees render through toString().
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * Null and ElementImpl input go straight to String.valueOf, so null yields "null". Otherwise
     * the class name is written and value() adds the body. For example, a request holding one
     * fresh topic entry gives the lines ObjectIdResolveRequest {, topics = [, ObjectIdTopicEntry
     * {, topic = "", index = 0, }, ], } indented 0, 4, 8, 12, 12, 8, 4 and 0 spaces; cachingScheme
     * is absent because it is null.
     */
    public static String format(Request2 msg) {
        if (msg == null || msg instanceof ElementImpl) {
            return String.valueOf(msg);
        }
        try {
            TextWriter writer = new TextWriter();
            writer.sb.append(msg.getClass().getSimpleName());
            writer.value(msg);
            return writer.sb.toString();
        } catch (RuntimeException e) {
            return msg.getClass().getSimpleName() + " <" + e + ">";
        }
    }

    /** Appends one line per attribute. */
    private static final class TextWriter implements AttributeWriter {
        final StringBuilder sb = new StringBuilder();
        private int depth;

        /**
         * At depth 2 with a definition named topics, this appends a line separator, eight spaces
         * and "topics = ".
         */
        private void line(AttributeDefinition def) {
            sb.append(System.lineSeparator());
            for (int i = 0; i < depth; ++i) {
                sb.append("    ");
            }
            if (def != null) {
                sb.append(def.name()).append(" = ");
            }
        }

        /** Appends value after a name already written. */
        private void value(Object value) {
            // The closing brace goes on a fresh line back at the outer depth. A choice whose
            // encodeSelection writes nothing renders as a brace pair split over two lines.
            if (value instanceof Encodable) {
                sb.append(" {");
                ++depth;
                ((Encodable) value).encode(this);
                --depth;
                line(null);
                sb.append('}');
            } else if (value instanceof ChoiceElement) {
                sb.append(" {");
                ++depth;
                ((ChoiceElement) value).encodeSelection(this);
                --depth;
                line(null);
                sb.append('}');
            } else if (value instanceof ElementImpl) {
                sb.append(value);
            } else if (value instanceof String) {
                // Byte arrays show only their length, for example byte[16], and never their
                // content.
                sb.append('"').append(value).append('"');
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                sb.append("byte[").append(bytes.length).append(']');
            } else if (value instanceof Datetime) {
                sb.append(DatetimeFormatter.formatDateTime((Datetime) value));
            } else {
                sb.append(value);
            }
        }

        /**
         * The class name goes before the brace, so a nested line reads name = ClassName {.
         */
        private void attribute(Object value, AttributeDefinition def) {
            line(def);
            if (value instanceof Encodable || value instanceof ChoiceElement) {
                sb.append(value.getClass().getSimpleName());
            }
            value(value);
        }

        /**
         * Items carry no name; an empty list still renders as name = [ with ] on the next line.
         */
        private void list(List<?> items, AttributeDefinition def) {
            line(def);
            sb.append('[');
            ++depth;
            for (Object item : items) {
                line(null);
                if (item instanceof Encodable || item instanceof ChoiceElement) {
                    sb.append(item.getClass().getSimpleName());
                }
                value(item);
            }
            --depth;
            line(null);
            sb.append(']');
        }

        @Override
        public void writeBoolean(boolean value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeChar(char value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeInt32(int value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeInt64(long value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeFloat32(float value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeFloat64(double value, AttributeDefinition def) {
            attribute(value, def);
        }

        @Override
        public void writeString(String value, AttributeDefinition def) {
            // A null string, and likewise the null checks below, leave no line at all, so an
            // absent value looks the same as an attribute never written.
            if (value != null) {
                attribute(value, def);
            }
        }

        @Override
        public void writeBytes(byte[] value, AttributeDefinition def) {
            if (value != null) {
                attribute(value, def);
            }
        }

        @Override
        public void writeDatetime(Datetime value, AttributeDefinition def) {
            if (value != null) {
                attribute(value, def);
            }
        }

        @Override
        public void writeSequence(Encodable value, AttributeDefinition def) {
            if (value != null) {
                attribute(value, def);
            }
        }

        @Override
        public void writeChoice(ChoiceElement value, AttributeDefinition def) {
            if (value != null) {
                attribute(value, def);
            }
        }

        @Override
        public void writeArray(ArrayList<?> list, AttributeDefinition def) {
            if (list != null) {
                list(list, def);
            }
        }

        @Override
        public void writeArray(ArrayField field, AttributeDefinition def) {
            if (field != null) {
                list(field.getEncodeValues(), def);
            }
        }

        /**
         * This always emits a line, unlike the null-skipping writers.
         */
        @Override
        public void writeNull(AttributeDefinition def) {
            line(def);
            sb.append("null");
        }
    }
}
