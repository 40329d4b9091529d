/*
 * Shows a single-choice list with one row per TradeType, labelled from the enum, with the caller's
 * current type pre-checked. Tapping a row closes the dialog and publishes "TradeTypeChanged" with
 * the row position, which the receiver maps back through TradeType.values(). The position
 * therefore equals the enum ordinal only because the adapter lists values() in order. The close
 * button dismisses without publishing anything.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.core.EventBus;

import app.ui2.TradeType;

import app.util.FragmentUtils;

public class TradeTypeFragment extends DialogFragment {

    private View rootView;

    private ListView typeList;

    private Button closeButton;

    private LayoutInflater inflater;

    private TradeType tradeType;

    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.dismiss(TradeTypeFragment.this);
            }

        };
    }

    /**
     * Every row is derived from TradeType.values(): the count, the item label and the row text.
     * The item id is just the position.
     */
    private ListAdapter createTypeAdapter() {
        // Create an instance of BaseAdapter and return to caller.

        BaseAdapter retVal = new BaseAdapter() {

            @Override
            public int getCount() {
                return TradeType.values().length;
            }

            @Override
            public Object getItem(int position) {
                return TradeType.values()[position].getLabel();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView;

                if (convertView == null) {
                    // New rows use the platform single-choice layout, which provides the text1
                    // view and the check mark that the list's choice mode drives. A recycled row
                    // is reused and only its text is replaced.
                    itemView = getInflater(TradeTypeFragment.this).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                }
                else {
                    itemView = convertView;
                }

                ((TextView) itemView.findViewById(android.R.id.text1)).setText(TradeType.values()[position].getLabel());

                return itemView;
            }

        };

        return retVal;
    }

    private AdapterView.OnItemClickListener createTypeClickListener() {
        AdapterView.OnItemClickListener retVal;

        retVal = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long item) {
                // Dismisses before publishing. The position sent is the enum ordinal, for example
                // 0 for the first constant in values().
                FragmentUtils.dismiss(TradeTypeFragment.this);

                EventBus.getInstance().publish("TradeTypeChanged", null, new Integer(position));
            }
        };

        return retVal;
    }

    /**
     * Lets the anonymous adapter reach the inflater captured in onCreateView. It is null until
     * that method runs, so rows can only be built once the view exists.
     */
    static LayoutInflater getInflater(TradeTypeFragment xiThis) {
        return xiThis.inflater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        this.rootView = inflater.inflate(LayoutResources.trade_type_dialog, container, false);
        this.closeButton = rootView.findViewById(AlertResIds.close_button);

        this.closeButton.setOnClickListener(createCloseListener());

        this.typeList = rootView.findViewById(AlertResIds.trade_type_list);
        this.typeList.setAdapter(createTypeAdapter());
        this.typeList.setOnItemClickListener(createTypeClickListener());
        this.typeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (this.tradeType != null) {
            // The stored type's ordinal is its row index. This pre-check happens only if
            // setTradeType was called before the dialog built its view.
            this.typeList.setItemChecked(this.tradeType.ordinal(), true);
        }

        return this.rootView;
    }

    /**
     * Only stores the value, so it can be called before show; the list reads it when the view is
     * created.
     */
    public void setTradeType(TradeType theType) {
        this.tradeType = theType;
    }
}
