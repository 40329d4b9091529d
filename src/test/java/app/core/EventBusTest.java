/*
 * Checks how the shared event bus delivers. A listener subscribed with a sender gets only that
 * event name from that sender. A listener added with a null sender gets that name from any sender.
 * Neither gets other names, and after unsubscribe and removeObserver neither gets anything more.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void publishReachesSubscribersUntilTheyUnsubscribe() {
        EventBus bus = EventBus.getInstance();
        Object sender = new Object();
        List<Event> exact = new ArrayList<Event>();
        List<Event> anySender = new ArrayList<Event>();
        Listener exactListener = exact::add;
        Listener anySenderListener = anySender::add;
        bus.subscribe(exactListener, "PricesUpdateNotification", sender);
        bus.addObserver("PricesUpdateNotification", null, null, anySenderListener);

        // Of these three publishes, the exact listener matches only the first and the any-sender
        // listener the first two.
        bus.publish("PricesUpdateNotification", sender, "AAPL");
        bus.publish("PricesUpdateNotification", new Object(), "MSFT");
        bus.publish("OtherNotification", sender, "IBM");

        assertEquals(1, exact.size());
        assertEquals("PricesUpdateNotification", exact.get(0).getName());
        assertSame(sender, exact.get(0).getObject());
        assertEquals("AAPL", exact.get(0).getPayload());
        assertEquals(2, anySender.size());
        // Index 1 is the second delivery, the publish from the new Object, so its data is that
        // call's third argument.
        assertEquals("MSFT", anySender.get(1).getData());

        bus.unsubscribe(exactListener, "PricesUpdateNotification", sender);
        bus.removeObserver(anySenderListener);
        // The counts stay at 1 and 2 through this publishWithInfo, which shows both removals took
        // effect.
        bus.publishWithInfo("PricesUpdateNotification", sender, "AAPL");
        assertEquals(1, exact.size());
        assertEquals(2, anySender.size());
    }
}
