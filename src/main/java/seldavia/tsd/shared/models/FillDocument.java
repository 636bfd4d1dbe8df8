package seldavia.tsd.shared.models;

/**
 * A downloaded document; type ("fill" or "checkExist") is kept so that a saved file opens again in its screen.
 */
public class FillDocument {
    private String name;
    private String type;
    private int documentGroupId;
    private String documentGroupItemId;
    private FillDocumentItem[] items;

    public String getName() {
        return name;
    }

    public int getDocumentGroupId() {
        return documentGroupId;
    }

    public String getDocumentGroupItemId() {
        return documentGroupItemId;
    }

    public FillDocumentItem[] getItems() {
        return items;
    }
}
