/*
 * Checks both skip lists against the set rules from one thread. Then it tests LazySkipList for
 * linearizability with four workers, and checks that the tester finds a non-linearizable history
 * when the items are BadHashStrings.
 */
package unnamed

import org.junit.Assert._
import org.junit.Test
import ox.cads.collection.{Set => ConcSet}
import ox.cads.testing._

class SkipListTest {
  def setRules(set: ConcSet[Any]): Unit = {
    assertTrue(set.add(5)); assertFalse(set.add(5)); assertFalse(set.remove(6))
    // "0" and "2" have one hash, so they count as one item.
    assertTrue(set.add(new BadHashString("0"))); assertFalse(set.add(new BadHashString("2")))
    assertTrue(set.contains(new BadHashString("2")))
    // Enough items for several levels.
    for(x <- 100 until 1100) assertTrue(set.add(x))
    // Removing the even numbers from 100 until 1100 leaves the odd ones, so contains must be true
    // exactly for odd x.
    for(x <- 100 until 1100 by 2) assertTrue(set.remove(x))
    for(x <- 100 until 1100) assertEquals(x%2 == 1, set.contains(x))
    assertTrue(set.contains(5)); assertTrue(set.remove(5)); assertFalse(set.contains(5))
  }

  @Test def lazySkipListSetRules(): Unit = setRules(new LazySkipList[Any])

  @Test def lockFreeSkipListFaultySetRules(): Unit = setRules(new LockFreeSkipListFaulty[Any])

  @Test def lazySkipListIsLinearizable(): Unit = {
    def worker(me: Int, log: GenericThreadLog[Set[Int], ConcSet[Int]]) = {
      val random = new scala.util.Random()
      for(_ <- 0 until 200){
        val x = random.nextInt(8)
        random.nextInt(3) match{
          // Each spec case gives the expected result and the next set: add succeeds iff x was
          // absent, and remove succeeds iff x was present.
          case 0 => log(_.contains(x), "contains "+x)(s => (s(x), s))
          case 1 => log(_.add(x), "add "+x)(s => (!s(x), s+x))
          case 2 => log(_.remove(x), "remove "+x)(s => (s(x), s-x))
        }
      }
    }
    for(_ <- 0 until 20)
      assertTrue(LinearizabilityTester.JITGraph(Set[Int](), new LazySkipList[Int], 4, worker, 200)() > 0)
  }

  @Test def testerFindsTheCollisionErrorInLazySkipList(): Unit = {
    var found = false; var r = 0
    // Output is discarded because a failing tester prints the whole history. Up to 50 runs are
    // tried, since only some interleavings show the error.
    Console.withOut(new java.io.ByteArrayOutputStream){
      while(!found && r < 50){
        val tester = LinearizabilityTester.JITGraph(Set[BadHashString](),
          new LazySkipList[BadHashString], BadHashSetTest.p, BadHashSetTest.worker, BadHashSetTest.iters)
        found = tester() < 0; r += 1
      }
    }
    assertTrue(found)
  }
}
