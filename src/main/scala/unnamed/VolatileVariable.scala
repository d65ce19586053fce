/*
 * Holds one Int, starting at zero, in a volatile field, so each write is visible to later reads on
 * other threads.
 */
package unnamed

class VolatileVariable extends Variable {
  @volatile
  private[this] var value = 0
  override def write(v: Int) {
    value = v
  }
  override def read: Int = value
}
