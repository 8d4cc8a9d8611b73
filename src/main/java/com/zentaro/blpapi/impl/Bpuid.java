/*
 * Parses a user identity record from a packet's data into uuid, guid, seat type and optional name
 * fields. The data is either an 8-byte packed binary value or a length-prefixed ASCII list of
 * comma-separated key=value tokens. parse chooses the form by data length. On the text path it
 * hands each token to a private parser picked by the token's leading letters, and each parser uses
 * extractValue to write its field and report success. A record counts as valid when uuid or guid
 * is set, and toString writes the same key=value form back out.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.impl.infr.util.LogConfig;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Bpuid {

    // Class members
    private static Logger log =
            LogConfig.getLogger("blpapi.Bpuid");

    /**
     * Either id may still be null after a text parse; isValid needs at least one of the two.
     */
    private Integer uuid;
    private Integer guid;

    public enum SeatType {
        INVALID_SEAT(-1), BPS(0), NONBPS(1);
        private final int value;
        private SeatType(int value) {
            this.value = value;
        }
        public int toInt() {
            return value;
        }
        /**
         * Maps wire codes back to constants. Any code other than 0 or 1, such as 2 or 3 from the
         * binary form's two seat bits, gives INVALID_SEAT.
         */
        public static SeatType fromInt(int n) {
            switch(n) {
                case 0:
                    return BPS;
                case 1:
                    return NONBPS;
                default:
                    return INVALID_SEAT;
            }
        }
    }
    /**
     * Starts as INVALID_SEAT and stays that way unless a P token or the binary form sets it, or
     * parse forces BPS.
     */
    private SeatType seatType;

    private String userName;
    private String appName;
    private String serviceName;
    private String domainAddress;

    // Member functions
    public Bpuid() {
        seatType = SeatType.INVALID_SEAT;
    }

    /**
     * Needs the token to be "U=" followed by a decimal int. "U=12" sets uuid to 12, while "U12" or
     * "U=x" returns false and makes the whole parse fail.
     */
    private boolean parseUuid(String s) {
        String value = extractValue(s, "U");
        if (null == value) {
            return false;
        }
        try {
            uuid = new Integer(value);
        } catch (NumberFormatException e) {
            log.log(Level.FINEST, "Exception in parsing UUID " + s, e);
            return false;
        }
        return true;
    }

    private boolean parseGuid(String s) {
        String value = extractValue(s, "A");
        if (null == value) {
            return false;
        }
        try {
            guid = new Integer(value);
        } catch (NumberFormatException e) {
            log.log(Level.FINEST, "Exception in parsing GUID " + s, e);
            return false;
        }
        return true;
    }

    /**
     * Any int is accepted here, so "P=7" succeeds and leaves the seat at INVALID_SEAT through
     * fromInt.
     */
    private boolean parseSeatType(String s) {
        String value = extractValue(s, "P");
        if (null == value) {
            return false;
        }
        try {
            seatType = SeatType.fromInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            log.log(Level.FINEST, "Exception in parsing SeatType " + s, e);
            return false;
        }
        return true;
    }

    /**
     * A present but empty value such as "NU=" counts as failure, even though the field has already
     * been set to the empty string; the other three name parsers behave the same way.
     */
    private boolean parseUserName(String s) {
        userName = extractValue(s, "NU");
        return (null != userName) && (!userName.equals(""));
    }

    private boolean parseAppName(String s) {
        appName = extractValue(s, "NA");
        return (null != appName) && (!appName.equals(""));
    }

    private boolean parseService(String s) {
        serviceName = extractValue(s, "NS");
        return (null != serviceName) && (!serviceName.equals(""));
    }

    private boolean parseDomainAddress(String s) {
        domainAddress = extractValue(s, "DA");
        return (null != domainAddress) && (!domainAddress.equals(""));
    }

    /**
     * Returns the text after "key=" only when the token starts with it, and null otherwise;
     * "NS=abc" with key "NS" gives "abc".
     */
    private String extractValue(String s, String keyName) {
        keyName += '=';
        if (s.startsWith(keyName)) {
            return s.substring(keyName.length());
        }
        return null;
    }

    /**
     * Splits one 64-bit big-endian value: the low 32 bits become uuid, bits 32 to 61 become guid,
     * and the top two bits become the seat type. For example, 0x4000000500000007 gives uuid 7,
     * guid 5 and seat code 1, which is NONBPS.
     */
    private static Bpuid parseBinary(ByteBuffer bb) {
        Bpuid bpuid = new Bpuid();
        long packedUid = bb.getLong();
        // Shifting left 32 and then unsigned-right 32 keeps only the low 32 bits.
        bpuid.uuid = (int)((packedUid << 32) >>> 32);
        // Shifting left 2 drops the two seat bits, and the unsigned shift right by 34 leaves the
        // 30 guid bits.
        bpuid.guid = (int)(((packedUid << 2) >>> 34));
        bpuid.seatType = SeatType.fromInt(
                (int)(packedUid >>> 62));
        return bpuid.isValid() ? bpuid : null;
    }

    /**
     * Callers must pass a type-13 packet. These checks are asserts, so they only run when
     * assertions are enabled.
     */
    static public Bpuid parse(RawPacket pkt) {
        assert (null != pkt);
        assert (13 == pkt.type());
        byte[] d = pkt.getData();
        if (null == d) {
            return null;
        }

        ByteBuffer bb = ByteBuffer.wrap(d);
        // Exactly 8 bytes selects the packed binary form; any other length is read as text.
        if (8 == d.length) {
            // parse binary UID
            return parseBinary(bb);
        }

        if (d.length < 4) {
            return null;
        }
        // A wrapped ByteBuffer reads big-endian, so the first four bytes give the text length.
        int size = bb.getInt();

        Bpuid bpuid = new Bpuid();
        boolean ok = false;
        String s = null;
        try {
            // The text is taken from offset 8 for size bytes. A size that runs past the array, or
            // is negative, throws IndexOutOfBoundsException, and the parse returns null.
            s = new String(d, 8, size, "US-ASCII");
        } catch (UnsupportedEncodingException e1) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            log.log(Level.FINEST, "Exception Bpuid " + s, e);
            return null;
        }
        // Stays true unless a P token appears; when it stays true, the seat is forced to BPS after
        // validation.
        boolean isBpsOrXcs = true;
        StringTokenizer st = new StringTokenizer(s, ",");
        // For "U=12,A=5,NU=joe" the three tokens set uuid 12, guid 5 and userName joe, and with no
        // P token the seat becomes BPS.
        while (st.hasMoreTokens()) {
            s = st.nextToken();
            // Tokens of zero or one character are skipped without touching ok.
            if (s.length() < 2) {
                continue;
            }

            // A token whose lead letter matches no case, or an N or D token with an unknown second
            // letter, leaves ok as the previous token set it. As the first token it fails the
            // parse, since ok starts false.
            switch (s.charAt(0)) {
            case 'U':
                ok = bpuid.parseUuid(s);
                break;
            case 'A':
                ok = bpuid.parseGuid(s);
                break;
            case 'P':
                ok = bpuid.parseSeatType(s);
                isBpsOrXcs = false;
                break;
            case 'N':
                // N and D tokens must be longer than two characters before their second letter is
                // checked, so a bare "NU" is passed over.
                if (s.length() > 2) {
                    switch (s.charAt(1)) {
                    case 'U':
                        ok = bpuid.parseUserName(s);
                        break;
                    case 'A':
                        ok =  bpuid.parseAppName(s);
                        break;
                    case 'S':
                        ok = bpuid.parseService(s);
                        break;
                    }
                }
                break;
            case 'D':
                if (s.length() > 2) {
                    if ('A'==s.charAt(1)) {
                        ok = bpuid.parseDomainAddress(s);
                    }
                }
                break;
            }
            if (!ok) {
                return null;
            }
        }

        // Text with only name tokens, such as "NU=joe", parses token by token but fails here
        // because neither id was set.
        if (!bpuid.isValid()) {
            return null;
        }

        if (isBpsOrXcs) {
            bpuid.seatType = SeatType.BPS;
        }
        return bpuid;
    }

    public Integer getUuid() {
        return uuid;
    }
    public Integer getGuid() {
        return guid;
    }
    public int getSeatTypeCode() {
        return seatType.toInt();
    }
    public String getUserName() {
        return userName;
    }
    public String getAppName() {
        return appName;
    }
    public String serviceName() {
        return serviceName;
    }
    public String getDomainAddress() {
        return domainAddress;
    }

    /**
     * Names and seat type play no part; either id alone is enough.
     */
    public boolean isValid() {
        return (uuid != null || guid != null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (!isValid()) {
            sb.append("Invalid");
            return sb.toString();
        }

        if (null != uuid) {
            sb.append("U=").append(uuid);
            if (null != guid) {
                sb.append(",A=").append(guid);
            }
        } else {
            sb.append("A=").append(guid);
        }

        sb.append(",P=").append(seatType.toInt());

        if (null != userName) {
            sb.append(",NU=").append(userName);
        }
        if (null != appName) {
            sb.append(",NA=").append(appName);
        }
        if (null != serviceName) {
            sb.append(",NS=").append(serviceName);
        }
        if (null != domainAddress) {
            sb.append(",DA=").append(domainAddress);
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Bpuid other = (Bpuid) obj;
        if (this.uuid == null ? other.uuid != null : !this.uuid.equals(other.uuid)) {
            return false;
        }
        if (this.guid == null ? other.guid != null : !this.guid.equals(other.guid)) {
            return false;
        }
        if (this.seatType != other.seatType) {
            return false;
        }
        if (this.userName == null ? other.userName != null : !this.userName.equals(other.userName)) {
            return false;
        }
        if (this.appName == null ? other.appName != null : !this.appName.equals(other.appName)) {
            return false;
        }
        if (this.serviceName == null ? other.serviceName != null : !this.serviceName.equals(other.serviceName)) {
            return false;
        }
        if (this.domainAddress == null ? other.domainAddress != null : !this.domainAddress.equals(other.domainAddress)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        hash = 23 * hash + (this.guid != null ? this.guid.hashCode() : 0);
        hash = 23 * hash + (this.seatType != null ? this.seatType.hashCode() : 0);
        hash = 23 * hash + (this.userName != null ? this.userName.hashCode() : 0);
        hash = 23 * hash + (this.appName != null ? this.appName.hashCode() : 0);
        hash = 23 * hash + (this.serviceName != null ? this.serviceName.hashCode() : 0);
        hash = 23 * hash + (this.domainAddress != null ? this.domainAddress.hashCode() : 0);
        return hash;
    }

}
