/*
 * A document group offered for download: a numeric id and a name.
 */
package seldavia.tsd.shared.models;

public class DocumentGroup {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
