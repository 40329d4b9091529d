/*
 * Shows a dialog where the user picks which exchanges are active and edits each exchange's
 * replacement list. It uses two tabs over one expandable list, whose groups and rows are read live
 * from the ExchangeRegistry singleton. A row tap goes to onExchangeSelected. On the activation tab
 * it toggles the exchange code in selectedExchangeIds. On the other tab it opens a
 * ReplacementFragment seeded with a copy of that exchange's list, and the edited list returns
 * through the "Changed" bus event and is stored under selectedExchange's code. Callers must supply
 * selectedExchangeIds and replacementsByKey through their setters before the list renders, since
 * neither is created here.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fennevel.custom.CustomTabWidget;

import app.core.EventBus;
import app.core.Event;
import app.core.IndexPath;
import app.core.Listener;

import app.feed.Exchange;
import app.feed.ExchangeGroup;
import app.feed.ExchangeRegistry;

import app.util.FragmentUtils;
import app.widget.ListViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ExchangePickerFragment extends DialogFragment {
   private View rootView;
   private TabHost tabHost;
   private Button clearButton;
   private ExpandableListView exchangeListView;
   /**
    * Codes of the exchanges marked active. An empty set stands for all of them, and the
    * checkmarks, tab title, clear button and replacement editing all read it that way.
    */
   private HashSet selectedExchangeIds;
   private BaseExpandableListAdapter exchangeAdapter;
   /**
    * Scratch position shared by click handling and getChildView. Each of them overwrites it, so
    * its value means something only right after it is set.
    */
   private IndexPath selection;
   /**
    * Exchange whose replacement editor was last opened. The "Changed" listener files the returned
    * list under this exchange's code.
    */
   private Exchange selectedExchange;
   /**
    * Maps exchange code to its List of replacements. An entry is read, copied into the editor, and
    * replaced when the editor saves.
    */
   private Map replacementsByKey;
   private ReplacementFragment replacementFragment;
   /**
    * Static, so it is shared by every instance. Value 0 is the first tab added in onCreateView
    * ("Active"), which toggles activation instead of opening the editor.
    */
   static int activeTabIndex = 0;
   private Listener changeListener;

   public ExchangePickerFragment() {
      this.selection = new IndexPath(0, 0);
   }

   /**
    * The event data is the ReplacementFragment, which publishes itself on Done. selectedExchange
    * was set in onExchangeSelected when the editor opened, so by the time Done fires it names the
    * exchange that was edited.
    */
   private Listener createReplacementListener() {
      return new Listener() {
         public void onEvent(Event event) {
            ReplacementFragment fragment = (ReplacementFragment)event.getData();
            ExchangePickerFragment.this.getReplacementsByKey().put(ExchangePickerFragment.this.selectedExchange.getExchangeCode(), fragment.getReplacements());
         }
      };
   }

   /**
    * Publishes the fragment as both sender and data, so receivers can read the chosen ids and
    * replacements through the getters before the dialog goes away.
    */
   private View.OnClickListener createDoneClickListener() {
      return new View.OnClickListener() {
         public void onClick(View view) {
            FragmentUtils.hideKeyboard(ExchangePickerFragment.this);
            EventBus.getInstance().publish("DoneEditingExchanges", ExchangePickerFragment.this, ExchangePickerFragment.this);
            ExchangePickerFragment.this.dismiss();
         }
      };
   }

   /**
    * Copies the tapped position into the shared selection and returns true, marking the click as
    * handled by this listener.
    */
   private ExpandableListView.OnChildClickListener createChildClickListener() {
      return new ExpandableListView.OnChildClickListener() {
         public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
            ExchangePickerFragment.this.selection.setItem(childPosition);
            ExchangePickerFragment.this.selection.setSection(groupPosition);
            ExchangePickerFragment.this.onExchangeSelected(listView, ExchangePickerFragment.this.selection);
            return true;
         }
      };
   }

   private void setReplacementFragment(ReplacementFragment fragment) {
      this.replacementFragment = fragment;
   }

   /**
    * Emptying the set returns to the "all active" meaning. The title and checkmarks are then
    * redrawn to match.
    */
   private View.OnClickListener createClearClickListener() {
      return new View.OnClickListener() {
         public void onClick(View view) {
            ExchangePickerFragment.this.getSelectedExchangeIds().clear();
            ExchangePickerFragment.this.updateTabTitle();
            ExchangePickerFragment.this.exchangeAdapter.notifyDataSetChanged();
         }
      };
   }

   /**
    * Keeps no copy of the data. Each call goes back to the registry by position, so the rows
    * follow the registry's current contents.
    */
   private BaseExpandableListAdapter createExchangeAdapter() {
      return this.exchangeAdapter = new BaseExpandableListAdapter() {
         public Object getChild(int groupPosition, int childPosition) {
            // Returns the combined id (boxed), not the Exchange itself.
            return this.getChildId(groupPosition, childPosition);
         }

         // Combines group and child position into one stable id
         public long getChildId(int groupPosition, int childPosition) {
            // For example, group 2, child 5 gives 2005. The ids stay distinct only while every
            // group has fewer than 1000 entries.
            return (long)(groupPosition * 1000 + childPosition);
         }

         public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ExchangePickerFragment.this.selection.setItem(childPosition);
            ExchangePickerFragment.this.selection.setSection(groupPosition);
            Exchange exchange = ExchangeRegistry.getInstance().getGroup(ExchangePickerFragment.this.selection.getSection()).getEntry(ExchangePickerFragment.this.selection.getItem());
            ChildViewHolder holder = ListViewUtils.obtainViewHolder(convertView, parent, android.R.layout.simple_list_item_checked, "EXCHANGE");
            // An empty selection means every exchange is active
            boolean checked;
            // With selected set {A}, row A is checked and every other row is unchecked. With an
            // empty set, every row is checked.
            if (ExchangePickerFragment.this.selectedExchangeIds.size() != 0 && !ExchangePickerFragment.this.selectedExchangeIds.contains(exchange.getExchangeCode())) {
               checked = false;
            } else {
               checked = true;
            }

            ((Checkable)holder.row).setChecked(checked);
            // The leading space keeps the name off the logo drawn at the left of the text.
            holder.titleView.setText(" " + exchange.getExchangeName());
            holder.icon = exchange.getLogo();
            holder.titleView.setCompoundDrawables(holder.icon, (Drawable)null, (Drawable)null, (Drawable)null);
            return holder.row;
         }

         public int getChildrenCount(int groupPosition) {
            // The count is the size of that registry group's entry list.
            return ExchangePickerFragment.this.getChildCountFor(ExchangePickerFragment.this.exchangeListView, groupPosition);
         }

         public Object getGroup(int groupPosition) {
            return groupPosition;
         }

         public int getGroupCount() {
            return ExchangePickerFragment.this.getGroupCountFor(ExchangePickerFragment.this.exchangeListView);
         }

         public long getGroupId(int groupPosition) {
            return (long)groupPosition;
         }

         public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView headerView = ListViewUtils.getGroupHeaderView(groupPosition, isExpanded, convertView, parent);
            headerView.setText(((ExchangeGroup)ExchangeRegistry.getInstance().getGroups().get(groupPosition)).getName());
            return headerView;
         }

         // Ids are derived from positions, so they stay stable only while the registry keeps its
         // order.
         public boolean hasStableIds() {
            return true;
         }

         public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
         }
      };
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Style 1 is DialogFragment.STYLE_NO_TITLE, and theme 0 keeps the default dialog theme.
      this.setStyle(1, 0);
   }

   public ReplacementFragment getReplacementFragment() {
      return this.replacementFragment;
   }

   public Button getClearButton() {
      return this.clearButton;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(LayoutResources.EXCHANGE_PICKER, container, false);
      this.tabHost = (TabHost)this.rootView.findViewById(AlertResIds.TAB_HOST);
      this.tabHost.setup();
      TabHost host = this.tabHost;
      // Both tabs get placeholder content. The one list serves both tabs, and only the tap
      // behaviour and the clear button change with the current tab.
      host.addTab(
         host.newTabSpec("activation").setIndicator(CustomTabWidget.createTabView("Active", this.getActivity(), this.tabHost)).setContent(
            new DummyTabContent(this.getActivity())
         )
      );
      host = this.tabHost;
      host.addTab(
         host.newTabSpec("replacements").setIndicator(CustomTabWidget.createTabView("Replacements", this.getActivity(), this.tabHost)).setContent(
            new DummyTabContent(this.getActivity())
         )
      );
      // Redrawing the title on a tab switch also updates the clear button, whose visibility
      // depends on the current tab.
      this.tabHost.setOnTabChangedListener(this.createTabChangeListener());
      ((Button)this.rootView.findViewById(AlertResIds.DONE_BUTTON)).setOnClickListener(this.createDoneClickListener());
      this.clearButton = (Button)this.rootView.findViewById(AlertResIds.CLEAR_BUTTON);
      this.clearButton.setOnClickListener(this.createClearClickListener());
      this.exchangeListView = (ExpandableListView)this.rootView.findViewById(AlertResIds.EXCHANGE_LIST);
      this.exchangeListView.setGroupIndicator(this.getActivity().getResources().getDrawable(DividerResources.GROUP_INDICATOR));
      this.exchangeListView.setAdapter(this.createExchangeAdapter());
      this.exchangeListView.setOnChildClickListener(this.createChildClickListener());
      ListViewUtils.configureList(this.exchangeListView);
      this.changeListener = this.createReplacementListener();
      // Paired with the unsubscribe in onDestroyView. The same listener instance is kept in
      // changeListener so that the unsubscribe can match it.
      EventBus.getInstance().subscribe(this.changeListener, "Changed", (Object)null);
      return this.rootView;
   }

   public HashSet getSelectedExchangeIds() {
      return this.selectedExchangeIds;
   }

   public Map getReplacementsByKey() {
      return this.replacementsByKey;
   }

   private TabHost.OnTabChangeListener createTabChangeListener() {
      return new TabHost.OnTabChangeListener() {
         public void onTabChanged(String tabId) {
            ExchangePickerFragment.this.updateTabTitle();
            ExchangePickerFragment.this.exchangeAdapter.notifyDataSetChanged();
         }
      };
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      EventBus.getInstance().unsubscribe(this.changeListener, "Changed", (Object)null);
   }

   public int getChildCountFor(ListView listView, int groupPosition) {
      return ((ExchangeGroup)ExchangeRegistry.getInstance().getGroups().get(groupPosition)).getEntries().size();
   }

   public int getGroupCountFor(ListView listView) {
      return ExchangeRegistry.getInstance().getGroups().size();
   }

   public TabHost getTabHost() {
      return this.tabHost;
   }

   /**
    * Looks up the tapped exchange by section and item, then branches on whether the activation tab
    * is showing.
    */
   public void onExchangeSelected(ListView listView, IndexPath indexPath) {
      Exchange exchange = ExchangeRegistry.getInstance().getGroup(indexPath.getSection()).getEntry(indexPath.getItem());
      if (this.tabHost.getCurrentTab() == activeTabIndex) {
         // Toggle whether the exchange is active
         if (this.selectedExchangeIds.contains(exchange.getExchangeCode())) {
            this.selectedExchangeIds.remove(exchange.getExchangeCode());
         } else {
            this.selectedExchangeIds.add(exchange.getExchangeCode());
         }

         // Runs after the toggle. The tapped exchange's replacements are dropped only when the set
         // now holds two or more codes. For example, {A,B} plus a tap on C gives {A,B,C} and
         // removes C's entry. {A} plus a tap on A gives {} and keeps A's entry.
         if (this.getSelectedExchangeIds().size() != 0 && this.getSelectedExchangeIds().size() != 1) {
            this.replacementsByKey.remove(exchange.getExchangeCode());
            this.exchangeAdapter.notifyDataSetChanged();
         } else {
            this.exchangeAdapter.notifyDataSetChanged();
         }

         this.updateTabTitle();
      } else {
         // Edit replacements only for active exchanges
         if (this.selectedExchangeIds.size() == 0 || this.selectedExchangeIds.contains(exchange.getExchangeCode())) {
            ReplacementFragment fragment = new ReplacementFragment();
            this.setReplacementFragment(fragment);
            // The editor gets a copy, so Cancel leaves the stored list untouched, and only a
            // "Changed" event replaces it. An exchange with no entry starts from an empty list.
            List replacements = (List)this.getReplacementsByKey().get(exchange.getExchangeCode());
            if (replacements == null) {
               this.getReplacementFragment().setReplacements(new ArrayList(10));
            } else {
               this.getReplacementFragment().setReplacements(new ArrayList(replacements));
            }

            fragment.show(this.getParentFragmentManager().beginTransaction(), "");
         }

         this.setSelectedExchange(exchange);
      }

   }

   public void setReplacementsByKey(Map replacementsByKey) {
      this.replacementsByKey = replacementsByKey;
   }

   public void setSelectedExchange(Exchange exchange) {
      this.selectedExchange = exchange;
   }

   public void setSelectedExchangeIds(HashSet selectedExchangeIds) {
      this.selectedExchangeIds = selectedExchangeIds;
   }

   /**
    * Sets the first tab's label to "Active: All" for an empty set, or to the count, for example
    * "Active: 3" for three codes. It also shows the clear button only on the activation tab with a
    * non-empty set.
    */
   public void updateTabTitle() {
      boolean allSelected;
      if (this.getSelectedExchangeIds().size() == 0) {
         allSelected = true;
      } else {
         allSelected = false;
      }

      String countText;
      if (allSelected) {
         countText = "All";
      } else {
         Object[] args = new Object[]{this.getSelectedExchangeIds().size()};
         countText = String.format("%d", args);
      }

      // The tab indicator may be a TextView itself or a container whose android.R.id.title child
      // holds the text.
      View tabView = this.getTabHost().getTabWidget().getChildTabViewAt(0);
      if (!(tabView instanceof TextView)) {
         tabView = tabView.findViewById(android.R.id.title);
      }

      countText = String.format("Active: %s", countText);
      ((TextView)tabView).setText(countText);
      if (this.tabHost.getCurrentTab() == activeTabIndex && !allSelected) {
         this.getClearButton().setVisibility(View.VISIBLE);
      } else {
         // INVISIBLE rather than GONE, so the button keeps its space in the layout.
         this.getClearButton().setVisibility(View.INVISIBLE);
      }

   }
}
