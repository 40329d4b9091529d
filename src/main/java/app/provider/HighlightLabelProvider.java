package app.provider;

import java.util.ArrayList;

/**
 * Lines of text a highlight label shows for a bar.
 */
public interface HighlightLabelProvider {
    ArrayList getLabels(int bar);
}
