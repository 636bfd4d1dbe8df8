/*
 * Holds one document line to fill: key, name, requested count, pattern packs and the list of
 * packs, with accessors and no logic of its own.
 */
package seldavia.tsd.shared.models;

import java.util.List;

public class FillDocumentItem {
    private String key;
    private String name;
    /**
     * Boxed Double, so it can be null when absent; unboxing a null getRequestCount result throws
     * NullPointerException.
     */
    private Double requestCount;
    private DocumentPatternPack[] patterns;
    private List<FillDocumentItemPack> packs;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getRequestCount() {
        return this.requestCount;
    }

    public void setRequestCount(Double requestCount) {
        this.requestCount = requestCount;
    }

    public DocumentPatternPack[] getPatterns() {
        return patterns;
    }

    public void setPatterns(DocumentPatternPack[] patterns) {
        this.patterns = patterns;
    }

    public List<FillDocumentItemPack> getPacks() {
        return packs;
    }

    public void setPacks(List<FillDocumentItemPack> packs) {
        this.packs = packs;
    }
}
