// Routes of the stand-in server for the index heatmap (outside service: the index trees the app's
// IndexRegistry reads). The indexes and their members (sector, symbol, name, shares outstanding)
// come from data/heatmap.csv; each member's price and change are the server's own quote and its
// market cap is shares times price.
package server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HeatmapRoutes {
    private HeatmapRoutes() {
    }

    /** The settings that point the app's IndexRegistry at these routes: the index list and the trees' base URL. */
    static void properties(StandInServer server, String base, Map<String, Object> props) {
        List<Object> indexes = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String[] row : rows(server)) {
            if (seen.contains(row[0])) {
                continue;
            }
            seen.add(row[0]);
            Map<String, Object> index = new LinkedHashMap<>();
            index.put("id", row[0]);
            index.put("title", row[1]);
            index.put("slug", row[0]);
            index.put("tree", row[0] + ".json");
            indexes.add(index);
        }
        props.put("IndexRegistry.indexes", StandInServer.json(indexes));
        props.put("IndexRegistry.url", base + "/heatmap/");
    }

    /** /heatmap/{index}.json: {name, children: [{name: sector, children: [{symbol, name, marketCap, price, change}]}]}. */
    static String tree(StandInServer server, String path) {
        String id = path.substring("/heatmap/".length()).replace(".json", "");
        Map<String, List<Object>> sectors = new LinkedHashMap<>();
        String title = null;
        for (String[] row : rows(server)) {
            if (!row[0].equals(id)) {
                continue;
            }
            Map<String, Object> quote = server.quote(row[3]);
            if (quote == null) {
                continue;
            }
            title = row[1];
            double price = ((Number) quote.get("c")).doubleValue();
            double prev = ((Number) quote.get("prev_c")).doubleValue();
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("symbol", row[3]);
            member.put("name", row[4]);
            member.put("marketCap", Long.parseLong(row[5]) * price);
            member.put("price", price);
            member.put("change", StandInServer.round(price - prev));
            sectors.computeIfAbsent(row[2], k -> new ArrayList<>()).add(member);
        }
        if (title == null) {
            throw new IllegalArgumentException("no index " + id);
        }
        List<Object> children = new ArrayList<>();
        for (Map.Entry<String, List<Object>> sector : sectors.entrySet()) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("name", sector.getKey());
            node.put("children", sector.getValue());
            children.add(node);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", title);
        root.put("children", children);
        return StandInServer.json(root);
    }

    private static List<String[]> rows(StandInServer server) {
        try {
            return StandInServer.readCsv(new File(server.dataDir, "heatmap.csv"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
