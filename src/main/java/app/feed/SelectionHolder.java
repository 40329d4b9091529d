/*
 * Keeps the selected symbol and portfolio in one lazily created shared instance; while no
 * portfolio is set, the symbol group manager's current group is returned instead.
 */
package app.feed;

public class SelectionHolder
{
	private static SelectionHolder instance;

	private SymbolGroup selectedPortfolio;

	private Symbol selectedSymbol;

	public static SelectionHolder getInstance()
	{
		if (instance == null)
		{
			instance = new SelectionHolder();
		}
		
		return instance;
	}

	public SelectionHolder()
	{

	}

	public SymbolGroup getPortfolio()
	{
		SymbolGroup frame = this.selectedPortfolio;
		
		return frame == null ? SymbolGroupManager.getInstance().getCurrentGroup() : frame;
	}

	public Symbol getSelectedSymbol()
	{
		return selectedSymbol;
	}

	public void setPortfolio(SymbolGroup frame)
	{
		// Setting null here restores the fallback to the current group.
		this.selectedPortfolio = frame;
	}

	public void setSelectedSymbol(Symbol symbol)
	{
		selectedSymbol = symbol;
	}

	public void setSelection(Symbol symbol, SymbolGroup portfolio)
	{
		setSelectedSymbol(symbol);
		setPortfolio(portfolio);
	}
}
