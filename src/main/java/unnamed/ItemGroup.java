package unnamed;

import java.util.Vector;

/**
 * Ordered group of Setting objects with a title.
 */
public final class ItemGroup {
    public int index = 0;
    public String title;
    public Vector items = new Vector();

    public final void addItem(Setting setting) {
        this.items.addElement(setting);
    }

    /**
     * Uses the Vector's bounds, so an index outside 0..size-1 throws.
     */
    public final Setting getItem(int index) {
        return (Setting)this.items.elementAt(index);
    }
}
