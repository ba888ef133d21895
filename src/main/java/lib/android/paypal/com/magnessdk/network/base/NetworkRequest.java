/*
 * Base for requests that run as Runnables; enqueue passes the instance to the shared dispatcher's
 * executor.
 */
package lib.android.paypal.com.magnessdk.network.base;

public abstract class NetworkRequest implements Runnable {

  public String tag = "****MagnesRequest****";

  public void enqueue() {
    RequestDispatcher.getInstance().executor.execute(this);
  }

  public void onStart() {}

  public void onSuccess() {}

  public void onFailure() {}
}
