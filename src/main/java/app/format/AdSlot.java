package app.format;

/**
 * An ad loader that owns an ad view; destroying the slot releases it.
 */
public interface AdSlot extends Destroyable {
}
