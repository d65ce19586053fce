/*
 * Wraps a string, comparing by text but hashing into at most three values.
 */
package unnamed

class BadHashString(val s: String){
  override def toString = s
  override def equals(other: Any) = 
    other match{ case bhs: BadHashString => s == bhs.s }
  override def hashCode = s.hashCode%2
}
