/*
 * Holds two static opaque tints and a PriceFormatter scheme, set to PriceFormatter.instance when
 * constructed.
 */
package app.feed;

import android.graphics.Color;

public class ColorSettings {
  private static int upColor = Color.argb(255, 153, 242, 153);//towards green...
  private static int downColor = Color.argb(255, 242, 204, 204);//towards red/pink
  private PriceFormatter colorScheme;

  public ColorSettings(){
    setColorScheme(PriceFormatter.instance);
  }

  public void setColorScheme(PriceFormatter instance) {
    this.colorScheme = instance;
  }
}
