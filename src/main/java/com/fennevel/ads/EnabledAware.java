/*
 * Lets a factory switch a displayer on or off.
 */
package com.fennevel.ads;

public interface EnabledAware {
    public void setEnabled(boolean enabled);
}
