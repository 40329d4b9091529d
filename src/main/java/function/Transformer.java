package function;

/**
 * Turns a stored text value into the object it stands for.
 */
public interface Transformer {
    Object transform(String s);
}
