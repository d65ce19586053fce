// Stand-in for the ox.cads library: the collection types that the project uses (Set, Queue,
// HashMap) and its eight sets, which all share one small lock-protected list set.
package ox.cads.collection

/** A concurrent set. */
trait Set[A] {
  /** Add x; true iff x was absent. */
  def add(x: A): Boolean
  /** Remove x; true iff x was present. */
  def remove(x: A): Boolean
  def contains(x: A): Boolean
}

/** A concurrent queue. */
trait Queue[A] {
  def enqueue(x: A): Unit
  def dequeue: Option[A]
}

/** A concurrent hash map. */
abstract class HashMap[A, B] {
  def getOrElse(key: A, default: => B): B
  def getOrElseUpdate(key: A, op: => B): B
  def update(key: A, datum: B): Unit
  def delete(key: A): Unit

  /** key's hashCode spread over all 32 bits, so that both the top and the low bits vary. */
  def hash(key: A): Int = key.hashCode * 0x9E3779B1
}

/** The one list set behind the stand-in sets: a list guarded by the set's lock. Items are told
  * apart by hashCode alone if byHash, else by ==. */
class ListSetStandIn[A](byHash: Boolean) extends Set[A] {
  private var items = List[A]()

  private def same(x: A)(y: A) = if(byHash) x.hashCode == y.hashCode else y == x

  def contains(x: A) = synchronized{ items.exists(same(x)) }

  def add(x: A) = synchronized{
    val absent = !items.exists(same(x)); if(absent) items ::= x; absent
  }

  def remove(x: A) = synchronized{
    val present = items.exists(same(x)); items = items.filterNot(same(x)); present
  }
}

class CoarseListSet[A] extends ListSetStandIn[A](true)
class FineListSet[A] extends ListSetStandIn[A](true)
class OptimisticListSet[A] extends ListSetStandIn[A](true)
class LazyListSet[A] extends ListSetStandIn[A](true)
class LockFreeListSet[A] extends ListSetStandIn[A](true)
class LockFreeSkipList[A] extends ListSetStandIn[A](true)
class CollisionResistantLazySkipList[A] extends ListSetStandIn[A](false)
class CollisionResistantLockFreeSkipList[A] extends ListSetStandIn[A](false)
