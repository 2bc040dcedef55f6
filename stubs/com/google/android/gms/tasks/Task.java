// Stand-in for Google Play services' Task: the real library can't be had here. See README.
package com.google.android.gms.tasks;

/** A finished piece of work: the stand-ins here only hand out tasks that are already complete. */
public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  /** Calls the listener with the result, which is already there. */
  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    // Runs the listener at once on this thread; Play services posts it to the main thread.
    listener.onSuccess(result);
    return this;
  }
}
