package unnamed

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicMarkableReference

import ox.cads.collection.Set

/** A lock-free skip list: links are AtomicMarkableReferences, a node is removed by marking its
  * links, and find snips out the marked nodes it passes. Items are ordered and told apart by
  * their hashCode.
  *
  * Faulty on purpose: remove also reports success when it finds the node already marked by
  * another thread, so two concurrent removes of one item can both return true. */
class LockFreeSkipListFaulty[A] extends Set[A] {
  private val MaxLevel = 16

  private class Node(val key: Long, val item: A, val topLevel: Int) {
    val next = Array.fill(topLevel+1)(new AtomicMarkableReference[Node](null, false))
  }

  // Keys are hashCodes widened to Long, so no item's key equals a sentinel's.
  private val tail = new Node(Long.MaxValue, null.asInstanceOf[A], MaxLevel)
  private val head = new Node(Long.MinValue, null.asInstanceOf[A], MaxLevel)
  head.next.foreach(_.set(tail, false))

  /** A level from 0 to MaxLevel, each level half as likely as the one below. */
  private def randomLevel = {
    var l = 0
    while(l < MaxLevel && ThreadLocalRandom.current.nextBoolean) l += 1
    l
  }

  /** Set preds(l) and succs(l) to the unmarked nodes either side of key at each level l,
    * snipping out marked nodes on the way; whether succs(0) holds key. */
  private def find(key: Long, preds: Array[Node], succs: Array[Node]): Boolean = {
    val marked = Array(false)
    var retry = true
    while(retry){
      retry = false
      var pred = head; var l = MaxLevel
      while(!retry && l >= 0){
        var curr = pred.next(l).getReference; var going = true
        while(!retry && going){
          var succ = curr.next(l).get(marked)
          while(!retry && marked(0)){
            // Snip out curr; if pred has changed, start again from the head.
            if(!pred.next(l).compareAndSet(curr, succ, false, false)) retry = true
            else{ curr = pred.next(l).getReference; succ = curr.next(l).get(marked) }
          }
          if(!retry){ if(curr.key < key){ pred = curr; curr = succ } else going = false }
        }
        if(!retry){ preds(l) = pred; succs(l) = curr; l -= 1 }
      }
    }
    succs(0).key == key
  }

  def contains(x: A): Boolean =
    find(x.hashCode, new Array[Node](MaxLevel+1), new Array[Node](MaxLevel+1))

  def add(x: A): Boolean = {
    val key = x.hashCode.toLong; val topLevel = randomLevel
    val preds, succs = new Array[Node](MaxLevel+1)
    var result: Option[Boolean] = None
    while(result.isEmpty){
      if(find(key, preds, succs)) result = Some(false)
      else{
        val node = new Node(key, x, topLevel)
        for(l <- 0 to topLevel) node.next(l).set(succs(l), false)
        // Linked at level 0, the node is in the set; the higher levels are shortcuts.
        if(preds(0).next(0).compareAndSet(succs(0), node, false, false)){
          var l = 1
          while(l <= topLevel){
            val succ = succs(l); val old = node.next(l).getReference
            // Once the node is marked for removal, its higher levels are left unlinked.
            if(node.next(l).isMarked) l = topLevel+1
            else if(((old eq succ) || node.next(l).compareAndSet(old, succ, false, false)) &&
                    preds(l).next(l).compareAndSet(succ, node, false, false)) l += 1
            else find(key, preds, succs)
          }
          result = Some(true)
        }
      }
    }
    result.get
  }

  def remove(x: A): Boolean = {
    val key = x.hashCode.toLong
    val preds, succs = new Array[Node](MaxLevel+1)
    if(!find(key, preds, succs)) false
    else{
      val victim = succs(0)
      // Mark the higher levels, top down, then the bottom one.
      for(l <- victim.topLevel to 1 by -1){
        while(!victim.next(l).isMarked){
          val succ = victim.next(l).getReference
          victim.next(l).compareAndSet(succ, succ, false, true)
        }
      }
      val marked = Array(false)
      var result: Option[Boolean] = None
      while(result.isEmpty){
        val succ = victim.next(0).get(marked)
        if(victim.next(0).compareAndSet(succ, succ, false, true)){
          find(key, preds, succs); result = Some(true)
        }
        // The fault: another thread marked it, yet this remove also reports success.
        else if(victim.next(0).isMarked) result = Some(true)
      }
      result.get
    }
  }
}
