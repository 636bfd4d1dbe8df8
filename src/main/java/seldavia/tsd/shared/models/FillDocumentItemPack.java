package seldavia.tsd.shared.models;

/**
 * A scanned pack: its pattern type and the Base64 of the barcode.
 */
public class FillDocumentItemPack {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
