package app.ui;

/**
 * Holds int constants only. Being abstract, it is not instantiated directly.
 */
public abstract class ResourceIds {
   public static final int FIRST = 2131951904;
   public static final int SECOND = 2131951905;
   public static final int THIRD = 2131951929;
}
