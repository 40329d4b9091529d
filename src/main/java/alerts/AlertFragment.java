/*
 * Shows a titleless dialog in which the user picks an alert type from a radio group and enters a
 * number, then builds a PriceAlert for the currently selected symbol and publishes it on the event
 * bus under PriceAlert.alertAddedAction. onCreateView inflates the layout, wires the radio group
 * and the two buttons, and sets the input hint for whichever type starts checked. onResume
 * schedules the soft keyboard for the value field. Saving parses the entry and keeps the dialog
 * open with a toast on bad or zero input. On success it closes the dialog; the alert itself is not
 * written to the database here.
 */
package alerts;

import app.ui.AlertResIds;
import app.ui.LayoutResources;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.core.ActivityHolder;
import app.core.EventBus;

import app.feed.Symbol;

import app.util.FragmentUtils;

import java.util.Date;

public class AlertFragment extends DialogFragment {
    private View rootView;


    /**
     * Set in onCreateView and read by showKeyboard, updateHint and createAlert; showKeyboard
     * tolerates it still being null.
     */
    private EditText valueInput;
    private RadioGroup typeGroup;
    private Button cancelButton;
    private Button saveButton;
    private RadioGroup typeRadioGroup;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme and only removes the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.alertFragment, container, false);

        valueInput = rootView.findViewById(AlertResIds.valueInput);
        typeGroup = rootView.findViewById(AlertResIds.typeRadioGroup);
        cancelButton = rootView.findViewById(AlertResIds.cancelButton);
        saveButton = rootView.findViewById(AlertResIds.saveButton);

        typeRadioGroup = rootView.findViewById(AlertResIds.typeRadioGroup);

        typeRadioGroup.setOnCheckedChangeListener((radioGroup,i) -> this.onTypeChanged(radioGroup,i));
        cancelButton.setOnClickListener(v -> this.onCancelClicked(v));
        saveButton.setOnClickListener(v -> this.onSaveClicked(v));
        // The change listener fires only on later selections, so the hint for the initial
        // selection is set once here; with nothing checked the id is -1 and the hint falls through
        // to "Percent".
        updateHint( typeRadioGroup.getCheckedRadioButtonId() );

        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();

        // The focus and keyboard request is posted 100 ms later instead of run directly, giving
        // the dialog time to be shown first; the no-argument Handler posts to the current (main)
        // thread.
        new Handler().postDelayed(()-> this.showKeyboard(), 100);
    }

    private void onTypeChanged(RadioGroup group, int checkedId) {
        updateHint( checkedId );
    }

    private void onCancelClicked(View v) {
        FragmentUtils.popBack(this);
    }

    private void onSaveClicked(View v) {
        createAlert(typeGroup);
    }



    private void showKeyboard() {
        if (valueInput == null)
            return;
        valueInput.requestFocus();
        // On API levels below 23 the field only gets focus and the soft keyboard is not requested
        // explicitly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            InputMethodManager requestFocus = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            requestFocus.showSoftInput(valueInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateHint(int checkedId) {
        // ABOVE and BELOW take an absolute price and CHANGE takes a price difference; every other
        // id, including the percent variants and -1, gets the percent hint.
        if (checkedId == AlertResIds.aboveRadio || checkedId == AlertResIds.belowRadio) {
            valueInput.setHint("Price");
        } else if (checkedId == AlertResIds.changeRadio) {
            valueInput.setHint("Change Up/Down");
        } else {
            valueInput.setHint("Percent");
        }
    }

    private void createAlert(RadioGroup alertTypeGroup) {
        int checkedId = alertTypeGroup.getCheckedRadioButtonId();
        // PERCENT is the fallback when the checked id matches none of the branches below, for
        // example when nothing is checked.
        PriceAlert.AlertType alertType = PriceAlert.AlertType.PERCENT;

        if (checkedId == AlertResIds.percentRadio) {
            alertType = PriceAlert.AlertType.PERCENT;

        } else if (checkedId == AlertResIds.percentDownRadio) {
            alertType = PriceAlert.AlertType.PERCENT_DOWN;

        } else if (checkedId == AlertResIds.percentUpRadio) {
            alertType = PriceAlert.AlertType.PERCENT_UP;

        } else if (checkedId == AlertResIds.changeRadio) {
            alertType = PriceAlert.AlertType.CHANGE;

        } else if (checkedId == AlertResIds.aboveRadio) {
            alertType = PriceAlert.AlertType.ABOVE;

        } else if (checkedId == AlertResIds.belowRadio) {
            alertType = PriceAlert.AlertType.BELOW;
        }
        try {
            // The sign is dropped because direction comes from the alert type, so "-2.5" is
            // treated as 2.5; empty or non-numeric text throws and reaches the catch below.
            double percent = Math.abs(Double.parseDouble(valueInput.getText().toString()));
            // Zero is rejected and the dialog stays open so the user can correct it.
            if (percent == 0) {
                Toast.makeText(getActivity(), "Zero is not a valid alert value.", Toast.LENGTH_LONG).show();

            } else {
                Symbol symbol = ActivityHolder.getActivity().getSelectedSymbol();

                // The current price becomes the reference for percent and change thresholds; both
                // numbers are stored as locale-formatted strings, so 1234.5 may become "1,234.5"
                // or "1.234,5".
                String refPrice = PriceAlert.formatNumber(symbol.getPrice());
                String pct = PriceAlert.formatNumber(percent);
                Date created = new Date();
                // Created untriggered (null date) with an empty object id; whoever handles
                // alertAddedAction receives it and is responsible for persisting it.
                PriceAlert newAlert = new PriceAlert(symbol.getSymbolCode(), pct, refPrice, alertType, created, null, "");
                EventBus.getInstance().publish(PriceAlert.alertAddedAction, null, newAlert);

                // Only the success path closes the dialog; both error paths leave it open.
                FragmentUtils.popBack(this);
            }
        } catch (NumberFormatException ex) {
            Toast.makeText(getActivity(), "Invalid alert number.", Toast.LENGTH_LONG).show();
        }
    }
}
