package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.data2.SortSettings;
import app.data2.SortOrder;

/**
 * Implements sorting order control
 */
public class SortHandler implements SortSettings {
    private final Button firstButton;
    private final Button secondButton;
    private final ChartHost owner;

    private Button selectedButton;
    /**
     * No button is selected until a click or loadSortPrefs.
     */
    private SortOrder sortOrder = SortOrder.NoSort;

    /**
     * Creates a new SortHandler
     * and hooks up internal listeners
     *
     * @param firstButton The left-most button
     * @param secondButton The right-most button
     * @param owner The current fragment. Used to get the activity.
     */
    public SortHandler(Button firstButton, Button secondButton, ChartHost owner){
        //
        // Update local variables
        //
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.owner = owner;

        //
        // Update handlers
        //
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortButtonClicked((Button)view);
            }
        };
        firstButton.setOnClickListener(listener);
        secondButton.setOnClickListener(listener);
    }

    /**
     * Gets the shared preferences object for accessing or saving user sorting settings
     * @return A shared preferences, or null if there is no activity
     */
    private SharedPreferences getSortPrefs() {
        Context activity = owner.getActivity();
        if (activity == null) {
            // A detached owner gives null, and both load and save then return without doing
            // anything.
            Log.i("SortHandler","getSortPrefs: Activity was null when loading sort preferences");
            return null;
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                "SYMBOL_LIST_SORT_PREFS",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Persist the user's sorting preferences
     */
    private void saveSortPrefs(){
        SharedPreferences prefs = getSortPrefs();
        if(prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (this.sortOrder == SortOrder.NoSort) {
            editor.putString("SortButton", "");
            editor.putString("SortDirection", "");
        } else {
            // Any selection other than secondButton, including null, is stored as "L". Any order
            // other than Asc is stored as "D".
            editor.putString("SortButton", this.selectedButton == this.secondButton ? "R" : "L");
            editor.putString("SortDirection", this.sortOrder == SortOrder.Asc ? "A" : "D");
        }
        // apply updates the preferences in memory at once and writes them to disk in the
        // background, keeping the order of calls.
        editor.apply();
    }

    /**
     * Persist sort preferences; the disk write happens in the background.
     */
    private void saveSortPrefsAsync() {
        //
        // Notify the list that sort order has changed
        //
        owner.notifyChanged();

        //
        // Save the preferences to disk.
        //
        // Fields are read on the calling thread, and apply keeps saves in order.
        saveSortPrefs();
    }

    /**
     * Sets the sort arrow/symbol with the correct direction according to the
     * current sort order.
     */
    private void applySortIndicator() {
        Resources resources;
        Drawable drawable;
        //
        // Check if we have a sort button selected
        //
        if (sortOrder == SortOrder.NoSort) {
            // NoSort clears both icons but keeps selectedButton, so pressing that button again
            // continues the cycle from NoSort.
            firstButton.setCompoundDrawables(null, null, null, null);
            secondButton.setCompoundDrawables(null, null, null, null);
        } else {
            //
            // Clear the old sort button indicator
            //
            if (selectedButton == secondButton)
                firstButton.setCompoundDrawables(null, null, null, null);
            else
                secondButton.setCompoundDrawables(null, null, null, null);

            if (sortOrder == SortOrder.Asc) {
                // Needs owner.getActivity() to be non-null at this point.
                resources = owner.getActivity().getResources();
                drawable = resources.getDrawable(DrawableIds.ic_sort_asc);
            } else {
                resources = owner.getActivity().getResources();
                drawable = resources.getDrawable(DrawableIds.ic_sort_desc);
            }

            // Requires selectedButton to be non-null whenever sortOrder is not NoSort.
            selectedButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        //
        // Save the preferences to disk.
        //
        saveSortPrefsAsync();
    }

    @Override
    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public boolean isReady() {
        // True only while the right button is selected, whatever the order, NoSort included.
        return this.selectedButton == this.secondButton;
    }

    /**
     * Toggles between the different sort states when a sort button is clicked
     * @param sortButton The button that was clicked
     */
    protected void onSortButtonClicked(Button sortButton) {
        //
        // Two modes are supported:
        //  - Repeated button presses of the last invoked sort button cycle
        //    through the sort orders
        //  - Button presses of a new button default to descending sort
        //
        if (this.selectedButton == sortButton) {
            // Cycle to the next sort order
            this.sortOrder = SortOrder.values()[(this.sortOrder.ordinal() + 1) % 3];
        } else {
            // New sort button selected
            this.sortOrder = SortOrder.Desc;
        }

        //
        // Update the current sort button
        //
        this.selectedButton = sortButton;
        // A repeat press moves to the next SortOrder constant by ordinal, wrapping after the
        // third, so the enum must keep exactly three constants.
        applySortIndicator();
    }

    /**
     * Loads the sorting preferences from the shared preferences & updates
     * the display accordingly.
     */
    public void loadSortPrefs() {
        // Loading ends in applySortIndicator, which writes the same values back and calls
        // owner.notifyChanged.
        SharedPreferences prefs = getSortPrefs();
        if(prefs == null)
            return;
        String sortButtonString = prefs.getString("SortButton", "");
        String sortDirectionString = prefs.getString("SortDirection", "");

        //
        // Restore sort button from user defaults
        //
        if ("R".equals(sortButtonString)) {
            this.selectedButton = this.secondButton;
        } else if ("L".equals(sortButtonString)) {
            this.selectedButton = this.firstButton;
        } else {
            // Empty or unknown stored values clear the selection. The direction likewise falls
            // back to NoSort.
            this.selectedButton = null;
        }

        //
        // Restore sort direction from user defaults
        //
        if ("A".equals(sortDirectionString)) {
            this.sortOrder = SortOrder.Asc;
        } else if ("D".equals(sortDirectionString)) {
            this.sortOrder = SortOrder.Desc;
        } else {
            this.sortOrder = SortOrder.NoSort;
        }

        //
        // Update the users sort settings
        //
        applySortIndicator();
    }

    /**
     * Sets the sort order.
     */
    public void setSortOrder(SortOrder order) {
        // Sets the order only: no indicator update, no save, no notify, and selectedButton is
        // unchanged.
        this.sortOrder = order;
    }

    /**
     * Sets the sort order & applies it to the UI.
     */
    public void setSortOrderAndApply(SortOrder order) {
        setSortOrder(order);
        applySortIndicator();
    }
}
