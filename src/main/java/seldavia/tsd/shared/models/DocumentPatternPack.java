package seldavia.tsd.shared.models;

/**
 * A pack type and the regular expression (value) that recognises its barcodes.
 */
public class DocumentPatternPack {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
