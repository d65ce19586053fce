package unnamed

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.locks.ReentrantLock

import ox.cads.collection.Set

/** A lazy skip list. Each node has a lock and `marked` and `fullyLinked` flags; add and remove
  * lock the predecessors and validate them after locking; contains is wait-free. Items are
  * ordered and told apart by their hashCode, so two items with one hash count as one. */
class LazySkipList[A] extends Set[A] {
  private val MaxLevel = 16

  private class Node(val key: Long, val item: A, val topLevel: Int) {
    val next = new AtomicReferenceArray[Node](topLevel+1)
    val lock = new ReentrantLock
    @volatile var marked = false
    @volatile var fullyLinked = false
  }

  // Keys are hashCodes widened to Long, so no item's key equals a sentinel's.
  private val tail = new Node(Long.MaxValue, null.asInstanceOf[A], MaxLevel)
  private val head = new Node(Long.MinValue, null.asInstanceOf[A], MaxLevel)
  for(l <- 0 to MaxLevel) head.next.set(l, tail)

  /** A level from 0 to MaxLevel, each level half as likely as the one below. */
  private def randomLevel = {
    var l = 0
    while(l < MaxLevel && ThreadLocalRandom.current.nextBoolean) l += 1
    l
  }

  /** Set preds(l) and succs(l) to the nodes either side of key at each level l; the highest
    * level at which a node with key was found, or -1. */
  private def find(key: Long, preds: Array[Node], succs: Array[Node]): Int = {
    var found = -1; var pred = head; var l = MaxLevel
    while(l >= 0){
      var curr = pred.next.get(l)
      while(key > curr.key){ pred = curr; curr = pred.next.get(l) }
      if(found == -1 && key == curr.key) found = l
      preds(l) = pred; succs(l) = curr; l -= 1
    }
    found
  }

  /** Lock preds(0..top), one level at a time, while each is valid: unmarked, and followed at its
    * level by the unmarked succs(l), or by succ if given. The highest level locked, and whether
    * all were valid. */
  private def lockPreds(preds: Array[Node], succs: Array[Node], top: Int, succ: Node = null) = {
    var l = 0; var valid = true
    while(valid && l <= top){
      val pred = preds(l); val s = if(succ == null) succs(l) else succ
      pred.lock.lock()
      valid = !pred.marked && (pred.next.get(l) eq s) && ((s eq succ) || !s.marked)
      l += 1
    }
    (l-1, valid)
  }

  private def unlock(preds: Array[Node], highest: Int) =
    for(l <- 0 to highest) preds(l).lock.unlock()

  def contains(x: A): Boolean = {
    val succs = new Array[Node](MaxLevel+1)
    val l = find(x.hashCode, new Array[Node](MaxLevel+1), succs)
    l != -1 && succs(l).fullyLinked && !succs(l).marked
  }

  def add(x: A): Boolean = {
    val key = x.hashCode.toLong; val topLevel = randomLevel
    val preds, succs = new Array[Node](MaxLevel+1)
    var result: Option[Boolean] = None
    while(result.isEmpty){
      val lFound = find(key, preds, succs)
      if(lFound != -1){
        val found = succs(lFound)
        // A marked node is being removed: try again once it is gone.
        if(!found.marked){ while(!found.fullyLinked){}; result = Some(false) }
      }
      else{
        val (highest, valid) = lockPreds(preds, succs, topLevel)
        try{
          if(valid){
            val node = new Node(key, x, topLevel)
            for(l <- 0 to topLevel) node.next.set(l, succs(l))
            for(l <- 0 to topLevel) preds(l).next.set(l, node)
            node.fullyLinked = true; result = Some(true)
          }
        } finally unlock(preds, highest)
      }
    }
    result.get
  }

  def remove(x: A): Boolean = {
    val key = x.hashCode.toLong
    val preds, succs = new Array[Node](MaxLevel+1)
    var victim: Node = null; var isMarked = false
    var result: Option[Boolean] = None
    while(result.isEmpty){
      val lFound = find(key, preds, succs)
      if(lFound != -1) victim = succs(lFound)
      if(isMarked || lFound != -1 && victim.fullyLinked && victim.topLevel == lFound &&
         !victim.marked){
        if(!isMarked){
          victim.lock.lock()
          if(victim.marked){ victim.lock.unlock(); result = Some(false) }
          else{ victim.marked = true; isMarked = true }
        }
        if(isMarked){
          val (highest, valid) = lockPreds(preds, succs, victim.topLevel, victim)
          try{
            if(valid){
              for(l <- victim.topLevel to 0 by -1) preds(l).next.set(l, victim.next.get(l))
              victim.lock.unlock(); result = Some(true)
            }
          } finally unlock(preds, highest)
        }
      }
      else result = Some(false)
    }
    result.get
  }
}
