package com.zentaro.blpapi;

/**
 * Status and data type definitions of schema objects.
 */
public abstract class Schema {
    /** Defines the possible statuses of a {@code Schema} object.
     *
     * A {@code Status} represents a Schema object status.
     */
    public static final class Status {
        /**
         * Set only by the private constructor. The four constants below are the only instances, so
         * == comparison between Status values works.
         */
        private int    value;
        private String label;
        /** Integer values */
        public static class Constants {
            /** The definition status of the element, type, schema */
            public static final int ACTIVE               = 0;
            /**
             * These ints are what intValue returns and what valueOf accepts; they must stay
             * distinct for the switch to compile.
             */
            public static final int DEPRECATED           = 1;
            public static final int INACTIVE             = 2;
            public static final int PENDING_DEPRECATION  = 3;
        }

        /** The definition status of the element, type, schema */
        public static final Status ACTIVE               = new Status(Constants.ACTIVE,              "ACTIVE"              );
        public static final Status DEPRECATED           = new Status(Constants.DEPRECATED,          "DEPRECATED"          );
        public static final Status INACTIVE             = new Status(Constants.INACTIVE,            "INACTIVE"            );
        public static final Status PENDING_DEPRECATION  = new Status(Constants.PENDING_DEPRECATION, "PENDING_DEPRECATION" );

        private Status(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the integer value corresponding to this {@code Status}
         *
         * @return An integer corresponding to this {@code Status} value
         */
        public int intValue() {
            return value;
        }

        /** Returns the textual representation of this Status.
         *
         *  @return The textual representation of this {@code Status}
         */
        @Override
        public String toString() {
            return this.label;
        }

        /**
         * Returns the shared constant for 0 to 3 and null for anything else. For example,
         * valueOf(1) is DEPRECATED and valueOf(4) is null, so callers must check for null.
         */
        public static Status valueOf(int value)
        {
            switch(value) {
                case Constants.ACTIVE:
                    return Status.ACTIVE;
                case Constants.DEPRECATED:
                    return Status.DEPRECATED;
                case Constants.INACTIVE:
                    return Status.INACTIVE;
                case Constants.PENDING_DEPRECATION:
                    return Status.PENDING_DEPRECATION;
                default:
                    return null;
            }
        }
    }

    /**
     * The {@code Datatype} of an elementDef or constantDef.
     * <br>
     * Values of a {@code Datatype} are:
     * <ul>
     * <li> {@code BOOL}|
     * <li> {@code CHAR}|
     * <li> {@code INT32}|
     * <li> {@code INT64}|
     * <li> {@code FLOAT32}|
     * <li> {@code FLOAT64}|
     * <li> {@code STRING}|
     * <li> {@code BYTEARRAY}|
     * <li> {@code DATE}|
     * <li> {@code TIME}|
     * <li> {@code DATETIME}|
     * <li> {@code ENUMERATION}|
     * <li> {@code SEQUENCE}|
     * <li> {@code CHOICE}
     * </ul>
     */
    public static class Datatype {
        /**
         * The private constructor means only the fourteen constants below are created in this
         * class, so == comparison works.
         */
        private int    value;
        private String label;

        /** Integer values */
        public static class Constants {
            /**
             * Values form two blocks: 0 to 10 with 4 unused, and 256 to 259. They are listed
             * alphabetically, not by value, and are not contiguous indexes.
             */
            public static final int BOOL           =   0;
            public static final int BYTEARRAY      = 256;
            public static final int CHAR           =   1;
            public static final int DATE           =   2;
            public static final int DATETIME       =   3;
            public static final int ENUMERATION    = 257;
            public static final int FLOAT32        =   5;
            public static final int FLOAT64        =   6;
            public static final int INT32          =   7;
            public static final int INT64          =   8;
            public static final int STRING         =   9;
            public static final int TIME           =  10;
            public static final int SEQUENCE       = 258;
            public static final int CHOICE         = 259;
        }

        /**
         * Declaration order carries no meaning; each constant's int comes from Constants, not from
         * its position.
         */
        public static final Datatype BOOL           = new Datatype(Constants.BOOL,        "BOOL"         );
        public static final Datatype BYTEARRAY      = new Datatype(Constants.BYTEARRAY,   "BYTEARRAY"    );
        public static final Datatype CHAR           = new Datatype(Constants.CHAR,        "CHAR"         );
        public static final Datatype DATE           = new Datatype(Constants.DATE,        "DATE"         );
        public static final Datatype DATETIME       = new Datatype(Constants.DATETIME,    "DATETIME"     );
        public static final Datatype ENUMERATION    = new Datatype(Constants.ENUMERATION, "ENUMERATION"  );
        public static final Datatype FLOAT32        = new Datatype(Constants.FLOAT32,     "FLOAT32"      );
        public static final Datatype FLOAT64        = new Datatype(Constants.FLOAT64,     "FLOAT64"      );
        public static final Datatype INT32          = new Datatype(Constants.INT32,       "INT32"        );
        public static final Datatype INT64          = new Datatype(Constants.INT64,       "INT64"        );
        public static final Datatype STRING         = new Datatype(Constants.STRING,      "STRING"       );
        public static final Datatype TIME           = new Datatype(Constants.TIME,        "TIME"         );
        public static final Datatype SEQUENCE       = new Datatype(Constants.SEQUENCE,    "SEQUENCE"     );
        public static final Datatype CHOICE         = new Datatype(Constants.CHOICE,      "CHOICE"       );
        private Datatype(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the integer value corresponding to this {@code Datatype}
         *
         * @return An integer corresponding to this {@code Datatype} value
         */
        public int intValue() {
            return value;
        }

        /** Returns the textual representation of this {@code Datatype}.
         *
         *  @return The textual representation of this {@code Datatype}
         */
        @Override
        public String toString() {
            return this.label;
        }

        /**
         * Unknown values, including 4, 11 to 255 and anything above 259, return null. For example,
         * valueOf(258) is SEQUENCE and valueOf(4) is null.
         */
        public static Datatype valueOf(int value) {
            switch(value) {
                case Constants.BOOL:
                    return Datatype.BOOL;
                case Constants.BYTEARRAY:
                    return Datatype.BYTEARRAY;
                case Constants.CHAR:
                    return Datatype.CHAR;
                case Constants.DATE:
                    return Datatype.DATE;
                case Constants.DATETIME:
                    return Datatype.DATETIME;
                case Constants.ENUMERATION:
                    return Datatype.ENUMERATION;
                case Constants.FLOAT32:
                    return Datatype.FLOAT32;
                case Constants.FLOAT64:
                    return Datatype.FLOAT64;
                case Constants.INT32:
                    return Datatype.INT32;
                case Constants.INT64:
                    return Datatype.INT64;
                case Constants.STRING:
                    return Datatype.STRING;
                case Constants.TIME:
                    return Datatype.TIME;
                case Constants.SEQUENCE:
                    return Datatype.SEQUENCE;
                case Constants.CHOICE:
                    return Datatype.CHOICE;
                default:
                    return null;
            }
        }

    }
}
