/*
 * Cancellation token for one mail request. Work calls check() between steps and registers its
 * blocking connection with watch(). cancel() sets the flag and then closes that connection, so a
 * thread blocked in I/O is released by the close.
 */
package com.ralsatix.app;

final class MailDirectOperation {
  private Resource active;
  private boolean cancelled;
  BodyListener bodyListener;

  interface BodyListener { void ready(MailDirectData.Detail detail) throws Exception; }

  void publishBody(MailDirectData.Detail detail) throws Exception {
    check();
    BodyListener listener = bodyListener;
    if (listener != null) listener.ready(detail);
  }

  synchronized void check() throws MailDirectError {
    if (cancelled || Thread.currentThread().isInterrupted()) throw MailDirectError.cancelled();
  }

  synchronized void watch(Resource resource) throws MailDirectError {
    check();
    active = resource;
    if (cancelled) closeActive();
  }

  synchronized void unwatch(Resource resource) { if (active == resource) active = null; }

  void cancel() {
    synchronized (this) { cancelled = true; }
    closeActive();
  }

  private void closeActive() {
    Resource resource;
    // The resource is taken under the lock but closed outside it, so a slow close does not hold up
    // check() or watch(); close failures are ignored.
    synchronized (this) { resource = active; active = null; }
    if (resource != null) {
      try { resource.close(); } catch (Exception ignored) {}
    }
  }

  interface Resource { void close() throws Exception; }
}
