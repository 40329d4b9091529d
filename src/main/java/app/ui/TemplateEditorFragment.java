/*
 * Abstract dialog for entering a web address and a name, with an embedded browser that fills in
 * the address as pages load and two tabs that switch between saving a single address and saving a
 * template. Save trims and checks the fields, adds a missing http scheme, and then checks whether
 * the chosen mode matches the presence of template tags. In single mode it can also offer to turn
 * symbol text into tags, which switches the dialog to template mode. The addressMode flag links
 * the tab listener, the validation and the conversion. onCreateView must run before save or any
 * listener because it creates every view and collection the other methods use.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.browser.BrowserController;
import app.browser.BrowserController.PageListener;
import app.chart.ui.DensityUtil;
import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.feed.Symbol;

import com.fennevel.custom.CustomTabWidget;

import app.text.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Subclasses supply performSave and the page callbacks; the three constructor labels only fill the
 * titles and messages of the validation dialogs.
 */
public abstract class TemplateEditorFragment extends DialogFragment implements PageListener
{ 
	/**
	 * Has no methods; createSaveHook returns null for it and saveAsync ignores the result.
	 */
	public interface PreSaveHook
	{ }
	
	/**
	 * Tab name for the single-address mode, quoted in the mismatch dialogs.
	 */
	private String singleLabel;
	private String templateLabel;
	/**
	 * Used capitalized in dialog titles and passed through StringUtil.uncapitalize inside
	 * messages.
	 */
	private String itemType;
	
	private Listener doneEditingListener;
	/**
	 * Both collections are replaced with new empty ones every time onCreateView runs, and the
	 * picker receives them by reference.
	 */
	private HashSet selectedExchanges;
	private Map exchangeMap;
	private TabHost tabHost;
	private WebView webView;
	private EditText addressEdit;
	private EditText nameEdit;
	
	private Button insertTagButton;
	private Button templatesButton;
	
	protected View rootView;
	
	/**
	 * Nothing in this class reads this flag except its own getter and setter.
	 */
	private boolean reloadNeeded;
	/**
	 * True means the "Address" tab, index 0; false means the "Template" tab, index 1.
	 */
	private boolean addressMode = true;
	
	public TemplateEditorFragment(String sl, String tl, String type)
	{
		setSingleLabel(sl);
		setTemplateLabel(tl);
		setItemType(type);
	}
	
	private String getSingleLabel()
	{
		return singleLabel;
	}
	
	private String getTemplateLabel()
	{
		return templateLabel;
	}
	
	private void setSingleLabel(String val)
	{
		singleLabel = val;
	}
	
	
	private void setItemType(String val)
	{
		itemType = val;
	}
	
	private void setTemplateLabel(String val)
	{
		templateLabel = val;
	}
	
	public void save()
	{
		// Trimming first means input made only of whitespace fails the empty checks below.
		getAddressEdit().setText(StringUtil.trim(getAddressEdit().getText().toString()));
		getNameEdit().setText(StringUtil.trim(getNameEdit().getText().toString()));
		// validation here
		if (getAddressEdit().getText().length() == 0)
		{
			new AlertDialog.Builder(getActivity())
				.setTitle(String.format("%s Address Missing",getItemType()))
			    .setPositiveButton("OK", null)
			    .setMessage(String.format("Please choose %s address before saving.", StringUtil.uncapitalize(getItemType())))
			    .create().show();
			return;
		}
		if (getNameEdit().getText().length() == 0)
		{
			new AlertDialog.Builder(getActivity())
				.setTitle(String.format("%s Name Missing", getItemType()))
			    .setPositiveButton("OK", null)
			    .setMessage(String.format("Please enter a %s name before saving.", StringUtil.uncapitalize(getItemType())))
			    .create().show();
			return;
		}
		
		if (!getAddressEdit().getText().toString().startsWith("http"))
			getAddressEdit().setText(String.format("http://%s", getAddressEdit().getText()));
		
		// check for template tags
		
		if (isAddressMode() && containsTemplateTag())
		{
			new AlertDialog.Builder(getActivity())
			.setTitle("Oops...")
		    .setPositiveButton("OK", null)
		    .setMessage(String.format("You are editing a \"%s\" but the address contains symbol template tags. \n\nPlease switch to \"%s\" or remove the tags to continue.", getSingleLabel(), getTemplateLabel()))
		    .create().show();
			return;
		}
		if (!isAddressMode() && !containsTemplateTag())
		{
			new AlertDialog.Builder(getActivity())
			.setTitle("Oops...")
		    .setPositiveButton("OK", null)
		    .setMessage(String
		    		.format("You are editing \"%s\" but the address does not contain any template tags. \n\nPlease use the \"Insert\" button to add symbol replacement tags or switch to \"%s\" if you want to add a single %s.", 
		    		getTemplateLabel(), 
		    		getSingleLabel(),
		    		getItemType()))
		    .create().show();
			return;
		}
		
		// This is reached only in single mode when the address has no tags but does contain the
		// selected symbol as a whole word. "Yes" converts the address and switches tabs without
		// saving, so the user must press Save again. "No" saves the address as it is.
		if (isAddressMode() && containsAnyToken())
		{
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					onConvertConfirmed(TemplateEditorFragment.this);
				}
			};
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					saveAsync();
				}
			};
			new AlertDialog.Builder(getActivity())
			.setTitle(String.format("Create a %s Template?", getItemType()))
		    .setPositiveButton("Yes", yesListener)
		    .setNegativeButton("No", noListener)
		    .setMessage(String.format("The %s you have selected may also work as a template.\n\nDo you want to automatically convert it to a template?\n\nThis action will replace occurances of the symbol with the appropriate template tag.", getItemType()))
		    .create().show();
			
			return;
		}
		
		// end validation
		
		saveAsync();
	}
	
	/**
	 * performSave runs on a new background thread and save returns at once, so any Android view
	 * work inside performSave has to be posted back to the UI thread.
	 */
	public void saveAsync()
	{
		createSaveHook();
		
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				performSave();
			}
		});
		
		t.start();
	}
	
	protected abstract void performSave();
	
	public void replaceAllTokens(String src, String dst)
	{
		int i;
		int srcLength = src.length();
		
		i = indexOfToken(src);
		while (i != -1)
		{
			String prefix;
			String suffix;
			
			prefix = getAddressEdit().getText().toString().substring(0,i);
			suffix = getAddressEdit().getText().toString().substring(i+srcLength,StringUtil.length(getAddressEdit().getText().toString()));
			
			getAddressEdit().setText(String.format("%s%s%s", prefix, dst, suffix));
			
			i = indexOfToken(src);
		}
	}
	
	/**
	 * Reads the selected symbol again on each call, so the result follows whatever symbol the
	 * activity has selected at that moment.
	 */
	public boolean containsAnyToken()
	{
		if (indexOfToken(getSymbolSource().getSymbolCode()) != -1)
			return true;
		
		if (indexOfToken(getSymbolSource().getRootSymbol()) != -1)
			return true;
		
		return false;
	}
	
	/**
	 * Unlike indexOfToken, this check is case-sensitive and ignores word boundaries.
	 */
	public boolean containsTemplateTag()
	{
		if (getAddressEdit().getText().toString().indexOf("<SYMBOL>") != -1)
			return true;
		
		if (getAddressEdit().getText().toString().indexOf("<SYMBOL.EXCHANGE>") != -1)
			return true;
		
		return false;
	}
	
	// Finds the token as a whole word in the address; a match at the very start counts as none.
	public int indexOfToken(String token)
	{
		// The boundary test treats any character that is not a letter or digit as a separator. An
		// embedded hit, such as "IBM" inside "IBMX", moves the search past that hit. An empty
		// token matches at 0, so it returns -1.
		int i;
		int matchLength = token.length();
		
		i = getAddressEdit().getText().toString().toUpperCase().indexOf(token.toUpperCase());
		while (i != -1)
		{
			if (i == 0)
				return -1;
			
			if (Character.isLetterOrDigit(getAddressEdit().getText().charAt(i-1)))
				i = getAddressEdit().getText().toString().toUpperCase().indexOf(token.toUpperCase(), i+matchLength);
			else if ((i+matchLength) == (StringUtil.length(getAddressEdit().getText().toString())))
				return i;
			else if (Character.isLetterOrDigit(getAddressEdit().getText().charAt(i+matchLength)))
				i = getAddressEdit().getText().toString().toUpperCase().indexOf(token.toUpperCase(), i+matchLength);
			else
				return i;
		}
		
		return i;
	}
	
	/**
	 * TabHost calls the tab-change listener when the tab really changes, and that listener acts
	 * only when the mode differs, so this call does not recurse. The insert and picker buttons are
	 * visible only in template mode.
	 */
	private void updateTabState()
	{
		tabHost.setCurrentTab(isAddressMode() ? 0 : 1);
		
		if (isAddressMode())
			hideTabButtons();
		else
			showTabButtons();
		
	}
	
	static void refreshTabs(TemplateEditorFragment tef)
	{
		tef.updateTabState();
	}
	
	
	/**
	 * The symbol code is replaced before the root symbol. If the code contained the root followed
	 * by a non-alphanumeric character, replacing the root first would split the code.
	 */
	private void convertToTemplate()
	{
		replaceAllTokens(getSymbolSource().getSymbolCode(), "<SYMBOL.EXCHANGE>");
		replaceAllTokens(getSymbolSource().getRootSymbol(), "<SYMBOL>");
	
		setAddressMode(false);
		
		updateTabState();
	}
	
	static void onConvertConfirmed(TemplateEditorFragment tef)
	{
		tef.convertToTemplate();
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
	
		// Removes the dialog's title bar, since the layout supplies its own controls.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutResources.template_editor, container, false);
		
		webView = (WebView) rootView.findViewById(AlertResIds.web_view);
		
		// Only back, forward and the progress bar are wired; reload, stop and menu are passed
		// null.
		BrowserController controller = new BrowserController();
		
		controller.setBackButton(rootView.findViewById(AlertResIds.back_button));
		controller.setForwardButton(rootView.findViewById(AlertResIds.forward_button));
		controller.setReloadButton(null);
		controller.setStopButton(null);
		controller.setMenuButton(null);
		controller.setProgressBar((ProgressBar) rootView.findViewById(AlertResIds.progress_bar));
		
		controller.setWebView(getWebView());
		controller.setPageListener(createWebViewClient());
		
		controller.setup();
		
		addressEdit = (EditText) rootView.findViewById(AlertResIds.address_edit);
		addressEdit.setOnKeyListener(createUrlKeyListener());
		
		nameEdit = (EditText) rootView.findViewById(AlertResIds.name_edit);
		
		// Both fields share one listener type, and it resizes whichever field gains focus.
		addressEdit.setOnFocusChangeListener(createFocusListener());
		nameEdit.setOnFocusChangeListener(createFocusListener());
		
		rootView.findViewById(AlertResIds.close_button).setOnClickListener(createFinishListener());
		
		rootView.findViewById(AlertResIds.save_button).setOnClickListener(createSaveListener());
		
		insertTagButton = (Button) rootView.findViewById(AlertResIds.insert_tag_button);
		templatesButton = (Button) rootView.findViewById(AlertResIds.exchanges_button);
		
		insertTagButton.setOnClickListener(createInsertMenuListener());
		templatesButton.setOnClickListener(createPickerListener());
		
		tabHost = (TabHost) rootView.findViewById(AlertResIds.tab_host);
		
		tabHost.setup();
		
		// The tab contents are placeholders, so the tabs serve only as the mode switch.
		tabHost.addTab(tabHost.newTabSpec("address").setIndicator(CustomTabWidget.createTabView("Address", getActivity(), tabHost)).setContent(new DummyTabContent(getActivity())));
		tabHost.addTab(tabHost.newTabSpec("template").setIndicator(CustomTabWidget.createTabView("Template", getActivity(), tabHost)).setContent(new DummyTabContent(getActivity())));
		
		// The listener is set before updateTabState so that the first tab selection goes through
		// the same mode check.
		tabHost.setOnTabChangedListener(createTabChangeListener());
		
		updateTabState();
		
		// The listener is kept in a field because onDestroyView must unsubscribe the same
		// instance; its onEvent does nothing.
		doneEditingListener = createDoneListener();
		EventBus.getInstance().subscribe(doneEditingListener, "DoneEditingExchanges", null);
		
		setSelectedExchanges(new HashSet(10));
		setExchangeMap(new HashMap(10));
		
		return rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Pairs with the subscribe call in onCreateView, so each created view has exactly one
		// subscription.
		EventBus.getInstance().unsubscribe(doneEditingListener, "DoneEditingExchanges", null);
	}
	
	private View.OnClickListener createFinishListener()
	{
		return new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{		 
				finishEditing();
			}		
		};
	}
	
	private Listener createDoneListener()
	{
		return new Listener()
		{
			@Override
			public void onEvent(Event e)
			{
			}
		};
	}
	
	private View.OnClickListener createPickerListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker is shown through the parent fragment manager under the tag
				// "templateExchanges", with this fragment's selection set and replacement map.
				FragmentTransaction fm = getParentFragmentManager().beginTransaction();	
				ExchangePickerFragment picker;
		
				picker = new ExchangePickerFragment();
				picker.setSelectedExchangeIds(getSelectedExchanges());
				picker.setReplacementsByKey(getExchangeMap());
				
				picker.show(fm, "templateExchanges");
			}		
		};
	}
	
	private DialogInterface.OnClickListener createTagChoiceListener()
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				String val = null;
				
				// The item indexes follow the order of the items array in
				// createInsertMenuListener: 0 gives "<SYMBOL>" and 1 gives "<SYMBOL.EXCHANGE>".
				switch (item)
				{
					case 0:
						val = "<SYMBOL>";
						break;
					case 1:
						val = "<SYMBOL.EXCHANGE>";
						break;
				}
				
				
				// min and max put a selection made backwards into order. For example, a selection
				// from 20 back to 15 replaces characters 15 to 19 with the tag, and a plain cursor
				// (start equal to end) inserts the tag there.
				int start = Math.min(getAddressEdit().getSelectionStart(), getAddressEdit().getSelectionEnd());
				int end = Math.max(getAddressEdit().getSelectionStart(), getAddressEdit().getSelectionEnd());
				
				String addr = getAddressEdit().getText().toString();
				
				
				if ((start > -1) && (end > -1))
				{
					addr = addr.substring(0 , start) + val + addr.substring(end, addr.length());
					getAddressEdit().setText(addr);
				
				}
				else
				{
					// When the field reports no selection (-1), the tag is appended at the end.
					addr = addr + val;
					getAddressEdit().setText(addr);
				}
			}
		};
	}
	
	private View.OnClickListener createInsertMenuListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Insert Replacement Tag");
				
				CharSequence[] items = {"<SYMBOL>", "<SYMBOL.EXCHANGE>"};
				
				builder.setItems(items, createTagChoiceListener());
				
				
				AlertDialog alert = builder.create();
				alert.show();
			}		
		};
	}
	
	private View.OnKeyListener createUrlKeyListener()
	{
		return new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
		        // On Enter, the address gets the same http prefix rule as save, the current load
		        // stops, and the new address loads. Returning true consumes the key so the field
		        // does not receive the newline.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER))
		        {
		        	if (!getAddressEdit().getText().toString().startsWith("http"))
						getAddressEdit().setText(String.format("http://%s", getAddressEdit().getText()));
		        	
		        	getWebView().stopLoading();
		        	getWebView().loadUrl(getAddressEdit().getText().toString());
		        	
		        	return true;
		        }
		        
		        return false;
			}
		};
	}
	
	private View.OnFocusChangeListener createFocusListener()
	{
		return new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// the focused field takes the remaining width, the other shrinks
				boolean big = false;
				
				// On tablets the layout stays as it is.
				if (ActivityHolder.getActivity().isTablet())
					return;
				
				// Only focus gain is handled; the field losing focus is resized when the other
				// field's gain event fires.
				if (hasFocus)
				{
					big = (v == getAddressEdit());
					
					EditText bigTarget = (big) ? getAddressEdit() : getNameEdit();
					EditText smallTarget = (big) ? getNameEdit() : getAddressEdit();
					
					// Width 0 with weight 1 lets the focused field take all the remaining space,
					// while the other field stays fixed at 100dp with weight 0.
					bigTarget.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					smallTarget.setLayoutParams(new LinearLayout.LayoutParams((int) DensityUtil.dpToPx(100), LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				}
			}
		};
	}
	
	private View.OnClickListener createSaveListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				save();
			}
		};
	}
	
	private TabHost.OnTabChangeListener createTabChangeListener()
	{
		return new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// The mode is derived from the tab index rather than tabId, and only a real change
				// triggers a refresh.
				boolean addressMode = (tabHost.getCurrentTab() == 0);
				
				if (addressMode != isAddressMode())
				{
					setAddressMode(addressMode);
					
					refreshTabs(TemplateEditorFragment.this);
				}
			}
		};
	}
	
	private PreSaveHook createSaveHook()
	{
		return null;
	}
	
	private PageListener createWebViewClient()
	{
		return new PageListener()
		{
			@Override
			public void onPageStarted2(WebView view, String url, Bitmap favicon)
			{
				// Each page start copies its URL into the address field, except URLs that contain
				// the excluded host string. The callback is then forwarded to the fragment's own
				// PageListener methods.
				if (url.indexOf("appvendor.example") == -1)
					getAddressEdit().setText(url);
				
				TemplateEditorFragment.this.onPageStarted2(view, url, favicon);
			}
			
			@Override
			public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl)
			{
				TemplateEditorFragment.this.onReceivedError2(view, errorCode, description, failingUrl);
			}
		};
	}
	
	protected void finishEditing()
	{
		// Because this object is a DialogFragment, dismissFragment always closes it through
		// dismiss.
		dismissFragment(this);
	}
	
	protected void dismissFragment(Fragment fragment)
	{
		// Dialog fragments are closed through dismiss; any other fragment goes through getParentFragmentManager().popBackStack().
		if (fragment instanceof DialogFragment)
			((DialogFragment) fragment).dismiss();
		else
			fragment.getParentFragmentManager().popBackStack();
	}
	
	protected Symbol getSymbolSource()
	{
		// Comes from the activity held by ActivityHolder, so every symbol check depends on that
		// activity's current selection.
		return ActivityHolder.getActivity().getSelectedSymbol();
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
	}
	
	protected EditText getAddressEdit()
	{
		return addressEdit;
	}
	
	protected EditText getNameEdit()
	{
		return nameEdit;
	}
	
	public HashSet getSelectedExchanges()
	{
		return selectedExchanges;
	}
	
	public Map getExchangeMap()
	{
		return exchangeMap;
	}
	
	protected boolean isAddressMode()
	{
		return addressMode;
	}
	
	public void setExchangeMap(Map val)
	{
		exchangeMap = val;
	}
	
	public void setSelectedExchanges(HashSet val)
	{
		this.selectedExchanges = val;
	}
	
	public void showTabButtons()
	{
		insertTagButton.setVisibility(View.VISIBLE);
		templatesButton.setVisibility(View.VISIBLE);
	}
	
	public void hideTabButtons()
	{
		// GONE also removes the buttons from the layout, so the remaining controls take up their
		// space in address mode.
		insertTagButton.setVisibility(View.GONE);
		templatesButton.setVisibility(View.GONE);
	}
	
	public void setAddressMode(boolean addressMode)
	{
		this.addressMode = addressMode;
	}
	
	public boolean isReloadNeeded()
	{
		return reloadNeeded;
	}
	
	public void setReloadNeeded(boolean reloadNeeded)
	{
		this.reloadNeeded = reloadNeeded;
	}
	
	public WebView getWebView()
	{
		return webView;
	}
	
	protected String getItemType()
	{
		return itemType;
	}
}
