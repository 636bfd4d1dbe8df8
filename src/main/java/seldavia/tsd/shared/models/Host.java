/*
 * A host with a name and a description, both read-only because no setter or constructor sets them.
 */
package seldavia.tsd.shared.models;

public class Host {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
