/*
 * Event subclass with no members; EventQueue2.post accepts only this type.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

public abstract class InternalEvent extends Event {

}
