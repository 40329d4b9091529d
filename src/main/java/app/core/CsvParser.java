package app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.text.StringUtil;
import app.csv.CsvLineParser;

/**
 * Parses CSV strings to lists of row data.
 */
public abstract class CsvParser {
    /**
     * Each row is a fixed-size list from Arrays.asList. A null string throws.
     */
    public static List parseCsv(String string) {
        List list = new ArrayList();
        CsvLineParser p = new CsvLineParser();

        // For each line of input,
        boolean eof = false;
        for (int i = 0; !eof;) {
            int ni = string.indexOf('\n', i);

            // This is to catch the last unterminated line of data.
            if (ni == -1) {
                // Input that ends with a newline still gets one last pass on an empty line, and
                // empty input is parsed as one empty line.
                ni = string.length();
                eof = true;
            }

            // A malformed line is logged and skipped.
            try {
                String line = string.substring(i, ni);
                line = StringUtil.normalize(line);
                List row = Arrays.asList(p.parse(line));
                list.add(row);
            } catch (Exception e) {
                Log.e("STD", "Problem parsing CSV", e);
            }

            // Moves past the newline. A row that fails to parse is dropped, so row count can be
            // lower than line count.
            i = ni + 1;
        }

        return list;
    }

}
