/*
 * Callback that runs a query on the given database wrapper and returns the rows that loadGroups
 * reads.
 */
package app.ui2;

import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;

interface TradeQuery 
{
  public SqliteResultSet query (SqliteWrapper db) ;
}
