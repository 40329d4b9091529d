/*
 * Wraps a NewsListHelper in an inflatable view built from the expandable list dialog layout and
 * forwards each step to it. The constructor only stores the bundle; once the base class inflates
 * the layout, onViewInflated hands the view and that bundle to the helper. The adapter, state
 * saving, state restoring and release all delegate to the same helper.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import app.feed.ChartSource;

import com.fennevel.MainActivity;
import com.fennevel.SymbolDetailsFragment;

public class ExpandableListDialog extends InflatableView {

    private NewsListHelper presenter;
    /**
     * Held from construction until inflation, when it becomes the helper's setup arguments.
     */
    private Bundle args;

    public ExpandableListDialog(
            MainActivity activity,
            ChartSource source,
            SymbolDetailsFragment fragment,
            Bundle args
    ) {
        super(activity, LayoutIds.expandable_list_dialog);
        presenter = new NewsListHelper(fragment);
        this.args = args;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View view){
        // The helper builds its list from this inflated view, so it must run before getAdapter is
        // relied on.
        presenter.setupView(view, args);
    }

    public BaseExpandableListAdapter getAdapter(){
        return presenter.getAdapter();
    }

    @Override
    public void onRelease() {
        // Releasing removes the presenter's news listener; nothing else is torn down here.
        presenter.onVisibleChange();
    }

    public void restoreState(Bundle state) {
        presenter.restoreState(state);
    }

    public void saveState(Bundle state) {
        presenter.saveState(state);
    }
}
