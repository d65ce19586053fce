// Stand-in for the ox.cads library: a linearizability tester. Workers record their operations
// in a GenericThreadLog; the tester merges the logs into one history and searches it for a
// linearization against an immutable sequential specification. One search serves every tester:
// JIT or WG, as a tree (no memory) or a graph (each configuration expanded once).
package ox.cads.testing

import java.util.concurrent.atomic.{AtomicInteger, AtomicReference}
import scala.collection.mutable.{ArrayBuffer, ListBuffer}

/** One operation of the history: invoked at time inv, returned result at time ret. */
private[testing] class Op[S](val thread: Int, val msg: String, val inv: Int, val result: Any,
                             val ret: Int, val seqOp: S => (Any, S))

/** The log of worker me, which operates on concObj; clock is shared by all the workers. */
class GenericThreadLog[S, C] private[testing] (me: Int, concObj: C, clock: AtomicInteger) {
  private[testing] val ops = new ArrayBuffer[Op[S]]

  /** Run concOp on the concurrent object and log it, with its time of invocation and of
    * return; seqOp gives the result the specification expects, and its next state. */
  def apply[A](concOp: C => A, msg: String)(seqOp: S => (A, S)): Unit = {
    val inv = clock.getAndIncrement
    val result = concOp(concObj)
    ops += new Op(me, msg, inv, result, clock.getAndIncrement, seqOp)
  }
}

/** The search for a linearization of ops from seqObj. The times of ops are 0 until 2*ops.size,
  * each used once. A configuration is an event index, a spec state and the set of operations
  * linearized but not yet returned. At the return of an operation not yet linearized, JIT
  * linearizes pending operations until that one is; WG may also do so at an invocation, after
  * it has tried advancing past it. */
private[testing] class Search[S](seqObj: S, ops: Array[Op[S]], wg: Boolean, graph: Boolean) {
  /** sleep: in a tree search, the steps that an earlier branch has covered (see apply). */
  private case class Config(i: Int, s: S, lin: Set[Int], sleep: Set[Int] = Set())

  private val n = 2*ops.size
  /** The operation of each event. */
  private val opAt = new Array[Int](n)
  for(o <- ops.indices){ opAt(ops(o).inv) = o; opAt(ops(o).ret) = o }
  /** The operations invoked before each event and not returned before it, oldest first. */
  private val pending = new Array[List[Int]](n)
  private var current = List[Int]()
  for(i <- 0 until n){
    val o = opAt(i); pending(i) = current
    current = if(ops(o).inv == i) current :+ o else current.filter(_ != o)
  }

  private def fits(o: Int, s: S) = ops(o).seqOp(s)._1 == ops(o).result

  /** Whether q and o give the same results and the same state in either order from s. */
  private def commute(q: Int, o: Int, s: S) = {
    val (rq, sq) = ops(q).seqOp(s); val (ro, so) = ops(o).seqOp(s)
    val (ro1, sqo) = ops(o).seqOp(sq); val (rq1, soq) = ops(q).seqOp(so)
    rq == rq1 && ro == ro1 && sqo == soq
  }

  /** Whether pending operations may be linearized at event i, given lin. */
  private def mayLinearize(i: Int, lin: Set[Int]) =
    i < n && (if(ops(opAt(i)).inv == i) wg else !lin(opAt(i)))

  /** Whether steps u and t (-1 to advance, else the operation linearized) from c can be swapped
    * and reach the same configuration. */
  private def independent(u: Int, t: Int, c: Config) = {
    val o = opAt(c.i)
    if(u < 0) mayLinearize(c.i+1, c.lin-o) else t < 0 || u != o && t != o && commute(u, t, c.s)
  }

  /** 1 if a linearization is found, -1 if there is none, 0 if stopped first. */
  def apply(stopped: => Boolean): Int = {
    // An explicit stack, so that long histories cannot overflow the thread's stack.
    val stack = new java.util.ArrayDeque[Config]; stack.push(Config(0, seqObj, Set()))
    val seen = new java.util.HashSet[Config]
    while(!stack.isEmpty){
      if(stopped) return 0
      val c = stack.pop()
      if(c.i == n) return 1
      if(!graph || seen.add(c)){
        val o = opAt(c.i); val isInv = ops(o).inv == c.i
        // The steps from c, in the order tried: -1 advances past event c.i, q >= 0 linearizes q.
        // At an invocation, advancing is tried before linearizing any pending operation.
        val steps = new ListBuffer[(Int, Config)]
        if(isInv || c.lin(o)) steps += ((-1, Config(c.i+1, c.s, c.lin-o)))
        if(isInv && wg || !isInv && !c.lin(o)){
          // At a return, the returning operation is tried last. Another operation that commutes
          // with it is left pending: linearizing it later reaches the same configurations.
          val oFits = !isInv && fits(o, c.s)
          val candidates = if(isInv) pending(c.i) else pending(c.i).filter(_ != o) :+ o
          for(q <- candidates; if !c.lin(q) && !(oFits && q != o && commute(q, o, c.s))){
            val (result, s1) = ops(q).seqOp(c.s)
            if(result == ops(q).result) steps += ((q, Config(c.i, s1, c.lin+q)))
          }
        }
        // A tree search takes no step in c.sleep, and passes on to each branch the steps that
        // earlier branches took and that are independent of its own: those paths are covered.
        var covered = c.sleep; val next = new ListBuffer[Config]
        for((t, child) <- steps; if !c.sleep(t)){
          next += (if(graph) child else child.copy(sleep = covered.filter(independent(_, t, c))))
          covered += t
        }
        next.reverseIterator.foreach(stack.push)
      }
    }
    -1
  }

  def printHistory() = for(i <- 0 until n){
    val op = ops(opAt(i))
    if(op.inv == i) println(op.thread+" invokes "+op.msg)
    else println(op.thread+" returns from "+op.msg+": "+op.result)
  }
}

/** Runs worker(me, log) for each me in 0 until p on its own thread, then searches the history
  * with each of searches (wg, graph); with several, they compete on their own threads and the
  * first answer wins. */
class LinearizabilityTester[S, C] private (
  seqObj: S, concObj: C, p: Int, worker: (Int, GenericThreadLog[S, C]) => Unit,
  searches: List[(Boolean, Boolean)]) {

  /** A positive number if the history is linearizable; else it prints the history and gives a
    * negative number. */
  def apply(): Int = {
    val clock = new AtomicInteger
    val logs = Array.tabulate(p)(new GenericThreadLog[S, C](_, concObj, clock))
    val workers = for(me <- 0 until p) yield new Thread{ override def run = worker(me, logs(me)) }
    workers.foreach(_.start); workers.foreach(_.join)
    val ops = logs.flatMap(_.ops)
    val made = searches.map{ case (wg, graph) => new Search(seqObj, ops, wg, graph) }
    val answer = new AtomicInteger; val failure = new AtomicReference[Throwable]
    val threads = made.map(search => new Thread{
      override def run = try{
        val r = search(answer.get != 0); if(r != 0) answer.compareAndSet(0, r)
      } catch{ case e: Throwable => failure.compareAndSet(null, e) }
    })
    threads.foreach(_.start); threads.foreach(_.join)
    // No search finished: pass on what stopped them, such as running out of memory.
    if(answer.get == 0) throw failure.get
    if(answer.get < 0) made.head.printHistory()
    answer.get
  }
}

object LinearizabilityTester {
  private type Worker[S, C] = (Int, GenericThreadLog[S, C]) => Unit

  def JITGraph[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    new LinearizabilityTester(seqObj, concObj, p, worker, List((false, true)))

  def JITTree[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    new LinearizabilityTester(seqObj, concObj, p, worker, List((false, false)))

  def WGGraph[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    new LinearizabilityTester(seqObj, concObj, p, worker, List((true, true)))

  def WGTree[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    new LinearizabilityTester(seqObj, concObj, p, worker, List((true, false)))

  /** JIT tree and JIT graph searches in competition. */
  def JITJITComp[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    new LinearizabilityTester(seqObj, concObj, p, worker, List((false, false), (false, true)))

  /** The queue tester: in this stand-in it runs the JIT graph search. */
  def QLT[S, C](seqObj: S, concObj: C, p: Int, worker: Worker[S, C], iters: Int) =
    JITGraph(seqObj, concObj, p, worker, iters)
}
