package app.data2;

import java.util.Collection;

/**
 * Converts a collection into another collection representation.
 */
public interface CollectionMapper {

  /**
   * Raw types: element types are not checked at compile time.
   */
  Collection transform(Collection c);
}
