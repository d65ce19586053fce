/*
 * Runs MapLinTest on the sharded map with each tester, and checks the two command-line programs.
 * MapTest must accept the experiments' flags and end its output with a time. Each queue tester
 * must pass a ConcurrentLinkedQueue, and an unknown flag must fail with the usage text.
 */
package unnamed

import org.junit.Assert._
import org.junit.Test

/** MapLinTest, and the programs MapTest and QueueTest that the experiments start. */
class ProgramsTest {
  /**
   * A small run: 100 operations per worker, 5 runs, keys from 0 until 5, and no progress dots.
   * Applying it gives true iff an error was found.
   */
  def mapLinTest(p: Int, tester: String) =
    new MapLinTest(WGSample.makeDatum, "X", p, 100, 5, 5, "Sharded", tester, true, false)

  @Test def eachTesterPassesTheMapOnOneWorker(): Unit =
    for(tester <- List("WGTree", "JITTree", "JIT-JIT-Comp")) assertFalse(tester, mapLinTest(1, tester)())

  @Test(expected = classOf[RuntimeException])
  def unknownTesterIsRefused(): Unit = mapLinTest(1, "Tree")()

  /** What the program prints to standard output. */
  def output(run: => Unit) = {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out)(run); out.toString.trim
  }

  @Test def mapTestAcceptsTheExperimentsFlagsAndPrintsTheTime(): Unit = {
    val out = output(MapTest.main(Array("--JIT-JIT-Comp", "--LockFreeReadShardedFaulty", "--LvdPWFaulty",
      "--maxKey", "2", "--timing", "--reps", "1", "-p", "2", "--iters", "100")))
    assertTrue(out, out.split("\n").last.toLong > 0)
  }

  @Test def queueTestersPassConcurrentLinkedQueue(): Unit = {
    // iters is a shared var of QueueTest, so it is set before makeTester builds any tester; each
    // worker then does 50 operations.
    QueueTest.iters = 50
    for(tester <- List("WGGraph", "JITGraph", "JIT-JIT-Comp", "QLT"))
      assertTrue(tester, QueueTest.makeTester(tester)() > 0)
  }

  @Test def badFlagsEndWithTheUsage(): Unit = {
    for((main, usage) <- List[(Array[String] => Unit, String)](
          (MapTest.main, MapTest.usage), (QueueTest.main, QueueTest.usage))){
      try{ main(Array("--bogus")); fail() }
      catch{ case e: RuntimeException => assertEquals(usage, e.getMessage) }
    }
  }
}
