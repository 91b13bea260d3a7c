package unnamed;

import java.util.Vector;

/**
 * Ordered group of StringPair settings with a title.
 */
public final class ItemGroup {
    public int index = 0;
    public String title;
    public Vector items = new Vector();

    public final void addItem(StringPair setting) {
        this.items.addElement(setting);
    }

    /**
     * Uses the Vector's bounds, so an index outside 0..size-1 throws.
     */
    public final StringPair getItem(int index) {
        return (StringPair)this.items.elementAt(index);
    }
}
