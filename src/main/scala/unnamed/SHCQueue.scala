package unnamed

import ox.cads.atomic.AtomicPair
import java.util.concurrent.atomic.AtomicInteger

import ox.cads.collection.Queue

class SHCQueue[A](capacity: Int) extends Queue[A] {
  private val front, rear = new AtomicInteger(0)
  /**
   * Each slot's counter rises on every successful swap, so a stale (value, counter) read cannot
   * match once the slot is emptied and refilled.
   */
  private val q = Array.fill(capacity)(new AtomicPair[Option[A], Int](None, 0))

  def enqueue(v: A) = {
    print("e")
    var done = false
    while(!done){
      val myRear = rear.get; val (x, c) = q(myRear%capacity).get
      // Rear equal to front plus capacity means full; the loop spins until a dequeue frees a slot.
      if(myRear == rear.get && myRear != front.get+capacity){
        if(x == None){
          // try to add v
          if(q(myRear%capacity).compareAndSet((x, c), (Some(v), c+1))){
            // try to increment rear
            rear.compareAndSet(myRear, myRear+1); done = true
          }
        }
        else{ rear.compareAndSet(myRear, myRear+1) } // help: try to increment rear
      }
    }
  }

  def dequeue: Option[A] = {
    print("d")
    var result: Option[A] = None
    var done = false
    while(!done){
      val myFront = front.get; val myRear = rear.get; val (x, c) = q(myFront%capacity).get
      if(myFront == front.get && myFront != myRear){
        if(x == None) front.compareAndSet(myFront, myFront+1) // help
        else{ // try to remove x
          if(q(myFront%capacity).compareAndSet((x, c), (None, c+1))){
            front.compareAndSet(myFront, myFront+1) // try to increment front
            result = x; done = true
          }
        }
      }
      else if(myFront == myRear) done = true // empty: front has caught up with rear, result stays None
    }
    result
  }

}
