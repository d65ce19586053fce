package unnamed

import scala.util.Random

import ox.cads.collection.HashMap
import ox.cads.testing._

/** Tests a concurrent map from Int to String for linearizability against an immutable Map.
  * @param makeDatum makes a datum from maxKey and the worker's random number generator.
  * @param default the default of getOrElse.
  * @param p the number of worker threads.
  * @param iters the number of operations of each worker per run.
  * @param reps the number of runs; -1 for until an error is found.
  * @param maxKey keys are chosen from 0 until maxKey.
  * @param concMapType the map to test.
  * @param tester the linearizability tester: "WGTree", "JITTree" or "JIT-JIT-Comp".
  * @param timing if true, no progress dots are printed.
  * @param verbose if true, the run in which an error is found is named. */
class MapLinTest(makeDatum: (Int, Random) => String, default: String, p: Int, iters: Int,
                 reps: Int, maxKey: Int, concMapType: String, tester: String,
                 timing: Boolean, verbose: Boolean) {
  type SeqMap = Map[Int, String]
  type ConcMap = HashMap[Int, String]

  /* ***** The four operations on sequential maps. */

  def seqGetOrElse(key: Int)(m: SeqMap) = (m.getOrElse(key, default), m)

  def seqGetOrElseUpdate(key: Int, datum: String)(m: SeqMap) = m.get(key) match{
    case Some(d) => (d, m)
    case None => (datum, m+(key -> datum))
  }

  def seqUpdate(key: Int, datum: String)(m: SeqMap) = ((), m+(key -> datum))

  def seqDelete(key: Int)(m: SeqMap) = ((), m-key)

  /** The worker threads: each operation, on a random key, is equally likely. */
  def worker(me: Int, log: GenericThreadLog[SeqMap, ConcMap]) = {
    val random = new Random()
    for(i <- 0 until iters){
      val key = random.nextInt(maxKey)
      random.nextInt(4) match{
        case 0 => log(_.getOrElse(key, default), "getOrElse "+key)(seqGetOrElse(key))
        case 1 =>
          val datum = makeDatum(maxKey, random)
          log(_.getOrElseUpdate(key, datum), "getOrElseUpdate "+key+" "+datum)(
            seqGetOrElseUpdate(key, datum))
        case 2 =>
          val datum = makeDatum(maxKey, random)
          log(_.update(key, datum), "update "+key+" "+datum)(seqUpdate(key, datum))
        case 3 => log(_.delete(key), "delete "+key)(seqDelete(key))
      }
    }
  }

  /** Run the tests; whether an error was found. */
  def apply(): Boolean = {
    var r = 0; var done = false
    while(r!=reps && !done){
      val seqMap: SeqMap = Map()
      val map: ConcMap = concMapType match{
        case "Sharded" | "LockFreeReadShardedFaulty" | "LvdPWFaulty" =>
          new LockFreeReadShardedMapFaulty[Int, String]
        case _ => sys.error("bad map type")
      }
      val linTester = tester match{
        case "WGTree" => LinearizabilityTester.WGTree(seqMap, map, p, worker, iters)
        case "JITTree" => LinearizabilityTester.JITTree(seqMap, map, p, worker, iters)
        case "JIT-JIT-Comp" => LinearizabilityTester.JITJITComp(seqMap, map, p, worker, iters)
        case _ => sys.error("bad tester")
      }
      done = linTester() < 0
      if(done && verbose) println("Error found in run "+r)
      if(r%50==0 && !timing) print(".")
      r += 1
    }
    done
  }
}
