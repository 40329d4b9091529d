/*
 * Shows the exchange registry's groups and their exchanges in an expandable list, and when a child
 * row is tapped it saves that exchange as the selected one and pops back to the previous fragment.
 * The adapter calls ExchangeRegistry.getInstance() on each call and keeps no copy, so group
 * counts, child counts and row contents follow whatever the registry holds when the list asks. If
 * saving the selection reports failure, an alert is shown, but the back stack is popped anyway.
 * onStart resets the list scroll and hides the soft keyboard each time the fragment starts.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennevel.custom.BaseFragment;

import app.format.KeyboardUtils;
import app.format.ResourceUtil;

import app.widget.ListViewUtils;

import app.text.StringUtil;

import app.feed.Exchange;
import app.feed.ExchangeGroup;
import app.feed.ExchangeRegistry;

public class ExchangeSelectFragment extends BaseFragment {
    private ExpandableListView exchangeList;
    private View rootView;


    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        this.rootView = layoutInflater.inflate(LayoutResources.exchangeSelect,
                container, false);
        // The back button pops this fragment off the parent manager's back stack, the same exit
        // taken after a selection.
        this.rootView.findViewById(AlertResIds.backButton).setOnClickListener(createBackClickListener());
        this.exchangeList = (ExpandableListView) this.rootView.findViewById(AlertResIds.exchangeList);

        // Replaces the platform's default expand/collapse arrow with the app's own drawable.
        this.exchangeList.setGroupIndicator(getActivity().getResources().getDrawable(DividerResources.groupIndicator));
        this.exchangeList.setAdapter(createExchangeAdapter());

        this.exchangeList.setOnChildClickListener(createChildClickListener());
        return this.rootView;
    }

    private View.OnClickListener createBackClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                ExchangeSelectFragment.this.getParentFragmentManager().popBackStack();
            }
        };
    }

    /**
     * Group and child positions index straight into the registry's group list and each group's
     * entries, so getGroupCount, getChildrenCount and the getters must all read the same registry
     * state.
     */
    private ExpandableListAdapter createExchangeAdapter() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        return new BaseExpandableListAdapter() {
            public Object getChild(int groupPosition, int childPosition) {
                return ((ExchangeGroup) ExchangeRegistry.getInstance().getGroups().get(groupPosition)).
                        getEntries().get(childPosition);
            }

            // Child ids are plain positions within their group, and group ids are group positions.
            public long getChildId(int groupPosition, int childPosition) {
                return (long) childPosition;
            }

            public View getChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent)
            {
                // A recycled row is reused as is, and a new one is inflated only when the list has
                // none to offer.
                if(convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1,
                            parent, false);
                }
                TextView tvName = (TextView) convertView.findViewById(android.R.id.text1);
                Exchange sym = ExchangeRegistry.getInstance().getGroup(groupPosition).getEntry(childPosition);
                // The suffix is empty when the exchange code has length zero, and is otherwise "
                // (X)" where X is the code passed through StringUtil.formatCode. For example, a
                // name "Foo" with a non-empty code gives the text " Foo (X)".
                String shortName = StringUtil.length(sym.getExchangeCode()) == 0 ? "" : String.format(" (%s)",StringUtil.formatCode(sym.getExchangeCode()));
                tvName.setText(String.format(" %s%s", sym.getExchangeName(), shortName));
                // The colour is set again on each bind from the theme's primary text colour.
                tvName.setTextColor(ResourceUtil.getThemeColor(android.R.attr.textColorPrimary));
                // setCompoundDrawables uses the drawable's own bounds, so a logo without bounds
                // set draws nothing, and recycled rows get the current exchange's logo in place of
                // the old one.
                tvName.setCompoundDrawables(sym.getLogo(),null,null,null);
                return convertView;
            }

            public int getChildrenCount(int groupPosition) {
                return ((ExchangeGroup) ExchangeRegistry.getInstance().getGroups().get(groupPosition)).
                        getEntries().size();
            }

            public Object getGroup(int groupPosition) {
                return (ExchangeGroup) ExchangeRegistry.getInstance().getGroups().get(groupPosition);
            }

            public int getGroupCount() {
                return ExchangeRegistry.getInstance().getGroups().size();
            }

            public long getGroupId(int groupPosition) {
                return (long) groupPosition;
            }

            public View getGroupView(int groupPosition,
                                     boolean isExpanded, View convertView, ViewGroup parent)
            {
                // The group row layout's root is cast directly to TextView, so that layout must be
                // a bare TextView.
                TextView tvName;
                if(convertView == null) {
                    tvName = (TextView) inflater.inflate(LayoutResources.exchangeGroupRow,
                            parent, false);
                } else {
                    tvName = (TextView) convertView;
                }
                ExchangeGroup group = (ExchangeGroup) ExchangeRegistry.getInstance().getGroups().get(groupPosition);
                tvName.setText(group.getName());
                return tvName;
            }

            public boolean hasStableIds() {
                return true;
            }

            // Returning true keeps every exchange row clickable, so the child click listener is
            // delivered for each one.
            public boolean isChildSelectable(int groupPosition,
                                             int childPosition)
            {
                return true;
            }
        };
    }

    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return (a, v, g,  e, d)  -> handleExchangeSelected(a, v, g, e, d);
    }

    private boolean handleExchangeSelected(ExpandableListView exchangeList,
                                           View v, int group, int position, long itemId)
    {
        // The same group and child positions the row was drawn from resolve the tapped exchange.
        Exchange exch = ExchangeRegistry.getInstance().getGroup(group).getEntry(position);
        // The selection is stored by exchange code, and a false result means it was not saved.
        if(!ExchangeRegistry.getInstance().setSelectedExchange(exch.getExchangeCode())) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle("Problem Saving Exchange")
                .setMessage("There was a problem saving the last selected exchange.")
                .setPositiveButton("OK", null);
            AlertDialog alert = b.create();
            alert.show();
        }
        // The pop runs whether or not the save worked. The alert is tied to the activity, not this
        // fragment, so it stays on screen over the previous page.
        getParentFragmentManager().popBackStack();
        // Returning true marks the child click as consumed.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This also runs when the fragment comes back from the back stack, so the list always
        // reopens at the top.
        ListViewUtils.resetScroll(this.exchangeList);
        KeyboardUtils.hideKeyboard(getActivity(), this.rootView);
    }
}
