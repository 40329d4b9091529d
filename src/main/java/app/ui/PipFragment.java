package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chart.ui.SymbolCellView;
import app.feed.SelectionHolder;
import app.feed.Symbol;

import com.fennevel.custom.BaseFragment;

/**
 * Fills the main container while the activity is in picture-in-picture: the selected symbol's
 * row (price, change, tiny chart), as the watchlist draws it.
 */
public class PipFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SymbolCellView cell = new SymbolCellView(getActivity());
        Symbol symbol = SelectionHolder.getInstance().getSelectedSymbol();
        if (symbol != null) {
            cell.bindSymbol(symbol, SelectionHolder.getInstance().getPortfolio());
        }
        return cell;
    }
}
