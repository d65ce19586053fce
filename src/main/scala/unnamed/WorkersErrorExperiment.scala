package unnamed

import ox.cads.experiments._

/**
 * Run some random tests with `LvdPWFaulty` designed so that the maximum key
 * sometimes leads to an error, with different numbers of workers.
 *
 * Want: how long, on average, to find an error. */
object WorkersErrorExperiment{
  val minP = 2
  val maxP = 2
  val ps = (minP to maxP).toArray
  val totalIters = 8400 // Each individual run must do total/p iterations
  val cmd0 = "scala -J-Xmx12g unnamed.MapTest --JIT-JIT-Comp --LvdPWFaulty --maxKey 2 --timing --untilError "

  val Million = 1000000
  val Billion = 1000000000

  val params = new Experiments.Params(50, 0.05, 0.01)

  def main(args: Array[String]) = {
    val results = Array.ofDim[(Double, Double)](ps.size)
    for(i <- 0 until ps.size){
      val p = ps(i)
      println("p = "+p)
      // Integer division, so the total is split evenly only when p divides 8400; p = 2 gives 4200
      // iterations per run.
      val cmd = cmd0 + " -p " + p + " --iters " + (totalIters/p)
      println(cmd)

      var count = 0
      // A def, not a val, so every call starts the command again; count rises by one per run.
      def measure = {
        val time = Experiments.timeProc(cmd)
        println(time/Million+"; count = "+count+"; p = "+p)
        count += 1
        time.toDouble
      }

      val (m, s) = Experiments.iterateMeasurement(measure, params)
      println((m/Million, s/Million))

      // Divided by Billion so the stored values match the graph's y-axis in seconds.
      results(i) = (m/Billion, s/Billion)
      // Save each intermediate result to its own file
      Graphs.writeFile("tmp"+p, results(i).toString)
    }

    // Scala string escapes: "\\\\" becomes the LaTeX line break \\.
    val options = Array("title = \\begin{tabular}{l}Comparison of time to find an \\\\error, with different numbers of workers \\end{tabular}",
    "xlabel = Number of workers", "ylabel = Time (s)", "legend pos = north west",
    "height = 0.6\\textheight", "width = 0.5\\textwidth")

    val graphString = Graphs.makeLinearGraph(options, Array("JIT-JIT-Competition"), ps, Array(results))

    println(graphString)
    val fname = "workerErrorExperiment.tex"
    Graphs.writeStandAloneFile(fname, graphString)
    println("Results written to "+fname)
  }
}
