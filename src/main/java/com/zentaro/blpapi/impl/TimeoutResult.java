/*
 * A TIMEOUT event that always reports itself valid and offers no cursor, since createCursor
 * returns null.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Event;

final class TimeoutResult extends TypedEvent {
      public TimeoutResult() {
          super(Event.EventType.TIMEOUT);
      }

      @Override
      public boolean isValid() {
          return true;
      }

      @Override
      public Cursor createCursor() {
          return null;
      }
  }
