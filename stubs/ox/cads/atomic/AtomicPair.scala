// Stand-in for the ox.cads library: AtomicPair, a pair of values read and compared-and-set as
// one, held in an AtomicReference.
package ox.cads.atomic

import java.util.concurrent.atomic.AtomicReference

class AtomicPair[A, B](a: A, b: B) {
  private val pair = new AtomicReference((a, b))

  /** The current pair, read atomically. */
  def get: (A, B) = pair.get

  /** Set the pair to update iff it equals expected component by component (==). */
  def compareAndSet(expected: (A, B), update: (A, B)): Boolean = {
    var current = pair.get; var done = false
    // Retry while the pair, though changed since it was read, still equals expected.
    while(!done && current._1 == expected._1 && current._2 == expected._2){
      done = pair.compareAndSet(current, update); current = pair.get
    }
    done
  }
}
