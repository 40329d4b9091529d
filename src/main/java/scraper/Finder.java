/*
 * Base class for a tree of finders that scan one string and build nested list or map containers.
 * scrape runs an optional pre-run script that may replace the context and merge into the shared
 * global context. It then records the parent, calls findAll, and runs an optional post-run script
 * that may replace this finder's value. findAll repeats findNext; on each hit it creates a
 * container, scrapes every child into it with this finder as parent, and notifies the listener.
 * Subclasses supply findNext and extractValue.
 */
package scraper;

import app.core.CollectionUtils;

import app.scraper.FinderListener;

import app.text.StringUtil;

import java.util.ArrayList;
import java.util.Map;

public abstract class Finder {

  private FinderListener listener;  
  private Finder parent;  
  private String errorMessage;
  private ArrayList children;
  private String context;
  private String preRunScript;
  private String postRunScript;
  private Object value;
  
  /**
   * "list" gives a new ArrayList and "object" a new HashMap. Any other context setting reuses the
   * incoming context, so this finder writes straight into its parent's container.
   */
  public Object createContainer(Object contextMap) {
    Object result;
    if (getContext().equals("list")) {
      result = new java.util.ArrayList();
    }
    else if (getContext().equals("object")) {
      result = new java.util.HashMap();
    }
    else {
      result = contextMap;
    }
    return result;
  }
  
  /**
   * The default simply reports the string's length; subclasses override it to report a match end,
   * or -1 when there are no more matches.
   */
  public int findNext(Finder parent, String str, int offset, Object context, Object globalContext) {
    return StringUtil.length(str);
  }
  
  public int findAll(Finder parent, String str, int offset, Object context, Object globalContext) {
    int index = offset;
    // The loop ends only when findNext gives -1, so this method returns -1 whenever it returns.
    // Each later search restarts at the offset the previous findNext returned.
    while (index != -1) {
      index = findNext(parent, str, index, context, globalContext);
      if (index != -1) {
        setValue(createContainer(context));
        if (getChildren() != null) {
          // Children share one offset chain. The first child starts at 0 of the whole string, not
          // at this finder's match, and each later child starts where the previous child's scrape
          // ended.
          int lastChildResult = 0;
          for (int i = 0; i < getChildren().size(); i++) {
            Finder child = (Finder)getChildren().get(i);
            lastChildResult = child.scrape(this, str, lastChildResult, getValue(), globalContext);
          }
        }        
        // The listener receives the incoming context rather than the new container, so it can
        // attach this finder's value to its parent.
        notifyListener(context);
      }
    }    
    return index;
  }
  
  public int scrape(Finder parent, String str, int offset, Object context, Object globalContext) {
    Object nextContext;
    if (getPreRunScript() != null) {
      // The script sees the context and the global context. A returned globalContext map is merged
      // into the shared one only when that shared object is a Map. A returned context replaces the
      // context for this finder alone.
      Map prerunScriptContext = CollectionUtils.mapFromPairs(context, "context", globalContext, "globalContext");
      Map scriptResult = (Map)app.util.JavascriptEvaluator.evaluateScript(getPreRunScript(), prerunScriptContext);
      Map resultGlobalContext = (Map)scriptResult.get("globalContext");
      if (resultGlobalContext != null && globalContext instanceof Map) {
        Map map = (Map)globalContext;
        map.putAll(resultGlobalContext);
      }
      Map resultContext = (Map)scriptResult.get("context");
      if (resultContext != null) {
        nextContext = resultContext;
      }
      else {
        nextContext = context;
      }
    }
    else {
      nextContext = context;
    }
    // The parent is recorded before findAll so that listener callbacks fired during findAll can
    // walk the parent chain.
    this.setParent(parent);
    int nextOffset = findAll(parent, str, offset, nextContext, globalContext);
    if (getPostRunScript() != null) {
      Map postRunContext = CollectionUtils.mapFromPairs(nextContext, "context", globalContext, "globalContext");
      Map scriptResult = (Map)app.util.JavascriptEvaluator.evaluateScript(getPostRunScript(), postRunContext);
      Map resultGlobalContext = (Map)scriptResult.get("globalContext");
      if (resultGlobalContext != null) {
        Map gMap = (Map)globalContext;
        gMap.putAll(resultGlobalContext);
      }
      // A returned context replaces this finder's value, which is what the parent and
      // ObjectScraper read afterwards.
      Object resultContext = scriptResult.get("context");
      if (resultContext != null) {
        setValue(resultContext);
      }
    }
    return nextOffset;
  }
  
  public abstract String extractValue(String size);
   
  public Object getValue() {
    return this.value;
  }
  
  public String getContext() { 
    return context;
  }
  
  public FinderListener getListener() {
    return listener;
  }
  
  public Finder getParent() {
    return parent;
  }

  public String getPostRunScript() {
    return postRunScript;
  }

  public String getPreRunScript() {
    return preRunScript;
  }
  
  public ArrayList getChildren() {
    return children;
  }
    
  public void notifyListener(Object context) {
    if (getListener() != null) {
      getListener().onFound(context, this);
    }
  }
  
  public void setValue(Object value) {
    this.value = value;
  }
  
  public void setContext(String context) {
    this.context = context;
  }
  
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  public void setListener(FinderListener listener) {
    this.listener = listener;
  }
  
  public void setParent(Finder parent) {
    this.parent = parent;
  }
  
  public void setPostRunScript(String scriptText) {
    this.postRunScript = scriptText;
  }
  
  public void setPreRunScript(String scriptText) {
    this.preRunScript = scriptText;
  }
  
  public void setChildren(ArrayList children) {
    this.children = children;
  }
}
