/*
 * Reads the command-line flags into the settings of one MapLinTest, runs it, and prints how long
 * it took. Flags are read left to right, so a later flag overrides an earlier one. Any unknown
 * flag ends the program with the usage text as the error message.
 */
package unnamed

/** Tests a concurrent map for linearizability with MapLinTest: the program that ErrorExperiment
  * and WorkersErrorExperiment start. */
object MapTest{
  val usage =
  ("""|scala -J-Xmx12g unnamed.MapTest [--reps n | --untilError] [--iters n] [-p n]
     |[--maxKey n] [--timing] [--JIT-JIT-Comp] """+
  """[--LockFreeReadShardedFaulty | --LvdPWFaulty]""").stripMargin

  def main(args: Array[String]) = {
    // With --untilError, reps becomes -1, which the r != reps loop in MapLinTest never reaches, so
    // runs go on until an error is found.
    var iters = 200; var reps = 5000; var p = 4; var maxKey = 20; var timing = false
    var tester = "JIT-JIT-Comp"; var mapType = "LockFreeReadShardedFaulty"
    // Process command line arguments
    var i = 0
    while(i < args.length){
      args(i) match{
        case "--timing" => timing = true; i += 1
        case "--iters" => iters = args(i+1).toInt; i += 2
        case "--reps" => reps = args(i+1).toInt; i += 2
        case "--untilError" => reps = -1; i += 1
        case "-p" => p = args(i+1).toInt; i += 2
        case "--maxKey" => maxKey = args(i+1).toInt; i += 2
        case "--JIT-JIT-Comp" => tester = "JIT-JIT-Comp"; i += 1
        case "--LockFreeReadShardedFaulty" => mapType = "LockFreeReadShardedFaulty"; i += 1
        case "--LvdPWFaulty" => mapType = "LvdPWFaulty"; i += 1
        case _ => sys.error(usage)
      }
    }

    val t0 = System.nanoTime()
    new MapLinTest(WGSample.makeDatum, "X", p, iters, reps, maxKey, mapType, tester,
                   timing, false)()
    val t1 = System.nanoTime()
    // With --timing, only the raw nanoseconds are printed, as a last line a timer can read.
    // Otherwise a newline ends the progress dots and the time is shown in milliseconds:
    // 2,500,000,000 ns prints 2500.
    if(timing) println(t1-t0) else println("\n"+(t1-t0)/1000000)
  }
}
