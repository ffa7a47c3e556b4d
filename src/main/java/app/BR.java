/*
 * Integer ids that setVariable uses to name a binding variable; _all means every property.
 */
package app;

public class BR {
  public static final int _all = 0;

  public static final int content = 1;

  public static final int flowState = 2;

  public static final int handler = 3;

  public static final int item = 4;

  public static final int viewModel = 5;
}
