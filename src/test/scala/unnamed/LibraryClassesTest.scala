package unnamed

import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._

/** The first commit's library classes, used from one thread (and SHCQueue from two). */
class LibraryClassesTest {
  @Test def shardedMapOperations(): Unit = {
    val map = new LockFreeReadShardedMapFaulty[Int, String]
    assertEquals("X", map.getOrElse(1, "X"))
    assertEquals("a", map.getOrElseUpdate(1, "a"))
    assertEquals("a", map.getOrElseUpdate(1, sys.error("op evaluated for a present key")))
    map.update(1, "b"); assertEquals("b", map.getOrElse(1, "X"))
    map.delete(1); assertEquals("X", map.getOrElse(1, "X"))
    // A deleted key added again, by either kind of write.
    assertEquals("c", map.getOrElseUpdate(1, "c"))
    map.delete(1); map.update(1, "d"); assertEquals("d", map.getOrElse(1, "X"))
  }

  @Test def shardedMapResizesAShard(): Unit = {
    val map = new LockFreeReadShardedMapFaulty[Int, String]
    // 40 keys in one shard, more than twice its initial threshold of 9.
    val keys = Iterator.from(0).filter(map.hash(_) >>> 24 == map.hash(0) >>> 24).take(40).toList
    for(k <- keys) map.update(k, "v"+k)
    map.delete(keys.head)
    for(k <- keys.tail) assertEquals("v"+k, map.getOrElse(k, "X"))
    assertEquals("X", map.getOrElse(keys.head, "X"))
  }

  @Test(timeout = 5000) def shcQueueIsFifoAcrossTheWrap(): Unit = {
    val q = new SHCQueue[Int](3)
    // Two items a round, so a round's items straddle the end of the array in rounds 1 and 4.
    for(round <- 0 until 6){
      q.enqueue(2*round); q.enqueue(2*round+1)
      assertEquals(Some(2*round), q.dequeue); assertEquals(Some(2*round+1), q.dequeue)
      assertEquals(None, q.dequeue)
    }
  }

  @Test def shcQueueIsFifoBetweenTwoThreads(): Unit = {
    val q = new SHCQueue[Int](4); val n = 300
    val got = new java.util.concurrent.ConcurrentLinkedQueue[Int]
    def daemon(body: => Unit) = {
      val t = new Thread{ override def run = body }; t.setDaemon(true); t.start; t
    }
    daemon(for(i <- 0 until n) q.enqueue(i))
    // A dequeuer that missed an item would loop for ever, so wait a few seconds at most.
    daemon(while(got.size < n) q.dequeue.foreach(got.add(_))).join(5000)
    assertEquals((0 until n).toList, got.asScala.toList)
  }

  @Test def undoableMapUndoesEachCall(): Unit = {
    val map = new UndoableMap[Int, String]
    map.update(1, "a")
    def check(op: => Unit) = { op; map.undo(); assertEquals("a", map.getOrElse(1, "X"))
                               assertEquals("X", map.getOrElse(2, "X")) }
    check(map.getOrElse(1, "X"))
    check(map.getOrElseUpdate(1, "b")); check(map.getOrElseUpdate(2, "b"))
    check(map.update(1, "b")); check(map.update(2, "b"))
    check(map.delete(1)); check(map.delete(2))
  }

  @Test def undoableQueueUndoesEachCall(): Unit = {
    val q = new UndoableQueue[Int]
    q.enqueue(1); q.enqueue(2)
    q.enqueue(3); q.undo(); assertEquals("<1,2>", q.toString)
    assertEquals(Some(1), q.dequeue()); q.undo(); assertEquals("<1,2>", q.toString)
    q.dequeue(); q.dequeue(); assertEquals(None, q.dequeue()); q.undo()
    q.undo(); assertEquals("<2>", q.toString)
    // The slot of the undone enqueue is used again.
    q.enqueue(4); assertEquals("<2,4>", q.toString)
  }
}
