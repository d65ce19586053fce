/*
 * FIFO queue whose live items sit in buff from start up to, but not including, next; each enqueue
 * or dequeue pushes one undo event, and undo pops the latest and moves that index back, reversing
 * operations newest first.
 */
package unnamed

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.Stack
import scala.collection.mutable.Undoable

class UndoableQueue[T] extends Undoable {
  private[this] val buff = new ArrayBuffer[T]
  private[this] var start = 0
  private[this] var next = 0

  def enqueue(x: T) {
    if (next == buff.size) {
      buff += x
    } else {
      // After an enqueue is undone, the slot at next is overwritten instead of appended.
      buff(next) = x
    }
    next += 1
    undoStack.push(new UndoEnqueue(x))
  }
  def dequeue(): Option[T] =
    if (start == next) {
      // A no-op entry keeps one undo per dequeue call, even on an empty queue.
      undoStack.push(NullUndo)
      None
    } else {
      assert(start < next)
      val x = buff(start)
      start += 1
      undoStack.push(new UndoDequeue(x))
      Some(x)
    }

  private[this] val undoStack = new Stack[UndoEvent]

  def undo(): Unit = undoStack.pop()()

  private[this] abstract class UndoEvent {
    def apply(): Unit
  }
  private[this] case object NullUndo extends UndoEvent {
    def apply() {}
  }
  private[this] case class UndoEnqueue(x: T) extends UndoEvent {
    def apply() {
      assert(next > start && buff(next - 1) == x)
      next -= 1
    }
  }
  private[this] case class UndoDequeue(x: T) extends UndoEvent {
    def apply() {
      assert(start > 0 && buff(start - 1) == x)
      start -= 1
    }
  }

  override def toString = buff.drop(start).take(next - start).mkString("<", ",", ">")
}
