/*
 * One item of a check-exist document: its key, its name, the pack patterns that recognise its
 * barcodes, and its tree of packs. The name and the packs can be replaced after loading.
 */
package seldavia.tsd.shared.models;

public class CheckExistDocumentItem {
    private String key;
    private String name;
    private DocumentPatternPack[] patterns;
    private CheckExistDocumentItemPack[] packs;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentPatternPack[] getPatterns() {
        return patterns;
    }

    public CheckExistDocumentItemPack[] getPacks() {
        return packs;
    }

    public void setPacks(CheckExistDocumentItemPack[] packs) {
        this.packs = packs;
    }
}
