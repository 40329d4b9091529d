package app.data2;

import java.util.List;

/**
 * Supplies header and entry lists.
 */
public interface DataSource {

  /**
   * Raw lists; element types are defined by implementations.
   */
  List getHeaders();

  List getEntries();
}
