/*
 * Schedules an event for sending on a background executor. It looks up the backend for the
 * account, lets that backend prepare the event, then gives the scheduler a step that stores the
 * prepared event and calls the transport with the account. The caller learns the outcome only
 * through the callback.
 */
package transport;

import a4.h_2;

import c4.i_2;
import c4.o_2;
import c4.t_2;

import d4.m_2;

import j4.a0_2;

import k4.d_2;

import l4.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class BackendEventDispatcher implements i4.e_2 {
    private static final Logger logger = Logger.getLogger(t_2.class.getName());
    private final Executor executor;
    private final d4.e_2 registry;
    private final a0_2 transport;
    private final d_2 eventStore;
    private final b_2 eventScheduler;

    public BackendEventDispatcher(Executor executor, d4.e_2 registry, a0_2 transport, d_2 eventStore, b_2 eventScheduler) {
        this.executor = executor;
        this.registry = registry;
        this.transport = transport;
        this.eventStore = eventStore;
        this.eventScheduler = eventScheduler;
    }

    @Override
    public void a(final o_2 account, final i_2 event, final h_2 eventCallback) {
        // The call returns at once; the lookup, the scheduling and the callback all run on the
        // executor.
        executor.execute(() -> {
            try {
                m_2 backend = registry.a(account.b());
                // An unknown backend ends the work with an IllegalArgumentException in the
                // callback, and nothing is stored.
                if(backend == null) {
                    String message = String.format("Transport backend '%s' is not registered", account.b());
                    logger.warning(message);
                    eventCallback.a(new IllegalArgumentException(message));
                    return;
                }
                final i_2 preparedEvent = backend.b(event);
                eventScheduler.a(() -> {
                    eventStore.A0(account, preparedEvent);
                    transport.b(account, 1);
                    return null;
                });
                // The callback gets null once scheduling returns without throwing; any exception
                // goes to the callback from the catch instead.
                eventCallback.a(null);
            } catch(Exception ex) {
                logger.warning("Error scheduling event " + ex.getMessage());
                eventCallback.a(ex);
            }
        });
    }
}
