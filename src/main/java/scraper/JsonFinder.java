/*
 * Selects parts of a JSON or CSV document by query and nests queries through parent JsonFinders. A
 * root finder parses the whole string. A finder with a parent finder instead selects from the
 * parent's current node, first taking element index when it is not -1. findAll creates this
 * finder's container. When the selected value is a list, it scrapes the JsonFinder children once
 * per element with that element's index; otherwise it scrapes them once with index -1. Children of
 * other finder types are skipped.
 */
package scraper;

import app.core.JsonNode;

import app.text.StringUtil;

public class JsonFinder extends Finder {
  
  private JsonNode jsonNode;
  private String query;
  private boolean csv;
  private JsonFinder parentFinder;
  private int index;
  
  public JsonFinder() {
    // -1 means the whole parent node is queried rather than one of its elements.
    this.setIndex(-1);
  }
  
  public JsonNode getJsonNode() {
    return jsonNode;
  }
  
  public void applyChildren(String data, int handlerIndex, Object context, int targetIndex, Object globalContext) {
    if (getChildren() != null) {
      int lastChildResult = 0;
      for (int i = 0; i < getChildren().size(); i++) {
        Finder child = (Finder)getChildren().get(i);
        if (child instanceof JsonFinder) {
          ((JsonFinder)child).setIndex(targetIndex);
          lastChildResult = child.scrape(this, data, lastChildResult, getValue(), globalContext);
        }
      }
    }
  }
  
  public void setCsv(boolean value) {
    csv = value;
  }
  
  public void setIndex(int value) {
    index = value;
  }
  
  public void setParentFinder(JsonFinder value) {
    parentFinder = value;
  }
  
  public void setQuery(String value) {
    query = value;
  }
  
  public void setJsonNode(JsonNode node) {
    jsonNode = node;
  }
  
  @Override
  public int findNext(Finder finder, String data, int pos, Object context, Object globalContext) {
    int result;
    if (this.getParentFinder() != null) {
        // The parent must already hold a node. It does, because children are scraped from inside
        // the parent's findAll, after the parent's findNext.
        JsonNode sourceNode = this.getParentFinder().getJsonNode();
        if (this.getIndex() > -1) {
          sourceNode = sourceNode.at(this.getIndex());
        }
        JsonNode resultNode = sourceNode.select(this.getQuery());
        this.setJsonNode(resultNode);
      // A child always reports the data length, even when its select finds nothing.
      result = StringUtil.length(data);
    }
    else {
      JsonNode node = parseJson(data);
      this.setJsonNode(node);
      if (node != null) {
        result = StringUtil.length(data);
      }
      else {
        result = -1;
      }
    }
    return result;
  }
  
  @Override
  public int findAll(Finder finder, String data, int pos, Object context, Object globalContext) {
    int idx2 = this.findNext(finder, data, pos, context, globalContext);
    if (idx2 != -1) {
      Object newContextMap = createContainer(context);
      setValue(newContextMap);
      Object sourceObj = getJsonNode().getValue();
      // Example: if the parent's node is a three-element list, applyChildren runs with 0, 1 and 2.
      // A child with context "object" then creates a new map on each pass, and its listener pushes
      // that map into this finder's container.
      if (sourceObj instanceof java.util.ArrayList) {
        java.util.List list = getJsonNode().asList();
        for (int i = 0; i < list.size(); i++) {
          applyChildren(data, idx2, context, i, globalContext);
        }
      }
      else {
        applyChildren(data, idx2, context, -1, globalContext);
      }
      notifyListener(context);
    }
    // The data length is returned whatever the parse result. A failed parse shows only through the
    // error message and a null node.
    return StringUtil.length(data);
  }
  
  //extracts the actual field from data for an input context
  @Override
  public String extractValue(String path) {
    // The path is queried relative to this finder's selected node. A missing value gives null,
    // which lets resolveValue fall back to ancestor finders.
    JsonNode jn = this.getJsonNode().select(path);
    Object value = jn.getValue();
    String result;
    if (value == null) {
    	System.out.println("value == null");
    }
    if (value != null) {
    	result = value.toString();
    }
    else {
    	result = null;
    }
    return result;
  }
  
  public JsonNode parseJson(String data) {
    JsonNode node;
    Object obj;
    if (this.getCsv()) {
      obj = app.core.CsvParser.parseCsv(data);
    }
    else {
      obj = app.core.JsonConverter.deserialize(data);      
    }
    if (obj != null) {
      // The query is applied right after parsing, so a root finder's node is already narrowed
      // before any child reads it.
      node = new JsonNode(obj).select(this.getQuery());
    }
    else {
      String msg = String.format("Couldn't parse %s", this.getCsv() ? "CSV": "JSON");
      setErrorMessage(msg);
      node = null;
    }  
    return node;
  }
  
  public boolean getCsv() {
    return csv;
  }
  
  public int getIndex() {
    return index;
  }
  
  public JsonFinder getParentFinder() {
    return parentFinder;
  }
  
  public String getQuery() {
    return this.query;
  }

}
