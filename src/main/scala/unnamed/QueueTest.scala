package unnamed

import java.util.concurrent.ConcurrentLinkedQueue
import scala.collection.immutable.Queue

import ox.cads.testing._

/** Tests a lock-free queue for linearizability: the program that QueueExperiment starts. */
object QueueTest{
  /** A var so that --iters can override it before any tester is built. */
  var iters = 200

  /** The probability that an operation is an enqueue; else it is a dequeue. */
  var enqueueProb = 0.5

  /** Enqueued items are chosen from 0 until MaxItem. */
  val MaxItem = 20

  val p = 4 // Number of threads

  type ConcQueue = ConcurrentLinkedQueue[Int]

  /* ***** The two operations on sequential queues. */

  def seqEnqueue(x: Int)(q: Queue[Int]) = (true, q.enqueue(x))

  def seqDequeue(q: Queue[Int]) =
    if(q.isEmpty) (None, q) else{ val (x, q1) = q.dequeue; (Some(x), q1) }

  /** The worker threads. */
  def worker(me: Int, log: GenericThreadLog[Queue[Int], ConcQueue]) = {
    val random = new scala.util.Random()
    for(i <- 0 until iters){
      if(random.nextFloat() < enqueueProb){
        val x = random.nextInt(MaxItem)
        log(_.add(x), "enqueue "+x)(seqEnqueue(x))
      }
      // Polled as a queue of Any, so that an empty queue's null is not unboxed to 0.
      else log(q => Option(q.asInstanceOf[java.util.Queue[Any]].poll()), "dequeue")(seqDequeue)
    }
  }

  val usage =
  """|scala -J-Xmx12g unnamed.QueueTest [--reps n] [--iters n] [--timing] [--enqueueProb x]
     |[--WGGraph | --JITGraph | --JIT-JIT-Comp | --QLT]""".stripMargin

  /** A tester of the type named, on a fresh sequential and concurrent queue. */
  def makeTester(testerType: String) = {
    val (seqQueue, queue) = (Queue[Int](), new ConcQueue)
    testerType match{
      case "WGGraph" => LinearizabilityTester.WGGraph(seqQueue, queue, p, worker, iters)
      case "JITGraph" => LinearizabilityTester.JITGraph(seqQueue, queue, p, worker, iters)
      case "JIT-JIT-Comp" => LinearizabilityTester.JITJITComp(seqQueue, queue, p, worker, iters)
      case "QLT" => LinearizabilityTester.QLT(seqQueue, queue, p, worker, iters)
    }
  }

  def main(args: Array[String]) = {
    var reps = 5000; var testerType = "JITGraph"; var timing = false
    // Process command line arguments
    var i = 0
    while(i < args.length){
      args(i) match{
        case "--timing" => timing = true; i += 1
        case "--iters" => iters = args(i+1).toInt; i += 2
        case "--reps" => reps = args(i+1).toInt; i += 2
        case "--enqueueProb" => enqueueProb = args(i+1).toDouble; i += 2
        case "--WGGraph" => testerType = "WGGraph"; i += 1
        case "--JITGraph" => testerType = "JITGraph"; i += 1
        case "--JIT-JIT-Comp" => testerType = "JIT-JIT-Comp"; i += 1
        case "--QLT" => testerType = "QLT"; i += 1
        case _ => sys.error(usage)
      }
    }

    // Run tester repeatedly
    val t0 = System.nanoTime()
    var r = 0; var done = false
    while(r!=reps && !done){
      done = makeTester(testerType)() < 0
      if(r%50==0 && !timing) print(".")
      r += 1
    }
    val t1 = System.nanoTime()
    if(timing) println(t1-t0) else println("\n"+(t1-t0)/1000000)
  }
}
