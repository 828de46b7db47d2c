/*
 * Delivers an outcome: either a T result, or an int code with a message.
 */
package app.res2;

public interface Callback<T> {
  public void onSuccess(T result);

  public void onFailure(int code, String msg);
}
