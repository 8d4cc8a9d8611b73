/*
 * Serializes a request into the BER form BerDecoder reads. encode picks sequence or choice
 * content, then wraps it in a SEQUENCE identifier and a definite length. BerWriter receives each
 * attribute through the AttributeWriter callbacks and appends identifier, length and content to
 * its own buffer. Nested sequences, choices and arrays each use a fresh BerWriter, and the
 * finished bytes go into the parent's buffer. The tag comes from the attribute id, or from itemTag
 * when items are being written.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.impl.infr.util.DatetimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a sequence or choice as one top-level BER value, in the form BerDecoder reads back.
 */
public final class MessageEncoder {
    /** Identifier of the top-level value: a constructed universal SEQUENCE. */
    private static final int TOP_LEVEL_IDENTIFIER = 0x30;

    private MessageEncoder() {
    }

    /**
     * A value that is both Encodable and a ChoiceElement is encoded as a sequence. A top-level
     * choice always gets the [0] wrapper.
     */
    public static void encode(DataWriter out, Request2 msg) throws IOException {
        byte[] content;
        if (msg instanceof Encodable) {
            content = sequenceContent((Encodable) msg);
        } else if (msg instanceof ChoiceElement) {
            content = choiceContent((ChoiceElement) msg, false);
        } else {
            throw new IOException("not a complex type: " + msg);
        }
        // The extra 6 bytes of capacity hold the identifier and the length octets.
        ByteArrayOutputStream top = new ByteArrayOutputStream(content.length + 6);
        top.write(TOP_LEVEL_IDENTIFIER);
        BerCodec.writeLength(top, content.length);
        top.write(content, 0, content.length);
        out.writeBytes(top.toByteArray());
    }

    private static byte[] sequenceContent(Encodable value) {
        // With -1, every attribute uses its own id as its tag.
        BerWriter writer = new BerWriter(-1);
        value.encode(writer);
        return writer.out.toByteArray();
    }

    /** The selected option, inside a [0] wrapper unless untagged. */
    private static byte[] choiceContent(ChoiceElement value, boolean untagged) {
        BerWriter writer = new BerWriter(-1);
        value.encodeSelection(writer);
        byte[] option = writer.out.toByteArray();
        if (untagged) {
            return option;
        }
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream(option.length + 6);
        // The selected option is wrapped in a constructed context tag 0.
        BerCodec.writeConstructed(wrapped, 0, option);
        return wrapped.toByteArray();
    }

    /** Writes each attribute as identifier, definite length and content. */
    private static final class BerWriter implements AttributeWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /** Tag number forced on every value (0 for array items), or -1 to use the attribute id. */
        private final int itemTag;

        BerWriter(int itemTag) {
            this.itemTag = itemTag;
        }

        private int tag(AttributeDefinition def) {
            return itemTag >= 0 ? itemTag : def.getId();
        }

        private void primitive(AttributeDefinition def, byte[] content) {
            BerCodec.writePrimitive(out, tag(def), content);
        }

        /** A constructed value, inside an indefinite nil wrapper when the attribute is nillable. */
        private void constructed(AttributeDefinition def, byte[] content) {
            // A nillable value is written as: constructed identifier, indefinite length 0x80, an
            // inner [0] holding the content, then the end-of-contents bytes 00 00.
            if ((def.getTagProperties() & AttributeDefinition.NILLABLE) == 0) {
                BerCodec.writeConstructed(out, tag(def), content);
                return;
            }
            BerCodec.writeIdentifier(out, BerCodec.CLASS_CONTEXT | BerCodec.CONSTRUCTED, tag(def));
            out.write(0x80);
            BerCodec.writeConstructed(out, 0, content);
            out.write(0);
            out.write(0);
        }

        @Override
        public void writeBoolean(boolean value, AttributeDefinition def) {
            primitive(def, new byte[] { (byte) (value ? 1 : 0) });
        }

        @Override
        public void writeChar(char value, AttributeDefinition def) {
            // A base-proto char is written as the identifier followed by one raw byte, with no
            // length octet.
            if (def.isBaseProto()) {
                BerCodec.writeIdentifier(out, BerCodec.CLASS_CONTEXT, tag(def));
                out.write((byte) value);
                return;
            }
            // Only the low 8 bits of the char are kept.
            primitive(def, new byte[] { (byte) value });
        }

        @Override
        public void writeInt32(int value, AttributeDefinition def) {
            primitive(def, BerCodec.integerContent(value));
        }

        @Override
        public void writeInt64(long value, AttributeDefinition def) {
            primitive(def, BerCodec.integerContent(value));
        }

        @Override
        public void writeFloat32(float value, AttributeDefinition def) {
            // floatToIntBits folds every NaN into one pattern. The 4 bytes are written most
            // significant first.
            int bits = Float.floatToIntBits(value);
            primitive(def, new byte[] { (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8),
                    (byte) bits });
        }

        @Override
        public void writeFloat64(double value, AttributeDefinition def) {
            long bits = Double.doubleToLongBits(value);
            byte[] content = new byte[8];
            for (int i = 0; i < 8; ++i) {
                // Big-endian: byte 0 holds bits 63 to 56.
                content[i] = (byte) (bits >> (56 - 8 * i));
            }
            primitive(def, content);
        }

        @Override
        public void writeString(String value, AttributeDefinition def) {
            // A null string writes nothing, so the attribute is simply absent.
            if (value != null) {
                primitive(def, value.getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public void writeBytes(byte[] value, AttributeDefinition def) {
            if (value != null) {
                primitive(def, value);
            }
        }

        @Override
        public void writeDatetime(Datetime value, AttributeDefinition def) {
            if (value == null) {
                return;
            }
            String text;
            // The datatype decides the text form: date only, time only, or full date and time.
            switch (DatetimeType.of(def.getValueDatatype())) {
            case DATE:
                text = DatetimeFormatter.formatDateWithZone(value);
                break;
            case TIME:
                text = DatetimeFormatter.formatTimeWithZone(value);
                break;
            default:
                text = DatetimeFormatter.formatDateTime(value);
            }
            primitive(def, text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void writeSequence(Encodable value, AttributeDefinition def) {
            if (value != null) {
                constructed(def, sequenceContent(value));
            }
        }

        @Override
        public void writeChoice(ChoiceElement value, AttributeDefinition def) {
            if (value != null) {
                // With the untagged-choice property set, the selected option is written without
                // the [0] wrapper.
                constructed(def, choiceContent(value,
                        (def.getTagProperties() & AttributeDefinition.UNTAGGED_CHOICE) != 0));
            }
        }

        @Override
        public void writeArray(ArrayList<?> list, AttributeDefinition def) {
            if (list != null) {
                writeItems(list, def, null);
            }
        }

        @Override
        public void writeArray(ArrayField field, AttributeDefinition def) {
            if (field == null) {
                return;
            }
            EnumTypeDefinitionImpl enumType = null;
            if (field instanceof ElementImpl) {
                // The enum definition lets string enumerators in the array be written as their
                // index.
                enumType = ((ElementImpl) field).getDefinition().getEnumTypeDefinition();
            }
            writeItems(field.getEncodeValues(), def, enumType);
        }

        /** A Byte-prototype list is one primitive run; anything else is a container of items. */
        private void writeItems(List<?> items, AttributeDefinition def, EnumTypeDefinitionImpl enumType) {
            if (def.getPrototype() instanceof Byte) {
                // Every item must be a Byte here, or the cast throws ClassCastException.
                ByteArrayOutputStream run = new ByteArrayOutputStream(items.size());
                for (Object item : items) {
                    run.write(((Byte) item).byteValue());
                }
                byte[] bytes = run.toByteArray();
                BerCodec.writeIdentifier(out, BerCodec.CLASS_CONTEXT, tag(def));
                BerCodec.writeLength(out, bytes.length);
                // a base-proto run is raw bytes; otherwise each byte carries its own length
                for (byte b : bytes) {
                    if (!def.isBaseProto()) {
                        out.write(1);
                    }
                    out.write(b);
                }
                return;
            }
            // A fresh writer with tag 0 tags every item [0]. The items are then wrapped in one
            // constructed value under the attribute's tag.
            BerWriter itemWriter = new BerWriter(0);
            for (Object item : items) {
                itemWriter.writeItem(item, def, enumType);
            }
            BerCodec.writeConstructed(out, tag(def), itemWriter.out.toByteArray());
        }

        private void writeItem(Object item, AttributeDefinition def, EnumTypeDefinitionImpl enumType) {
            if (item instanceof ElementImpl) {
                ElementImpl element = (ElementImpl) item;
                // An element writes itself through this item writer, so it also gets tag 0.
                element.writeToField(element, this);
            } else if (item instanceof EnumeratorImpl) {
                EnumeratorImpl constant = (EnumeratorImpl) item;
                // A string enumerator with a known enum type goes out as INT32 holding its index.
                // Otherwise the enumerator's plain value is written with no enum type.
                if (constant.datatype() == Schema.Datatype.STRING && enumType != null) {
                    writeInt32(enumType.getConstantIndex(constant), def);
                } else {
                    writeItem(constant.getValue(), def, null);
                }
            } else if (item instanceof String) {
                writeString((String) item, def);
            } else if (item instanceof Integer) {
                writeInt32(((Integer) item).intValue(), def);
            } else if (item instanceof Long) {
                writeInt64(((Long) item).longValue(), def);
            } else if (item instanceof Short) {
                // A Short widens to INT32. A Byte is masked to 0 through 255 and written as a
                // char.
                writeInt32(((Short) item).shortValue(), def);
            } else if (item instanceof Byte) {
                writeChar((char) (((Byte) item).byteValue() & 0xFF), def);
            } else if (item instanceof Character) {
                writeChar(((Character) item).charValue(), def);
            } else if (item instanceof Boolean) {
                writeBoolean(((Boolean) item).booleanValue(), def);
            } else if (item instanceof Float) {
                writeFloat32(((Float) item).floatValue(), def);
            } else if (item instanceof Double) {
                writeFloat64(((Double) item).doubleValue(), def);
            } else if (item instanceof byte[]) {
                writeBytes((byte[]) item, def);
            } else if (item instanceof Datetime) {
                writeDatetime((Datetime) item, def);
            } else if (item instanceof Encodable) {
                writeSequence((Encodable) item, def);
            } else if (item instanceof ChoiceElement) {
                // Items of any other type, and null items, write nothing.
                writeChoice((ChoiceElement) item, def);
            }
        }

        @Override
        public void writeNull(AttributeDefinition def) {
            // Null is an empty indefinite-length constructed value: the identifier, 0x80, then 00
            // 00.
            BerCodec.writeIdentifier(out, BerCodec.CLASS_CONTEXT | BerCodec.CONSTRUCTED, tag(def));
            out.write(0x80);
            out.write(0);
            out.write(0);
        }
    }
}
