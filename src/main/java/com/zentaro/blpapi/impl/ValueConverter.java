/*
 * Static conversions between the value types an element can hold: identity functions, widening
 * casts, string parsers and to-string formatters. Parse failures become
 * InvalidConversionException, which keeps the NumberFormatException as its cause when there is
 * one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.impl.infr.util.DatetimeFormatter;

import java.io.UnsupportedEncodingException;

public class ValueConverter {
    
    static boolean identityBool(boolean value)  { return value; }
    
    /**
     * 'T', 't', 'Y' and 'y' give true; 'F', 'f', 'N' and 'n' give false. Any other character,
     * including '1' and '0', throws.
     */
    static boolean parseBoolChar(char value) {
        switch (value) {
            case 'T':
            case 't':
            case 'Y':
            case 'y':
                return true;
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return false;
            default:
                throw new InvalidConversionException(
                        "Could not convert " + value + " to Bool");
        }
    }
    
    /**
     * Matching ignores case but not whitespace, so " true", "1" and "" all throw.
     */
    static boolean parseBool(String value) {
        if (value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("y")) {
            return true;
        }
        else if (value.equalsIgnoreCase("false")
                || value.equalsIgnoreCase("no")
                || value.equalsIgnoreCase("n")) {
            return false;
        }
        else {
            throw new InvalidConversionException(
                    "Could not convert " + value + " to Bool");
        }
    }
    
    static char identityChar(char value) {
        return value;
    }
    
    /**
     * Exactly one UTF-16 unit is accepted. An empty string, "ab", or a character outside the Basic
     * Multilingual Plane (two units) throws.
     */
    static char parseChar(String value) {
        if (value.length() == 1) {
            return value.charAt(0);
        }
        else {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Char");
        }
    }
    
    /**
     * Yields the UTF-16 code of the character, not its digit value: '7' gives 55.
     */
    static int charToInt(char value) { return value; }
    
    static int identityInt(int value) { return value; }
    
    /**
     * Accepts an optional sign and decimal digits only. "2147483648" overflows and " 1" has a
     * space, so both throw.
     */
    static int parseInt32(String value) {
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Int32", e);
        }
    }

    static float charToFloat(char value) { return value; }
    
    /**
     * Ints above 2^24 may lose precision: 16777217 becomes 16777216.0f.
     */
    static float intToFloat(int value) { return value; }
    
    static float identityFloat(float value) { return value; }
    
    /**
     * Float.parseFloat trims whitespace and accepts "NaN" and "Infinity". An out-of-range value
     * such as "1e40" returns Infinity rather than throwing.
     */
    static float parseFloat32(String value) {
        try {
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Float32", e);
        }
    }

    static long charToLong(char value) { return value; }
    
    static long intToLong(int value) { return value; }
    
    static long identityLong(long value) { return value; }
    
    static long parseInt64(String value) {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Int64", e);
        }
    }
    
    static double charToDouble(char value) { return value; }
    
    static double intToDouble(int value) { return value; }
    
    static double floatToDouble(float value) { return value; }
    
    /**
     * Longs above 2^53 may lose precision in the conversion.
     */
    static double longToDouble(long value) { return value; }
    
    static double identityDouble(double value) { return value; }
    
    static double parseFloat64(String value) {
        try {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Float64", e);
        }
    }

    /**
     * The formatter fills a fresh Datetime and reports success; on false the partly filled object
     * is discarded and the method throws. parseDate and parseTime follow the same pattern.
     */
    static Datetime parseDatetime(String value) {
        Datetime dt = new Datetime();
        if (DatetimeFormatter.parseDateTime(value, dt)) {
            return dt;
        }
        else {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Datetime");
        }
    }
    
    static Datetime identityDatetime(Datetime value) { return value; }

    static Datetime parseDate(String value) {
        Datetime dt = new Datetime();
        if (DatetimeFormatter.parseDate(value, dt)) {
            return dt;
        }
        else {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Date");
        }
    }
    
    static Datetime identityDate(Datetime value) { return value; }

    static Datetime parseTime(String value) {
        Datetime dt = new Datetime();
        if (DatetimeFormatter.parseTime(value, dt)) {
            return dt;
        }
        else {
            throw new InvalidConversionException("Could not convert " + value
                    + " to Time");
        }
    }
    
    static Datetime identityTime(Datetime value) { return value; }

    static String boolToString(boolean value) { return Boolean.toString(value); }
    
    /**
     * UTF-8 is supported by every JVM, so the catch branch does not occur in practice. Malformed
     * byte sequences become replacement characters rather than an exception.
     */
    static String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new InvalidConversionException(e);
        }
    }

    static String charToString(char value) { return Character.toString(value); }
    
    static String intToString(int value) { return Integer.toString(value); }

    static String floatToString(float value) { return Float.toString(value); }

    static String longToString(long value) { return Long.toString(value); }

    /**
     * Double.toString switches to scientific notation at magnitudes of 1e7 and above or below
     * 1e-3, so ten million prints as "1.0E7".
     */
    static String doubleToString(double value) { return Double.toString(value); }
    
    static String parseString(String value) { return value; }

    static String datetimeToString(Datetime value) { return value.toString(); }
    
    /**
     * Returns the same array, not a copy, so the caller and the source share it.
     */
    static byte[] identityBytes(byte[] value) { return value; }

}
