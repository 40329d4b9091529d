/*
 * Contract for an item that can be active, checked, toggled and reset.
 */
package app.data2;

public interface Selectable {
	boolean isActive();
	boolean isChecked();
	void toggle();
	void reset();
}
