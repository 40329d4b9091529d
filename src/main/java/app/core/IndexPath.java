/*
 * Identifies an item inside a section and steps through a sectioned list. Paths are ordered by
 * section first and then by item. equals and hashCode use both fields, so the setters change
 * identity in place. advance moves by a step and asks a SectionSource for section and item counts
 * to handle one crossing of a section boundary. It can optionally wrap from the last section to
 * the first, and the other way. next is advance with wrapping always on.
 */
package app.core;

public class IndexPath implements Comparable {

    private int section;
    private int item;

    public interface SectionSource {
        int sectionCount();
        int itemCount(int section);
    }

    /**
     * The constructor argument order is item first, then section.
     */
    public IndexPath(int item, int section) {
        this.item = item;
        this.section = section;
    }

    public static IndexPath of(int item, int section) {
        return new IndexPath(item, section);
    }

    public int compareOrder(IndexPath o) {
        // The section decides the order; items are compared only within the same section.
        int c = Integer.valueOf(section).compareTo(o.section);
        if (c != 0) {
            return c;
        } else {
            return Integer.valueOf(item).compareTo(o.item);
        }
    }

    public int getItem() {
        return item;
    }

    public int getSection() {
        return section;
    }

    @Override
    public int compareTo(Object o) {
        return compareOrder((IndexPath) o);
    }

    public IndexPath next(int direction, SectionSource source) {
        return advance(direction, source, true);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal paths hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + item;
        result = prime * result + section;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexPath other = (IndexPath) obj;
        if (item != other.item)
            return false;
        if (section != other.section)
            return false;
        return true;
    }

    /**
     * Only one boundary crossing is handled. With 3 items per section, a step of +5 from item 0
     * still lands on item 0 of the next section. The item count used is always that of the section
     * finally chosen.
     */
    public IndexPath advance(int path, SectionSource source, boolean wrap) {
        int item = getItem() + path;
        int section = getSection();
        if (item < 0) {
            if (wrap) {
                // Wrapping back from section 0 jumps to the last section; with 2 sections it goes
                // to section 1.
                if (getSection() == 0) {
                    section = source.sectionCount() - 1;
                } else {
                    section--;
                }
            }

            // Stepping back from item 0 lands on the last item of the section reached, with or
            // without wrap, e.g. with 3 items it gives item 2.
            item = source.itemCount(section) - 1;
        } else if (item >= source.itemCount(section)) {
            // Going forward past the last item moves to the next section when wrapping. The modulo
            // turns section 1 of 2 into section 0, and a source with zero sections makes it throw
            // ArithmeticException. Without wrap the section stays the same and the item resets to
            // 0.
            if (wrap) {
                section++;
                section %= source.sectionCount();
            }
            item = 0;
        }
        return new IndexPath(item, section);
    }

    public void setItem(int item) {
        this.item = item;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
