package json;

/**
 * An object that writes itself as JSON text; JsonSerializer embeds that text as is.
 */
public interface Jsonable {
    String toJson();
}
