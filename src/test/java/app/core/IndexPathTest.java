package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stepping through sectioned rows: stepping back from a section's first item lands on the last
 * item of the section reached, with wrapping (next) as without (advance).
 */
public class IndexPathTest {
    private final IndexPath.SectionSource threeAndTwo = new IndexPath.SectionSource() {
        @Override
        public int sectionCount() {
            return 2;
        }

        @Override
        public int itemCount(int section) {
            return section == 0 ? 3 : 2;
        }
    };

    @Test
    public void steppingBackFromAFirstItemLandsOnTheLastItemOfTheSectionReached() {
        assertEquals(IndexPath.of(2, 0), IndexPath.of(0, 1).next(-1, threeAndTwo));
        assertEquals(IndexPath.of(1, 1), IndexPath.of(0, 0).next(-1, threeAndTwo));
        assertEquals(IndexPath.of(1, 1), IndexPath.of(0, 1).advance(-1, threeAndTwo, false));
    }
}
