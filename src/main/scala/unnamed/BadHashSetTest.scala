/*
 * Repeatedly tests a chosen concurrent set for linearizability, using items whose hashes collide
 * heavily. Each repetition builds a fresh concurrent set and an empty immutable Scala Set as the
 * sequential model. It then runs p workers that log random contains, add and remove calls, each
 * paired with a sequential function giving the expected result and next state. The JIT-graph
 * tester checks the logged history, and the loop stops after reps runs or on the first failure.
 * The total time is printed at the end.
 */
package unnamed

import ox.cads.collection.{CoarseListSet, CollisionResistantLazySkipList,
  CollisionResistantLockFreeSkipList, FineListSet, LazyListSet,
  LockFreeListSet, LockFreeSkipList, OptimisticListSet}
import ox.cads.testing._

/** Object to test a Set for linearizability.
  * @param iters the number of iterations of each worker thread.*/
object BadHashSetTest{
  /**
   * Mutable so that --iters can override it before any test runs, since worker reads it on each
   * repetition.
   */
  var iters = 200

  /**
   * Shadows String so every set element here is a BadHashString; main names java.lang.String
   * explicitly for its arguments.
   */
  type String = BadHashString

  /** The range of items being used. */
  val MaxItem = 8

  /** Probabilities of the three different operations.  Should sum to 1. */
  val (readProb, addProb, delProb) = (0.4, 0.3, 0.3)

  val p = 4 // Number of threads

  /* ***** The three methods on sequential sets. */

  def seqContains(item: String)(s: Set[String]) = (s.contains(item), s)

  /**
   * Reports true only when the item was absent, e.g. adding "3" to Set("3") gives (false,
   * Set("3")).
   */
  def seqAdd(item: String)(s: Set[String]) = (!s.contains(item), s+item)

  def seqRemove(item: String)(s: Set[String]) = (s.contains(item), s-item)

  /** The worker threads. */
  def worker(me: Int, 
             log: GenericThreadLog[Set[String], ox.cads.collection.Set[String]]) = {
    val random = new scala.util.Random()
    for(i <- 0 until iters){
      // Items are the texts "0" to "7"; a fresh object is built each time, so matching relies on
      // BadHashString equality.
      val item = new BadHashString(random.nextInt(MaxItem).toString)
      // With 0.4/0.3/0.3, a draw below 0.4 is contains, below 0.7 is add, otherwise remove; e.g.
      // 0.55 is add.
      val rand = random.nextFloat()
      if(rand<readProb) log(_.contains(item), 
                            "contains "+item)(seqContains(item))
      else if(rand<readProb+addProb) log(_.add(item), 
                                         "add "+item)(seqAdd(item))
      else log(_.remove(item), "remove "+item)(seqRemove(item))
    }
  }

  /* ********* The main method, to repeatedly call tester */

  val usage = 
  ("""|scala -J-Xmx10g SetTest [--reps n | --untilError] [--iters n] 
     |[--fine | --optimistic | --lazy | --lockFree | --lazySkipList """+
  """| --lockFreeSkipList]""").stripMargin

  def main(args: Array[java.lang.String]) = {
    // Number of repetitions and type of list
    var reps = 5000; var setType = "coarse"; var timing = false; 
    // Process command line arguments
    var i = 0
    while(i < args.length){
      args(i) match{
        case "--timing" => timing = true; i += 1
        // Consumes the following argument as the value.
        case "--iters" => iters = args(i+1).toInt; i += 2 
        case "--reps" => reps = args(i+1).toInt; i += 2
        // reps of -1 is never reached by r, so repetitions continue until a test fails.
        case "--untilError" => reps = -1; i += 1
        case "--fine" => setType = "fine"; i += 1
        case "--optimistic" => setType = "optimistic"; i += 1
        case "--lazy" => setType = "lazy"; i += 1
        case "--lockFree" => setType = "lockFree"; i += 1
        case "--lazySkipList" => setType = "lazySkipList"; i += 1
        case "--collisionResistantLazySkipList" => 
          setType = "collisionResistantLazySkipList"; i += 1
        case "--collisionResistantLockFreeSkipList" => 
          setType = "collisionResistantLockFreeSkipList"; i += 1
        case "--lockFreeSkipList" => setType = "lockFreeSkipList"; i += 1
        case "--lockFreeSkipListFaulty" => setType = "lockFreeSkipListFaulty"; 
          i += 1
        case _ => sys.error(usage)
      }
    }

    // Run tester repeatedly
    val t0 = System.nanoTime()
    var r = 0; var done = false
    while(r!=reps && !done){
      val seqSet = Set[String]()
      val set = setType match{
        case "coarse" => new CoarseListSet[String]
        case "fine" => new FineListSet[String]
        case "optimistic" => new OptimisticListSet[String]
        case "lazy" => new LazyListSet[String]
        case "lockFree" => new LockFreeListSet[String]
        case "lazySkipList" => new LazySkipList[String]
        case "lockFreeSkipListFaulty" => new LockFreeSkipListFaulty[String]
        case "collisionResistantLazySkipList" => 
          new CollisionResistantLazySkipList[String]
        case "collisionResistantLockFreeSkipList" => 
          new CollisionResistantLockFreeSkipList[String]
        case "lockFreeSkipList" => new LockFreeSkipList[String]
        case _ => sys.error("bad set type")
      }
      val tester = 
        LinearizabilityTester.JITGraph(
          seqSet, set, p, worker, iters)
      // A negative result from the tester marks a non-linearizable history and ends the loop.
      done = tester() < 0
      if(r%50==0 && !timing) print(".")
      r += 1
    }
    val t1 = System.nanoTime()
    // In timing mode the raw nanoseconds are printed; otherwise milliseconds after the progress
    // dots.
    if(timing) println(t1-t0) else println("\n"+(t1-t0)/1000000)
  }
}
