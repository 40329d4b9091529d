package app.data;

import java.util.Date;
import java.util.Map;

/**
 * Reads the date of one parsed price row.
 */
public interface RowDateMapper {
    Date dateFor(Map item);
}
