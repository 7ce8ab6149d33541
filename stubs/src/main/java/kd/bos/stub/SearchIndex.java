package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the search server (Elasticsearch): in-memory indexes of documents by id, which are
 * written to, counted and dropped.
 */
public final class SearchIndex {
    private static final Map<String, Map<Object, Map<String, Object>>> INDEXES = new LinkedHashMap<>();

    private SearchIndex() {
    }

    public static synchronized void reset() {
        INDEXES.clear();
    }

    /** Writes the document under its id, replacing one with the same id. */
    public static synchronized void write(String index, Object id, Map<String, Object> doc) {
        INDEXES.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, doc);
    }

    /** Drops the index with its documents. */
    public static synchronized void drop(String index) {
        INDEXES.remove(index);
    }

    /** The number of documents in each index. */
    public static synchronized Map<String, Integer> counts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        INDEXES.forEach((index, docs) -> counts.put(index, docs.size()));
        return counts;
    }
}
