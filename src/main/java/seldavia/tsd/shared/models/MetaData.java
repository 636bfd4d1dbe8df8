/*
 * Pairs an array of T results with a total count.
 */
package seldavia.tsd.shared.models;

public class MetaData<T> {
    private int totalCount;
    private T[] data;

    public int getTotalCount() {
        return this.totalCount;
    }

    public T[] getData() {
        return data;
    }
}
