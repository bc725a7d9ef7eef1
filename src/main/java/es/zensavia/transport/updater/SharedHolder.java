package es.zensavia.transport.updater;

import java.util.concurrent.locks.ReentrantLock;

final class SharedHolder {
  private static final ReentrantLock lock = new ReentrantLock();
  private static final Updater instance = new Updater((byte)0);

  static Updater getInstance() {
    return instance;
  }

  /** The one lock that keeps the timer's pipelines and the update command apart. */
  static ReentrantLock lock() {
    return lock;
  }
}
