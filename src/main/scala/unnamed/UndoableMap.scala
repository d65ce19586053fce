/*
 * A mutable map whose every call, reads included, first pushes an event that restores the state
 * before the call; undo pops the newest event and applies it, so calls are reverted in reverse
 * order. Calling undo with nothing recorded fails, because popping an empty stack throws.
 */
package unnamed

import scala.collection.mutable

class UndoableMap[A, B] extends mutable.Undoable {

  private val map = mutable.Map[A,B]()

  // Each operation pushes the event that reverts it
  private val stack = new mutable.Stack[UndoEvent]

  sealed abstract class UndoEvent

  private case object NullEvent extends UndoEvent

  private case class UpdateEvent(key: A, value: B) extends UndoEvent

  private case class DeleteEvent(key: A) extends UndoEvent

  def getOrElse(key: A, default: => B) = {
    stack push NullEvent
    map.getOrElse(key, default)
  }

  def getOrElseUpdate(key: A, op: => B) = {

    map.get(key) match {
      // Undoing the first insert of a key removes that key again.
      case None => stack push new DeleteEvent(key)
      case Some(v) => stack push new UpdateEvent(key, v)
    }

    map.getOrElseUpdate(key, op)
  }

  def update(key: A, datum: B) {
    map.get(key) match {
      case None => stack push new DeleteEvent(key)
      case Some(v) => stack push new UpdateEvent(key, v)
    }

    map.update(key, datum)
  }

  def delete(key: A) {
    map.get(key) match {
      // Deleting a missing key still pushes a no-op, so each call leaves exactly one event.
      case None => stack push NullEvent
      case Some(v) => stack push new UpdateEvent(key, v)
    }

    map.remove(key)
  }

  def undo() {
    stack.pop match {
      // If k held 1 before update(k, 2), this puts 1 back.
      case UpdateEvent(key, value) => map.update(key, value)
      case DeleteEvent(key) => map.remove(key)
      case NullEvent => ()
    }
  }
}
