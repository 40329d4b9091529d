// Stand-in for the app's own stats API, the data the symbol details' STATS tab reads through its
// bundled mapping (ssapi-stats-mapping-combostats.json) beside the quote and company answers:
// /stats/{symbol} answers figures computed from the symbol's daily bars as the server dates them
// (52-week range and change, average volumes).
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DetailsRoutes {
    private DetailsRoutes() {
    }

    /** The JSON body for path /stats/{symbol}; an empty object for a symbol without bars. */
    static String handle(StandInServer server, String path) {
        String sym = StandInServer.decode(path.substring("/stats/".length())).toUpperCase(Locale.US);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("symbol", sym);
        List<StandInServer.Day> days = server.days(sym);
        if (days == null || days.isEmpty()) {
            return StandInServer.json(out);
        }
        StandInServer.Day last = days.get(days.size() - 1);
        // The 52 weeks up to the latest session, and the close the change is measured from: the last
        // session before that year began.
        java.time.LocalDate yearAgo = last.date.minusWeeks(52);
        double high = Double.NEGATIVE_INFINITY;
        double low = Double.POSITIVE_INFINITY;
        double startClose = days.get(0).bar.c;
        for (StandInServer.Day day : days) {
            if (day.date.isAfter(yearAgo)) {
                high = Math.max(high, day.bar.h);
                low = Math.min(low, day.bar.l);
            } else {
                startClose = day.bar.c;
            }
        }
        out.put("yearHigh", StandInServer.round(high));
        out.put("yearLow", StandInServer.round(low));
        out.put("yearChange", last.bar.c / startClose - 1);
        out.put("avgVolume10d", averageVolume(days, 10));
        out.put("avgVolume3m", averageVolume(days, 63));
        return StandInServer.json(out);
    }

    /** Mean volume of the n whole sessions before the latest one. */
    private static long averageVolume(List<StandInServer.Day> days, int n) {
        long sum = 0;
        int count = 0;
        for (int i = days.size() - 2; i >= 0 && count < n; i--, count++) {
            sum += days.get(i).bar.v;
        }
        return count == 0 ? 0 : sum / count;
    }
}
