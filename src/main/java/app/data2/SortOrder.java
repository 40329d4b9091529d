/*
 * Sort direction choices: none, ascending or descending.
 */
package app.data2;

public enum SortOrder {
	NoSort, Asc, Desc
}
