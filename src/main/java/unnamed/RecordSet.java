/*
 * Groups five parallel int arrays of length n with two Record objects, and ready starts false.
 */
package unnamed;

public class RecordSet {
    public int size;
    public int[] values;
    public int[] weights;
    public int[] times;
    public int[] levels;
    public int[] counts;
    public Record box;
    public Record secondaryStats;
    boolean ready;

    public RecordSet(int n) {
        this.size = n;
        this.values = new int[n];
        this.weights = new int[n];
        this.times = new int[n];
        this.levels = new int[n];
        this.counts = new int[n];
        this.box = new Record();
        this.secondaryStats = new Record();
        this.ready = false;
    }
}
