/*
 * Keeps the process-wide list of SymbolGroups and the selected current group, filled by loadGroups
 * when the singleton is first requested. Loading takes one of two paths depending on FeatureFlags.
 * When the flag is enabled, groups come from the "goldspy.groups" JSON property or a built-in
 * metals list. Otherwise they come from the symbolgroup table, and if that table is empty, from
 * the "stockspy.groups" property or a country-based default set that is then saved. buildGroups
 * turns group description maps into SymbolGroups and registers unknown codes in WatchlistStore.
 * The current group's id is kept in the "symbolgroups.default" property, and group changes are
 * announced on EventBus.
 */
package app.feed;

import android.telephony.TelephonyManager;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.FeatureFlags;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.data.SpotPrices;
import app.text.StringUtil;
import db.sqlite.SqliteResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SymbolGroupManager {
   private static SymbolGroupManager instance;
   private ArrayList groups;
   private SymbolGroup currentGroup;
   /**
    * Name given to the first built-in group on the flag-enabled path.
    */
   private static String spotGroupName = "<SPOTGROUP>";

   public SymbolGroupManager() {
      this.setGroups(new ArrayList(10));
   }

   public static SymbolGroupManager getInstance() {
      // Construction and loadGroups both run under the class lock, so a concurrent first caller
      // waits until the groups are loaded.
      synchronized (SymbolGroupManager.class) {
         if (instance == null) {
            instance = new SymbolGroupManager();
            instance.loadGroups();
         }
      }

      return instance;
   }

   public boolean containsSymbol(Symbol symbol) {
      return this.hasSymbolName(symbol.getSymbolCode());
   }

   /**
    * Stops at the first group that contains the name; with no groups it returns false.
    */
   public boolean hasSymbolName(String symbolName) {
      Iterator groupsIter = this.getGroups().iterator();

      SymbolGroup group;
      do {
         if (!groupsIter.hasNext()) {
            return false;
         }

         group = (SymbolGroup)groupsIter.next();
      } while (!group.containsSymbol(symbolName));

      return true;
   }

   public SymbolGroup getCurrentGroup() {
      return this.currentGroup;
   }

   /**
    * Hands out the manager's own list, so callers that modify it change the manager's state.
    */
   public ArrayList getGroups() {
      return this.groups;
   }

   // Creates groups from maps with "name" and "symbolorder" entries; returns the last group built.
   protected SymbolGroup buildGroups(List list) {
      // With an empty list no group is built, and null is returned.
      SymbolGroup g = null;
      Iterator grpiter = list.iterator();
      ArrayList<Symbol> newSymbols = new ArrayList(10);

      // i starts at 1, so seqNo follows list order starting at 1. Every group built here gets id
      // 0.
      for(int i = 1; grpiter.hasNext(); ++i) {
         Map grpinfo = (Map)grpiter.next();
         g = new SymbolGroup();
         g.setGroupId(0);
         g.setName((String)grpinfo.get("name"));
         g.setSeqNo(i);
         List<String> syms = (List)grpinfo.get("symbolorder");
         Iterator symIter = syms.iterator();

         while(symIter.hasNext()) {
            String s = (String)symIter.next();
            // A Symbol is created only for codes the watchlist doesn't already hold. The company
            // name comes from SpotPrices when it knows the code.
            if (!WatchlistStore.getInstance().containsKey(s)) {
               Symbol sym = new Symbol();
               sym.setSymbolCode(s);
               if (SpotPrices.getInstance().ensureNames().get(s) != null) {
                  sym.setCompanyName((String)SpotPrices.getInstance().ensureNames().get(s), null);
               }

               sym.ensureTrades();
               WatchlistStore.getInstance().addSymbol(sym);
               newSymbols.add(sym);
            }
         }

         // The group receives every listed code, including codes that were already in the
         // watchlist.
         g.addSymbols(syms);
         this.getGroups().add(g);
      }

      // saveNewSymbol is called on every symbol in the store, not only the ones created above.
      Iterator newSymIter = WatchlistStore.getInstance().getAll().iterator();

      while(newSymIter.hasNext()) {
         Symbol sym = (Symbol)newSymIter.next();
         sym.saveNewSymbol();
      }

      return g;
   }

   /**
    * Follows ArrayList.add(index, ...) rules, so an index above the current size throws. The event
    * carries a map built from the group and the key "GroupUserInfoKey".
    */
   public void insertGroup(SymbolGroup g, int index) {
      this.getGroups().add(index, g);
      HashMap eventdata = CollectionUtils.mapFromPairs(g, "GroupUserInfoKey");
      EventBus.getInstance().publish("GroupUpdatedNotification", this, eventdata);
   }

   /**
    * Publishes with no payload, leaving listeners to reread getGroups.
    */
   public void notifyGroupsChanged() {
      EventBus.getInstance().publish("GroupsChangedNotification", this, null);
   }

   public void loadGroups() {
      // Replaces the group list, but currentGroup keeps its old value until one of the branches
      // below sets it.
      this.setGroups(new ArrayList(10));
      Set symbols = new HashSet(10);
      if (FeatureFlags.getInstance().isEnabled()) {
         String groupsJson = AppProperties.getStringOrDefault("goldspy.groups", "");
         List grouplist = null;
         // An empty property, or JSON that deserializes to null, leads to the built-in groups
         // below.
         if (groupsJson.length() > 0) {
            grouplist = (List)JsonConverter.deserialize(groupsJson);
         }

         // Built-in fallback of five groups, each described by a map with "name" and "symbolorder"
         // entries, the same shape buildGroups expects.
         if (grouplist == null) {
            grouplist = new ArrayList(10);
            Map grpinfo = new HashMap();
            grpinfo.put("name", spotGroupName);
            grpinfo.put("symbolorder", Arrays.asList(StringUtil.split("SPOT:AU,SPOT:AG,SPOT:PT,SPOT:PD", ",")));
            grouplist.add(grpinfo);
            Map grpinfo1 = new HashMap();
            grpinfo1.put("name", "Precious Metals Indecies");
            grpinfo1.put("symbolorder", Arrays.asList(StringUtil.split("^HUI,^XAU,^SPTTGD", ",")));
            grouplist.add(grpinfo1);
            Map grpinfo2 = new HashMap();
            grpinfo2.put("name", "ETFs");
            grpinfo2.put("symbolorder", Arrays.asList(StringUtil.split("GLD,SLV,PPLT,PALL,GDX,GDXJ,XME,AGQ,UGL,SGOL,NUGT", ",")));
            grouplist.add(grpinfo2);
            Map grpinfo3 = new HashMap();
            grpinfo3.put("name", "Holding Companies/Non-Miners");
            grpinfo3.put("symbolorder", Arrays.asList(StringUtil.split("CEF,PHYS,SLW", ",")));
            grouplist.add(grpinfo3);
            Map grpinfo4 = new HashMap();
            grpinfo4.put("name", "Miners");
            grpinfo4.put("symbolorder", Arrays.asList(StringUtil.split("ABX,GG,NEM,AU,KGC,AEM,GFI,AUY,BVN,HMY,GOLD,IAG,EGO,CDE,SA", ",")));
            grouplist.add(grpinfo4);
         }

         // The last group built becomes current, which is "Miners" when the built-in list is used.
         this.setCurrentGroup(this.buildGroups(grouplist));
      } else {
         // Locks on the database object, the same object WatchlistStore.load locks while reading
         // symbols.
         synchronized(DatabaseHolder.getDatabase()) {
            SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query("SELECT groupid, name, symbolorder, seqno FROM symbolgroup ORDER BY seqno ASC");
            // The stored current-group id; the default of -1 selects a group only if a row has
            // groupid -1.
            int gid = NumberUtils.parseInt(AppProperties.getStringOrDefault("symbolgroups.default", "-1"));

            // Rows arrive in ascending seqno, so the group list keeps that order.
            while(rs.next()) {
               int grpid = rs.getInt("groupid");
               int seqno = rs.getInt("seqno");
               String groupName = rs.getString("name");
               String sorder = rs.getString("symbolorder");
               SymbolGroup grp = new SymbolGroup();
               grp.setGroupId(grpid);
               grp.setName(groupName);
               grp.setSeqNo(seqno);
               grp.addSymbolsFromJson(sorder);
               symbols.addAll(Arrays.asList(grp.getSymbolSetCopy().toArray()));
               if (grp.getGroupId() == gid) {
                  this.setCurrentGroup(grp);
               }

               this.getGroups().add(grp);
            }

            rs.close();
         }
      }

      // A single group with no current group selected becomes current; size - 1 is 0 here.
      if (this.getGroups().size() == 1 && this.getCurrentGroup() == null) {
         this.setCurrentGroup((SymbolGroup)this.getGroups().get(this.getGroups().size() - 1));
      }

      // Runs only on the database path when the table produced no groups.
      if (!FeatureFlags.getInstance().isEnabled() && this.getGroups().size() == 0) {
         String groupsJson = AppProperties.getStringOrDefault("stockspy.groups", "");
         List grouplist = null;
         if (groupsJson.length() > 0) {
            grouplist = (List)JsonConverter.deserialize(groupsJson);
         }

         String country;
         String othersyms;
         if (grouplist == null) {
            grouplist = new ArrayList(10);
            Map grpinfo = new HashMap();
            grpinfo.put("name", "Index ETFs");
            country = "";
            String countryCode = Locale.getDefault().getCountry();
            // The network country, when available, overrides the locale's country.
            if (AppProperties.getBoolean("SymbolGroups.useTelephonyToGetCountry", true)) {
               try {
                  // "phone" is the telephony service name. Any failure is printed, and the
                  // locale's country is kept.
                  TelephonyManager tm = (TelephonyManager)ActivityHolder.getActivity().getSystemService("phone");
                  String networkCountry = tm.getNetworkCountryIso();
                  if (networkCountry != null) {
                     countryCode = networkCountry.toUpperCase();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            // The common market list follows the country-specific symbols. For GB a different
            // common list replaces it.
            othersyms = AppProperties.getStringOrDefault("SymbolGroups.defaultMarkets", "SPY,DIA,QQQ,IWM");
            // Country codes without a case leave country empty. For example, "CA" with default
            // properties yields "EWC" here.
            if (countryCode.equals("CA")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.CA", "EWC");
            } else if (countryCode.equals("AU")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.AU", "^AORD,^AXJO");
            } else if (countryCode.equals("GB")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.GB", "");
               othersyms = AppProperties.getStringOrDefault("SymbolGroups.commonDef.GB", "^FTSE,^GSPC,^DJI,^IXIC,^N225");
            } else if (countryCode.equals("CN")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.CN", "^HSI,000001.SS");
            } else if (countryCode.equals("ES")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.ES", "^IBEX");
            } else if (countryCode.equals("DE")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.DE", "^GDAXI");
            } else if (countryCode.equals("KR")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.KR", "^KS11");
            } else if (countryCode.equals("BR")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.BR", "^BVSP,^IBX50");
            } else if (countryCode.equals("FR")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.FR", "^FCHI,^GDAXI");
            } else if (countryCode.equals("IN")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.IN", "^BSESN,^NSEI");
            } else if (countryCode.equals("MY")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.MY", "^KLSE");
            } else if (countryCode.equals("IL")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.IL", "^TA100");
            } else if (countryCode.equals("IT")) {
               country = country + AppProperties.getStringOrDefault("SymbolGroups.def.IT", "FTSEMIB.MI,^GDAXI");
            }

            // The separator is added only when there are country symbols. So "CA" gives
            // "EWC,SPY,DIA,QQQ,IWM", while "GB" with its empty default gives only the GB common
            // list.
            if (country.length() > 0) {
               country = country + ",";
            }

            // If "SymbolGroups.initialMarkets" is set, it replaces the whole computed list.
            grpinfo.put("symbolorder", Arrays.asList(StringUtil.split(AppProperties.getStringOrDefault("SymbolGroups.initialMarkets", country + othersyms), ",")));
            grouplist.add(grpinfo);
            Map defGroupInfo = new HashMap();
            defGroupInfo.put("name", "Default Group");
            // country is reused to hold the default group's codes; testing_mode swaps one code in
            // the list.
            country = "GOOG,AAPL,META,CVX,BAC,TSLA";
            if (AppProperties.getBoolean("testing_mode", false)) {
               country = "GOOG,AAPL,FB,CVX,BAC,TSLA";
            }

            othersyms = AppProperties.getStringOrDefault("SymbolGroups.initialDefGroup", country);
            defGroupInfo.put("symbolorder", Arrays.asList(StringUtil.split(othersyms, ",")));
            grouplist.add(defGroupInfo);
         }

         // The groups built here have id 0 and are saved at once, unlike the flag-enabled path,
         // which neither saves nor notifies.
         SymbolGroup g = this.buildGroups(grouplist);
         Iterator groupIter = this.getGroups().iterator();

         while(groupIter.hasNext()) {
            SymbolGroup gi = (SymbolGroup)groupIter.next();
            gi.save();
         }

         // The current group becomes the last one built ("Default Group" in the built-in case),
         // and listeners are then told the groups changed.
         this.setCurrentGroup(g);
         this.notifyGroupsChanged();
      }

   }

   public void setCurrentGroup(SymbolGroup currentGroup) {
      this.currentGroup = currentGroup;
      // A null group clears the field but leaves the stored id unchanged. Otherwise the id is
      // written as a plain decimal string, which loadGroups parses on the database path.
      if (currentGroup != null) {
         AppProperties.setString("symbolgroups.default", String.format("%d", currentGroup.getGroupId()));
      }
   }

   public void setGroups(ArrayList groups) {
      this.groups = groups;
   }

   /**
    * Returns the first group with a matching id, or null. Groups from buildGroups all share id 0,
    * so looking up 0 returns the earliest of them.
    */
   public SymbolGroup findGroupById(int id) {
      Iterator it = this.getGroups().iterator();

      SymbolGroup g;
      do {
         if (!it.hasNext()) {
            return null;
         }

         g = (SymbolGroup)it.next();
      } while(g.getGroupId() != id);

      return g;
   }

   /**
    * Builds a new list in group order, so callers can change it without affecting the manager.
    */
   public List getGroupsContaining(Symbol symbol) {
      ArrayList<SymbolGroup> groups = new ArrayList();
      Iterator it = this.getGroups().iterator();

      while(it.hasNext()) {
         SymbolGroup g = (SymbolGroup)it.next();
         if (g.containsSymbol(symbol.getSymbolCode())) {
            groups.add(g);
         }
      }

      return groups;
   }
}
