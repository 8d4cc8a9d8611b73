/*
 * Wraps an operation's request element tree and exposes it through the Request interface. The
 * constructor builds a root element from the operation's request definition and picks a target
 * element: either the root itself or the root's child named by the operation's request override.
 * Every get, has, append and set call, as well as toString and print, goes to that target.
 * getRootElement hands out the whole tree, which RequestManager casts to Request2 and sends, while
 * AppendEvent adds children to it through getSubElement("events").
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

final public class RequestWrapper implements Request {

    /**
     * Held as the public Service type; RequestManager casts it back to ServiceImpl.
     */
    private final Service service;
    private final OperationImpl operation;
    /**
     * Target of all reads and writes; it equals rootElement when the operation has no request
     * override.
     */
    private ElementImpl element;
    /**
     * Whole request tree; it differs from element only when an override selects a child of it.
     */
    private ElementImpl rootElement;

    /**
     * The assert is checked only when assertions are enabled; otherwise a null operation fails at
     * the first call made on it.
     */
    public RequestWrapper(Service service, OperationImpl operation) {
        assert operation != null;

        this.service = service;
        this.operation = operation;

        this.rootElement = ElementFactory.create(this.operation.getRequestElement(), false);

        // With an override named X, element becomes the root's child X; without one, element is
        // the root.
        element = this.operation.getRequestOverride() == null ? this.rootElement :
            this.rootElement.getChildByName(this.operation.getRequestOverride().name());

        // The final state is set here. With an override, element is fetched again from the same
        // root; without one, a new element built from the request definition replaces both fields,
        // leaving them the same object.
        if (this.operation.getRequestOverride() != null) {
            element =
                this.rootElement.getChildByName(
                    this.operation.getRequestOverride().name());
        }
        else {
            this.rootElement = this.element =
                ElementFactory.create(
                    this.operation.getRequestElement(), false);
        }
    }

    // Request
    public Service service() {
        return service;
    }

    @Override
    public Operation operation() {
        return operation;
    }

    /**
     * Package-private access to the concrete operation, used by AppendEvent to compare operation
     * names and by RequestManager for the timeout and operation id.
     */
    OperationImpl getOperationImpl() {
        return operation;
    }

    public Element asElement() {
        return this.element;
    }

    public boolean hasElement(Name name) {
        return this.element.hasElement(name);
    }

    @Override
    public boolean hasElement(String name) {
        return this.element.hasElement(name);
    }

    public Element getElement(Name name) {
        return this.element.getElement(name);
    }

    @Override
    public Element getElement(String name) {
        return this.element.getElement(name);
    }

    /**
     * Looks the child up by string name on the target element, not on the root; AppendEvent uses
     * it to reach "events".
     */
    public ElementImpl getSubElement(String name) {
        return this.element.getChildByStringName(name);
    }

    /**
     * Each append overload, whether keyed by Name or String, fetches the named field from the
     * target element through getElement and then appends one value to it.
     */
    public void append(Name name, boolean value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, boolean value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, byte[] value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, byte[] value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, char value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, char value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, int value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, int value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, long value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, long value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, double value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, double value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, float value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, float value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, Datetime value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, Datetime value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, Constant value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, Constant value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    public void append(Name name, Name value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, Name value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(Name name, String value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    @Override
    public void append(String name, String value) {
        Element element = getElement(name);
        element.appendValue(value);
    }

    /**
     * Unlike append, the set overloads pass the name straight to the target element's setElement
     * without fetching the field first.
     */
    @Override
    public void set(Name name, boolean value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, boolean value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, char value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, char value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, int value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, int value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, long value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, long value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, double value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, double value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, float value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, float value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, Datetime value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, Datetime value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, Constant value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, Constant value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, String value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, Name value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(Name name, Name value) {
        this.element.setElement(name, value);
    }

    @Override
    public void set(String name, String value) {
        this.element.setElement(name, value);
    }

    /**
     * byte[] values can be set only by Name here; this class declares no String-keyed byte[]
     * setter.
     */
    public void set(Name name, byte[] value) {
        this.element.setElement(name, value);
    }

    /**
     * Renders only the target element, so under an override the root's other fields are left out
     * of the text.
     */
    public String toString() {
        return this.element.toString();
    }

    /**
     * Both print overloads also write only the target element, matching toString.
     */
    public void print(OutputStream stream) throws IOException {
        this.element.print(stream);
    }

    public void print(Writer writer) throws IOException {
        this.element.print(writer);
    }

    /**
     * Returns the full tree, including any override wrapper; RequestManager sends this rather than
     * the target element.
     */
    public ElementImpl getRootElement() {
        return this.rootElement;
    }
}
