/*
 * Edits one list of name/value replacements in place inside a dialog. The list shows each pair
 * followed by an add row. The add row opens an AcceptDialogFragment, and that form's "Accepted"
 * event appends a pair. Tapping pair rows marks them in selectedPositions, and the delete button
 * removes every marked row at once. Done publishes "Changed" with this fragment as data so the
 * opener can read getReplacements, while Cancel only dismisses. setReplacements must be called
 * before the view is built, since the adapter reads the list on every call.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.core.EventBus;
import app.core.Event;
import app.core.IndexPath;
import app.core.Listener;

import app.feed.NameValuePair;

import app.text.StringUtil;
import app.util.FragmentUtils;
import app.widget.ListViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ReplacementFragment extends DialogFragment {
   private View rootView;
   private Button doneButton;
   private BaseAdapter adapter;
   /**
    * Modified directly by adds and deletes, so whoever supplies it sees the edits.
    */
   private ArrayList replacements;
   /**
    * Boxed Integer positions of the rows marked for deletion. They match adapter positions of pair
    * rows, which are never the add row.
    */
   private HashSet selectedPositions = new HashSet();
   /**
    * Set true by Done or by an add, and false by Cancel, which overrides an earlier add.
    */
   private boolean changed;
   private Listener changeListener;

   /**
    * The captured flag picks Done behaviour (publish, then dismiss) or Cancel behaviour (dismiss
    * only). The keyboard is hidden in both cases.
    */
   private View.OnClickListener createSaveClickListener(boolean save) {
      return new View.OnClickListener() {
         public void onClick(View view) {
            FragmentUtils.hideKeyboard(ReplacementFragment.this);
            if (save) {
               EventBus.getInstance().publish("Changed", ReplacementFragment.this, ReplacementFragment.this);
            }

            ReplacementFragment.this.setChanged(save);
            ReplacementFragment.this.dismiss();
         }
      };
   }

   private Listener createAddReplacementListener() {
      return new Listener() {
         public void onEvent(Event event) {
            AcceptDialogFragment form = (AcceptDialogFragment)event.getData();
            // Skips a missing form or a first input that is blank after trimming. The second input
            // may be empty and is stored as typed.
            if (form != null && StringUtil.trimmedLength(form.getFirstInput().getText().toString()) > 0) {
               NameValuePair replacement = new NameValuePair();
               replacement.setName(form.getFirstInput().getText().toString());
               replacement.setValue(form.getSecondInput().getText().toString());
               ReplacementFragment.this.getReplacements().add(replacement);
               ReplacementFragment.this.adapter.notifyDataSetChanged();
               ReplacementFragment.this.setChanged(true);
            }

         }
      };
   }

   /**
    * Runs deleteSelected for the button stored in doneButton.
    */
   private View.OnClickListener createDoneClickListener() {
      return new View.OnClickListener() {
         public void onClick(View view) {
            ReplacementFragment.this.deleteSelected();
         }
      };
   }

   private ListAdapter createAdapter() {
      return this.adapter = new BaseAdapter() {
         private IndexPath selection = new IndexPath(0, 0);

         // One extra row at the end for the add button
         public int getCount() {
            return ReplacementFragment.this.getReplacements().size() + 1;
         }

         public Object getItem(int position) {
            return position;
         }

         public long getItemId(int position) {
            return (long)position;
         }

         public View getView(int position, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            this.selection.setItem(position);
            // With three pairs, rows 0 to 2 show pairs and row 3 is the add row.
            if (this.selection.getItem() == ReplacementFragment.this.getReplacements().size()) {
               holder = ListViewUtils.obtainViewHolder(convertView, parent, 17367043, "ADD_BUTTON");
               holder.titleView.setText(" Add Template Replacement");
               // The icon is loaded once per holder, and a recycled add-row holder keeps it.
               if (holder.icon == null) {
                  holder.icon = holder.titleView.getContext().getResources().getDrawable(DividerResources.ADD_ICON);
                  holder.applyIcon();
               }

               return holder.row;
            } else {
               holder = ListViewUtils.obtainTwoLineViewHolder(convertView, parent, 17367044, "REPLACEMENT") ;
               NameValuePair replacement = (NameValuePair)ReplacementFragment.this.getReplacements().get(this.selection.getItem());
               holder.titleView.setText(replacement.getName());
               holder.subtitleView.setText(replacement.getValue());
               // Redraws the mark from selectedPositions, so marks survive view recycling.
               ListViewUtils.setChecked(holder.row, ReplacementFragment.this.selectedPositions.contains(position));
               return holder.row;
            }
         }
      };
   }

   private AdapterView.OnItemClickListener createItemClickListener() {
      return new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The add row opens the form. Its result arrives later through the "Accepted"
            // listener, not here.
            if (position == ReplacementFragment.this.replacements.size()) {
               (new AcceptDialogFragment()).show(ReplacementFragment.this.getParentFragmentManager().beginTransaction(), "templateReplacementForm");
            } else {
               if (ReplacementFragment.this.selectedPositions.contains(position)) {
                  ReplacementFragment.this.selectedPositions.remove(position);
               } else {
                  ReplacementFragment.this.selectedPositions.add(position);
               }

               // Refreshes the delete button and redraws the rows so the toggled mark shows.
               ReplacementFragment.this.updateDoneButton();
            }

         }
      };
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setStyle(1, 0);
   }

   protected void deleteSelected() {
      // Copies the marks into a list so they can be sorted. The HashSet has no order.
      ArrayList positions = new ArrayList(this.selectedPositions);
      Collections.sort(positions);

      // Remove from the highest position down so earlier indices stay valid
      for(int index = positions.size() - 1; index > -1; --index) {
         Integer position = (Integer)positions.get(index);
         // intValue() makes this remove by index. Passing the Integer itself would remove by
         // object instead. For marks {1,3}, index 3 goes first, then index 1.
         this.replacements.remove(position.intValue());
      }

      // The marks refer to the old indices, so they are cleared once rows have shifted.
      this.selectedPositions.clear();
      this.adapter.notifyDataSetChanged();
   }

   public ArrayList getReplacements() {
      return this.replacements;
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(LayoutResources.REPLACEMENT_FRAGMENT, container, false);
      Button button = (Button)this.rootView.findViewById(AlertResIds.CANCEL_BUTTON);
      button.setOnClickListener(this.createSaveClickListener(false));
      button = (Button)this.rootView.findViewById(AlertResIds.DONE_BUTTON);
      button.setOnClickListener(this.createSaveClickListener(true));
      ListView listView = (ListView)this.rootView.findViewById(AlertResIds.REPLACEMENT_LIST);
      listView.setAdapter(this.createAdapter());
      listView.setOnItemClickListener(this.createItemClickListener());
      this.doneButton = (Button)this.rootView.findViewById(AlertResIds.DELETE_BUTTON);
      this.doneButton.setOnClickListener(this.createDoneClickListener());
      this.changeListener = this.createAddReplacementListener();
      // Paired with the unsubscribe in onDestroyView, using the same listener instance.
      EventBus.getInstance().subscribe(this.changeListener, "Accepted", (Object)null);
      return this.rootView;
   }

   public void setReplacements(ArrayList replacements) {
      this.replacements = replacements;
   }

   protected void updateDoneButton() {
      // Enabled only while at least one row is marked.
      this.doneButton.setEnabled(!this.selectedPositions.isEmpty());
      this.adapter.notifyDataSetChanged();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      EventBus.getInstance().unsubscribe(this.changeListener, "Accepted", (Object)null);
   }
}
