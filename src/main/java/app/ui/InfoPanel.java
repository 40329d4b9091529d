/*
 * Shows statistics for the current symbol in an expandable list, switching between two adapters.
 * Until the stats loader reports a loaded result, a fixed four-section adapter shows the loader's
 * separate stat lists. Once loaded, a data adapter shows the sections of the loaded stat group.
 * Symbol changes on the main activity's symbol source start an async load, and the loader's
 * refresh callback swaps and refreshes the adapter. Tapping a row opens a link or copies the stat
 * to the clipboard. onRelease removes the symbol listener added when the view was inflated.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevel.MainActivity;

import app.chart.AbstractChartListener;
import app.core.ActivityHolder;
import app.feed.ChartSource;
import app.feed.Refreshable;
import app.feed.StatGroup;
import app.feed.StatHolder;
import app.feed.StatSection;
import app.feed.Symbol;
import app.feed.SymbolStatsLoader;
import app.widget.ListViewUtils;

import java.util.ArrayList;

public class InfoPanel extends InflatableView {
    /**
     * The adapter currently on the list; onChildClick reads rows from it so a tap resolves against
     * the data shown.
     */
    BaseExpandableListAdapter activeAdapter;
    private AbstractChartListener listener;
    private ExpandableListView listView;
    private MainActivity activity;
    private SymbolStatsLoader model;
    BaseExpandableListAdapter sectionAdapter;
    /**
     * Created in a field initializer, before the constructor builds the section adapter. Both
     * adapters read the model only when called, and the model is set in onViewInflated.
     */
    BaseExpandableListAdapter dataAdapter = createDataAdapter();

    public InfoPanel(MainActivity activity) {
        super(activity, LayoutResources.infoPanel);
        this.sectionAdapter = createSectionAdapter();
        this.activity = activity;
    }

    static ExpandableListView getListView(InfoPanel infoPanel) {
        return infoPanel.listView;
    }

    private ExpandableListView.OnChildClickListener createChildClickListener() {
        InfoPanel infoPanel = this;
        // Forwards list child clicks to onChildClick with the same arguments.
        return (expandableListView, view, groupPosition, childPosition, id) -> infoPanel.onChildClick(expandableListView, view, groupPosition, childPosition, id);
    }

    private BaseExpandableListAdapter createDataAdapter() {
        return new ListAdapterBase() {
            @Override // android.widget.ExpandableListAdapter
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override // android.widget.ExpandableListAdapter
            public Object getChild(int groupPosition, int childPosition) {
                StatGroup loadedStats = InfoPanel.this.getModel().getLoadedStats();
                // Before a load finishes there is no stat group, so no child is returned.
                if (loadedStats == null) {
                    return null;
                }
                return (StatHolder) ((StatSection) loadedStats.getGroup().get(groupPosition)).getStats().get(childPosition);
            }

            @Override // android.widget.ExpandableListAdapter
            public long getChildId(int groupPosition, int childPosition) {
                // Group 2, child 5 gives 2005; ids stay distinct only while a group holds fewer
                // than 1000 children.
                return (groupPosition * 1000) + childPosition;
            }

            @Override // android.widget.ExpandableListAdapter
            public int getChildrenCount(int groupPosition) {
                StatGroup loadedStats = InfoPanel.this.getModel().getLoadedStats();
                if (loadedStats == null) {
                    return 0;
                }
                return ((StatSection) loadedStats.getGroup().get(groupPosition)).getStats().size();
            }

            @Override // android.widget.ExpandableListAdapter
            public Object getGroup(int groupPosition) {
                StatGroup loadedStats = InfoPanel.this.getModel().getLoadedStats();
                if (loadedStats == null) {
                    // Returns an empty title while nothing is loaded.
                    return "";
                }
                return ((StatSection) loadedStats.getGroup().get(groupPosition)).getTitle();
            }

            @Override // android.widget.ExpandableListAdapter
            public int getGroupCount() {
                StatGroup loadedStats = InfoPanel.this.getModel().getLoadedStats();
                if (loadedStats == null) {
                    return 0;
                }
                return loadedStats.getGroup().size();
            }
        };
    }

    private BaseExpandableListAdapter createSectionAdapter() {
        return new ListAdapterBase() {
            // A name's position in this array is the group index that childrenOf maps to a loader
            // list.
            String[] groupNames = {"Overview", "Price History", "Dividend", "Ratios/Other"};

            public ArrayList childrenOf(int groupPosition) {
                if (groupPosition == 0) {
                    return InfoPanel.this.getModel().getDetailsStats();
                }
                if (groupPosition == 1) {
                    return InfoPanel.this.getModel().getPriceHistoryStats();
                }
                if (groupPosition == 2) {
                    return InfoPanel.this.getModel().getDividendStats();
                }
                if (groupPosition == 3) {
                    return InfoPanel.this.getModel().getRatiosOtherStats();
                }
                // Positions outside 0 to 3 have no list, and getChildrenCount then reports 0.
                return null;
            }

            @Override // android.widget.ExpandableListAdapter
            public Object getChild(int groupPosition, int childPosition) {
                return (StatHolder) childrenOf(groupPosition).get(childPosition);
            }

            @Override // android.widget.ExpandableListAdapter
            public int getChildrenCount(int groupPosition) {
                ArrayList children = childrenOf(groupPosition);
                if (children == null) {
                    return 0;
                }
                return children.size();
            }

            @Override // android.widget.ExpandableListAdapter
            public Object getGroup(int groupPosition) {
                return this.groupNames[groupPosition];
            }

            @Override // android.widget.ExpandableListAdapter
            public int getGroupCount() {
                return this.groupNames.length;
            }
        };
    }

    private boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        StatHolder statHolder = (StatHolder) this.activeAdapter.getChild(groupPosition, childPosition);
        if (statHolder == null) {
            // A null row, as the data adapter gives before a load, is ignored, but the tap still
            // counts as handled.
            return true;
        }
        if (statHolder.getUrl()) {
            String value = statHolder.getValue();
            if (value != null && !value.contains("://")) {
                value = "http://" + value;
            }
            ActivityHolder.getActivity().openLinkInApp(value);
            return true;
        }
        // Copying needs both a name and a value. The clip is labelled with the name and holds
        // "P/E: 12.3" for name "P/E" and value "12.3".
        if (statHolder.getName() == null || statHolder.getValue() == null) {
            return true;
        }
        ((ClipboardManager) ActivityHolder.getActivity().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText(statHolder.getName(), statHolder.getName() + ": " + statHolder.getValue()));
        Toast.makeText(ActivityHolder.getActivity(), "Copied to clipboard", Toast.LENGTH_LONG).show();
        // Every path returns true, marking the child click as handled.
        return true;
    }

    @Override
    public void onRelease() {
        // Undoes the registration made in onViewInflated, so the symbol source stops calling into
        // this panel.
        this.activity.getSymbolSource().removeListener(this.listener);
    }

    @Override
    protected void onViewInflated(LayoutInflater layoutInflater, View view) {
        // The model and its refresh callback are set before any load can start, so the first
        // result reaches the list.
        setModel(new SymbolStatsLoader());
        getModel().setListener(createUpdateListener());
        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(AlertResIds.infoList);
        this.listView = expandableListView;
        expandableListView.setGroupIndicator(getContext().getResources().getDrawable(DividerResources.groupIndicator));
        BaseExpandableListAdapter baseExpandableListAdapter = this.sectionAdapter;
        // The section adapter is shown first because nothing is loaded yet.
        this.activeAdapter = baseExpandableListAdapter;
        this.listView.setAdapter(baseExpandableListAdapter);
        this.listView.setOnChildClickListener(createChildClickListener());
        ListViewUtils.update(this.listView);
        this.listener = createModelListener();
        this.activity.getSymbolSource().addListener(this.listener);
        // Only a symbol already present triggers an initial load; later symbols arrive through the
        // listener.
        if (this.activity.getSymbolSource().getSymbol() != null) {
            getModel().loadAsync(this.activity.getSymbolSource().getSymbol());
        }
    }

    public AbstractChartListener createModelListener() {
        return new AbstractChartListener() {
            @Override
            public void onDataChanged(Symbol symbol, ChartSource chartSource) {
                // Each data change starts a new load for the reported symbol.
                InfoPanel.this.getModel().loadAsync(symbol);
            }
        };
    }

    public Refreshable createUpdateListener() {
        return new Refreshable() {
            @Override
            public void refresh() {
                // Picks the data adapter once the model is loaded, and the section adapter
                // otherwise.
                BaseExpandableListAdapter baseExpandableListAdapter = InfoPanel.this.getModel().isLoaded() ? InfoPanel.this.dataAdapter : InfoPanel.this.sectionAdapter;
                InfoPanel infoPanel = InfoPanel.this;
                // The adapter is replaced only when the choice changes; otherwise the same adapter
                // is just notified below.
                if (baseExpandableListAdapter != infoPanel.activeAdapter) {
                    infoPanel.activeAdapter = baseExpandableListAdapter;
                    InfoPanel.getListView(InfoPanel.this).setAdapter(InfoPanel.this.activeAdapter);
                }
                InfoPanel.this.activeAdapter.notifyDataSetChanged();
                ListViewUtils.update(InfoPanel.getListView(InfoPanel.this));
            }
        };
    }

    public SymbolStatsLoader getModel() {
        return this.model;
    }

    public void setModel(SymbolStatsLoader symbolStatsLoader) {
        this.model = symbolStatsLoader;
    }

    /**
     * Shared base for both adapters. Ids come from positions and are declared stable, every child
     * is selectable, and rows are built the same way from each adapter's getChild.
     */
    private abstract static class ListAdapterBase extends BaseExpandableListAdapter {
        @Override // android.widget.ExpandableListAdapter
        public long getChildId(int groupPosition, int childPosition) {
            return (groupPosition * 1000) + childPosition;
        }

        @Override // android.widget.ExpandableListAdapter
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override // android.widget.ExpandableListAdapter
        public boolean hasStableIds() {
            return true;
        }

        @Override // android.widget.ExpandableListAdapter
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override // android.widget.ExpandableListAdapter
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            View rowView;
            ChildViewHolder childViewHolder;
            // A new row is inflated and its two text views are cached in a ChildViewHolder tag; a
            // recycled row reuses that tag instead of looking the views up again.
            if (view == null) {
                rowView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutResources.infoStatRow, viewGroup, false);
                childViewHolder = new ChildViewHolder();
                childViewHolder.titleView = (TextView) rowView.findViewById(android.R.id.text1);
                childViewHolder.subtitleView = (TextView) rowView.findViewById(android.R.id.text2);
                rowView.setTag(childViewHolder);
            } else {
                rowView = view;
                childViewHolder = (ChildViewHolder) view.getTag();
            }
            StatHolder statHolder = (StatHolder) getChild(groupPosition, childPosition);
            childViewHolder.titleView.setText(statHolder.getName());
            childViewHolder.subtitleView.setText(statHolder.getValue());
            return rowView;
        }

        @Override // android.widget.ExpandableListAdapter
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // The shared helper builds or reuses the header view, and its text is the group title
            // from getGroup.
            TextView groupView = ListViewUtils.getGroupView(groupPosition, isExpanded, view, viewGroup);
            groupView.setText((CharSequence) getGroup(groupPosition));
            return groupView;
        }
    }
}
