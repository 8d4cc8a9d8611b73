/*
 * Supplies one shared ServiceImpl.EventFactory whose publish events are AppendEvents with
 * adminEvent false and whose admin events have adminEvent true, so recap appends are refused on
 * admin events.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

public final class AppendEventFactory {

    private static final ServiceImpl.EventFactory FACTORY;

    static {
        FACTORY = new ServiceImpl.EventFactory() {

            public Event createPublishEvent(ServiceImpl service) {
                return new AppendEvent(service);
            }

            public Event createAdminEvent(ServiceImpl service) {
                return new AppendEvent(service, true);
            }
        };
    }

    public static ServiceImpl.EventFactory getFactory() {
        return FACTORY;
    }
}
