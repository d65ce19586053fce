/*
 * Times repeated runs of a separate JVM that runs a map test until it hits an error, then prints
 * summary figures for each configuration.
 */
package unnamed
import ox.cads.experiments.Experiments._

object ErrorExperiment{  
  val cmd0 = "scala -J-Xmx12g "
  val cmd1 =  " --timing --untilError"

  // Implementations and flags to use
  val errors = Array(
    ("LockFreeReadShardedFaulty", "unnamed.MapTest --JIT-JIT-Comp --LockFreeReadShardedFaulty  --maxKey 2")
  )

  val Billion = 1000000000

  val params = new Params(50, 0.05, 0.01)

  def main(args: Array[String]) = {
    val results = new Array[(Double, Double)](errors.size)

    def measure(cmd: String): Double = {
      val time = timeProc(cmd); print(time/1000000+" "); time
    }

    for(i <- 0 until errors.size){
      val (name, flags) = errors(i); println(name) 
      // The trailing space in cmd0 and the leading space in cmd1 keep the flags apart.
      val cmd = cmd0+flags+cmd1
      val (m, s) = iterateMeasurement(measure(cmd), params)
      println(); println(m/1000000, s/1000000)
      // Stored scaled down by Billion for the final tab-separated table.
      results(i) = (m/Billion, s/Billion)
    }

    for(i <- 0 until errors.size)
      println(errors(i)._1+"\t"+results(i)._1+"\t"+results(i)._2)
  }
}
