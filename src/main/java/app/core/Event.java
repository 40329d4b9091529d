package app.core;

/**
 * One published item: the event name, the target it was published for and the data sent with it.
 */
public class Event {

    private String name;
    private Object object;
    private Object data;
    private boolean handled;

    public Event(String name, Object object, Object data) {
        this.name = name;
        this.object = object;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    /**
     * The target the event was published for; may be null.
     */
    public Object getObject() {
        return object;
    }

    public Object getData() {
        return data;
    }

    public Object getPayload() {
        return data;
    }

    public Object getUserInfo() {
        return data;
    }

    /**
     * Marks the event as handled.
     */
    public void handle() {
        handled = true;
    }
}
