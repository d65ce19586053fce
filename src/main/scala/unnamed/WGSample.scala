package unnamed
import scala.util.Random

object WGSample {
  val iters = 1 << 8
  val reps = 1
  var maxKey = 20
  var concMapType = "Sharded"

  val billion = 1000L * 1000 * 1000
  val p = 4

  // function to create a datum to insert into the data structure
  //           as a function of the size and the random number generator
  def makeDatum(size: Int, random: Random) = {
    (random.nextInt(size)).toString
  }

  def main(args: Array[String]) {
    var tester = "WGTree"
    args.foreach { arg =>
      arg match {
        // Choose map for testing
        case "--JITTree" => tester = "JITTree"
        // Any other argument is ignored and tester stays WGTree.
        case _ => {}
      }
    }

    for (i <- 0 until 50) {
      val t0 = System.nanoTime()
      
      val test = new MapLinTest(makeDatum, "X", p, iters, reps, maxKey, concMapType, tester, true, true)
      test()
      val time = System.nanoTime() - t0

      // Elapsed nanoseconds divided by a million, printed as whole milliseconds.
      println(time/1000000 + " ")
    }
  }
}
