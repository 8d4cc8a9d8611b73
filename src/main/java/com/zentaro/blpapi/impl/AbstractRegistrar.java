/*
 * Defines an abstract FailoverManager base whose two register overloads pass each registration on
 * to handleConnectionLost or handleFailover, with a fixed register mode and failover result.
 * Subclasses supply dispatch and the index-based pending and request lookups. The nested RequestId
 * wraps a long identifier, taken either from a Message2 or from one process-wide atomic counter,
 * and compares by value so it can serve as a hash key or be sorted. MessageHandler is the callback
 * carried through registration; it receives a response status, the message and the raw protocol
 * buffer.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractRegistrar implements FailoverManager {
    /**
     * Immutable value type; the private constructor means every instance comes from fromMessage or
     * next.
     */
    public static class RequestId implements Comparable {
        private RequestId( final long value )
        {
            this.value = value;
        }
        
        public static RequestId fromMessage(final Message2 message) {
            return new RequestId(message.getRequestId());
        }
        
        /**
         * The shared counter starts at 0 and incrementAndGet runs before use, so the first
         * generated id is 1, and concurrent callers never receive the same value.
         */
        public static RequestId next() {
            return new RequestId(nextValue.incrementAndGet());
        }

        public long get() {
            return value;
        }
        
        /**
         * Folds the high 32 bits into the low 32, so ids that differ only above bit 31 still hash
         * differently; this matches equals, which compares only the value.
         */
        public int hashCode() {
            return (int)(value ^ (value >>> 32));
        }
        
        public boolean equals( final Object object ) {
            if( object instanceof RequestId ) {
                RequestId id = (RequestId)object;
                return value == id.value;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return Long.toString(value);
        }
        
        /**
         * Compares with relational operators instead of subtraction, because a long difference
         * cast to int could overflow and flip the sign.
         */
        public int compareValue(final RequestId value )
        {
            return this.value < value.value
                ? -1 : ( this.value == value.value ? 0 : 1 );
        }
        
        /**
         * A non-RequestId argument throws ClassCastException from the cast.
         */
        public int compareTo( final Object object ) {
            return compareValue( ( RequestId )object );
        }
        
        private final long value;
        private static final AtomicLong nextValue = new AtomicLong(0L);
    }

    public abstract void dispatch(UserHandleImpl userHandle);
    public abstract boolean isPending(int index);
    public abstract UserHandleImpl getRequest(int index);

    /**
     * Overload without service and operation: always goes through handleConnectionLost with
     * REGISTER_REQUEST, FAILOVER_REQUEST and 0L, passing every argument through unchanged.
     */
    public void register(MessageHandler messageHandler,
                         UserHandleImpl userHandle,
                         Request2 request,
                         CorrelationID correlationId,
                         short yieldFlag,
                         int eventTeplateRequestId,
                         EntryListPacket entryListSendTemplate,
                         EntryListPacket entryListCorrelatorExample,
                         List<PacketHeader> packetHeaderProtoBuffList) {
        handleConnectionLost(messageHandler,
                             userHandle,
                             request,
                             correlationId,
                             yieldFlag,
                             eventTeplateRequestId,
                             entryListSendTemplate,
                             entryListCorrelatorExample,
                             packetHeaderProtoBuffList,
                             Connection2.RegisterMode.REGISTER_REQUEST,
                             FailoverManager.FailoverResult.FAILOVER_REQUEST,
                             0L);
    }

    /**
     * Overload with service and operation: always goes through handleFailover with the same fixed
     * mode, result and 0L.
     */
    public void register(MessageHandler messageHandler,
                         UserHandleImpl userHandle,
                         Request2 request,
                         CorrelationID correlationId,
                         ServiceImpl service,
                         OperationImpl operation,
                         short yieldFlag,
                         int eventTemplateRequestId,
                         EntryListPacket entryListSendTemplate,
                         EntryListPacket entryListCorrelatorExample,
                         List<PacketHeader> packetHeadersList) {
        handleFailover(messageHandler,
                       userHandle,
                       request,
                       correlationId,
                       service,
                       operation,
                       yieldFlag,
                       eventTemplateRequestId,
                       entryListSendTemplate,
                       entryListCorrelatorExample,
                       packetHeadersList,
                       Connection2.RegisterMode.REGISTER_REQUEST,
                       FailoverManager.FailoverResult.FAILOVER_REQUEST,
                       0L);
    }

    public interface MessageHandler {
        void handle(PlatformProxy.ResponseStatus responseStatus,
                    Message2 message,
                    ByteBuffer protocolBuffer);
    }
    
}
