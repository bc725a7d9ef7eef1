package es.zensavia.transport.updater;

final class SharedHolder {
  private static final d_2 instance = new d_2((byte)0);

  static d_2 getInstance() {
    return instance;
  }
}
