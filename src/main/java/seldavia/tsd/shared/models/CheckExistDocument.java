package seldavia.tsd.shared.models;

/**
 * A downloaded document; type ("fill" or "checkExist") is kept so that a saved file opens again in its screen.
 */
public class CheckExistDocument {
    private String name;
    private String type;
    private int documentGroupId;
    private String documentGroupItemId;
    private CheckExistDocumentItem[] items;

    public String getName() {
        return name;
    }

    public int getDocumentGroupId() {
        return documentGroupId;
    }

    public String getDocumentGroupItemId() {
        return documentGroupItemId;
    }

    public CheckExistDocumentItem[] getItems() {
        return items;
    }
}
