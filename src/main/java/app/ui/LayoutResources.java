/*
 * Lists the layout resource ids the app inflates, each field copying an R.layout id, so that
 * screens, dialogs, rows and form parts can name their layout through this class. The values are
 * ids that aapt generates for the build, so they serve in-process inflation, but a stored value
 * can point at another layout after a rebuild.
 */
package app.ui;

import com.fennevel.R;

/**
 * Layout resources of the app (aapt R ids).
 */
public final class LayoutResources {

    /**
     * Private, so no instance is made and only the static fields are used.
     */
    private LayoutResources() {
    }

    public static final int faqSupport = R.layout.faq_support;
    public static final int infoStatRow = R.layout.info_stat_row;
    /**
     * Field names mix upper-case and camel-case styles with no difference in meaning. Each still
     * copies exactly one R.layout id, so renaming a field here does not touch the layout file.
     */
    public static final int EXCHANGE_PICKER = R.layout.exchange_picker;
    public static final int notesTab = R.layout.notes_tab;
    public static final int infoPanel = R.layout.info_panel;
    /**
     * REPLACEMENT_FRAGMENT maps to replacement_fragment, and each other upper-case name likewise
     * maps to the snake_case layout of the same words.
     */
    public static final int REPLACEMENT_FRAGMENT = R.layout.replacement_fragment;
    public static final int activityMain = R.layout.activity_main;
    public static final int activity_delete_action = R.layout.activity_delete_action;
    public static final int alertFragment = R.layout.alert_fragment;
    public static final int bubble_layout = R.layout.bubble_layout;
    public static final int chartBrowser = R.layout.chart_browser;
    public static final int diagnostics = R.layout.diagnostics;
    public static final int exchangeGroupRow = R.layout.exchange_group_row;
    public static final int exchangeSelect = R.layout.exchange_select;
    public static final int feedRow = R.layout.feed_row;
    public static final int feedTemplates = R.layout.feed_templates;
    public static final int floating_chart_layout = R.layout.floating_chart_layout;
    public static final int formButton = R.layout.form_button;
    public static final int formCheckBox = R.layout.form_check_box;
    public static final int formDialog = R.layout.form_dialog;
    public static final int formHeading = R.layout.form_heading;
    public static final int formTextField = R.layout.form_text_field;
    public static final int getProFooter = R.layout.get_pro_footer;
    public static final int groupHeader = R.layout.group_header;
    public static final int group_chooser = R.layout.group_chooser;
    public static final int group_editor = R.layout.group_editor;
    public static final int login_fragment = R.layout.login_fragment;
    public static final int portraitSymbolDetails = R.layout.portrait_symbol_details;
    public static final int proSalesDialog = R.layout.pro_sales_dialog;
    public static final int rateDialog = R.layout.rate_dialog;
    public static final int registration_fragment = R.layout.registration_fragment;
    public static final int sectionHeader = R.layout.section_header;
    public static final int settingsFragment = R.layout.settings_fragment;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int subscribeDialog = R.layout.subscribe_dialog;
    public static final int symbolAlerts = R.layout.symbol_alerts;
    public static final int symbolList = R.layout.symbol_list;
    public static final int symbolLookup = R.layout.symbol_lookup;
    public static final int symbolTrades = R.layout.symbol_trades;
    public static final int symbol_groups = R.layout.symbol_groups;
    /**
     * newsGroupHeader, groupHeader and sectionHeader name three different layouts, so choosing a
     * header means choosing the matching id.
     */
    public static final int newsGroupHeader = R.layout.news_group_header;
    public static final int tabIndicator = R.layout.tab_indicator;
    public static final int template_editor = R.layout.template_editor;
    public static final int trade_entry_dialog = R.layout.trade_entry_dialog;
    public static final int trade_type_dialog = R.layout.trade_type_dialog;
    /**
     * newsRow and feedRow are distinct layouts as well.
     */
    public static final int newsRow = R.layout.news_row;
}
