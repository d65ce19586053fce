/*
 * Holds one Int, starting at 0, set by write and returned by read.
 */
package unnamed

class Variable {
  private[this] var value = 0
  def write(v: Int) {
    value = v
  }
  def read: Int = value
}
