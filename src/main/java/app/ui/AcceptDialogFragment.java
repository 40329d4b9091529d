package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.core.EventBus;

import app.util.FragmentUtils;

public class AcceptDialogFragment extends DialogFragment {

    private View rootView;
    private EditText firstInput;
    private EditText secondInput;

    // **************************
    // Override
    // **************************

    //
    // Remove the title bar
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = 1; // no title
        setStyle(style, 0);
    }

    //
    // Inflate the view
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //
        // Inflate the layout
        //
        rootView = inflater.inflate(
                LayoutIds.dialog_accept,
                container,
                false);

        //
        // Pull the inner views
        //
        firstInput = (EditText)rootView.findViewById(ViewIds.first_input);
        secondInput = (EditText)rootView.findViewById(ViewIds.second_input);

        //
        // Add listeners for the two buttons
        //
        Button closeButton = (Button)rootView.findViewById(ViewIds.close_button);
        // The layout must contain close_button and accept_button, or these calls throw.
        closeButton.setOnClickListener(createCloseListener());
        Button acceptButton = (Button)rootView.findViewById(ViewIds.accept_button);
        acceptButton.setOnClickListener(createAcceptListener());

        //
        // Return our view
        //
        return rootView;
    }

    // **************************
    // Private API
    // **************************

    //
    // Create the close listener that will close the fragment
    // without taking further action.
    //
    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Closes without publishing, so no "Accepted" event is sent.
                FragmentUtils.dismiss(AcceptDialogFragment.this);
            }
        };
    }

    //
    // Create the accept listener that will pass control on from
    // the dialog to the rest of the app.
    //
    private View.OnClickListener createAcceptListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                //
                // Close the dialog
                //
                FragmentUtils.dismiss(AcceptDialogFragment.this);

                //
                // Notify the app
                //
                EventBus bus = EventBus.getInstance();
                // Published after the dismiss call. This fragment is passed as both arguments, so
                // a handler can reach the two inputs through the getters.
                bus.publish("Accepted", AcceptDialogFragment.this, AcceptDialogFragment.this);
            }
        };
    }

    // **************************
    // Public API
    // **************************

    //
    // Return the edit inputs
    //
    public EditText getFirstInput() {return firstInput;}
    /**
     * Both getters return null until H0 has inflated the layout.
     */
    public EditText getSecondInput() {return secondInput;}
}
