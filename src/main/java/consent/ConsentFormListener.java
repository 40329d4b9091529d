/*
 * Callback interface handed the ConsentFormLoader through onFormLoaded.
 */
package consent;

public interface ConsentFormListener {

  void onFormLoaded(ConsentFormLoader form);
}
