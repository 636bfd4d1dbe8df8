/*
 * One downloadable document of a group, with a text id, a name and a date; only the id and the
 * name have getters.
 */
package seldavia.tsd.shared.models;

import java.util.Date;

public class DocumentGroupItem {
    private String id;
    private String name;
    private Date date;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
