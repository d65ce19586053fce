/*
 * Times each linearizability tester, run as a separate scala process, at every enqueueing
 * probability, and writes the results as a stand-alone graph. For each probability and tester,
 * Experiments.iterateMeasurement repeats timeProc until the params limits are met, and the mean
 * and spread go into results(tester)(prob). Graphs.makeLinearGraph then plots one line per tester.
 */
package unnamed

import ox.cads.experiments.Experiments
import ox.cads.experiments.Graphs

/** Varying probability of enqueueing */
object QueueExperiment{
  val numIters = 2048
  val reps = 128
  val testers =
    Array(("WG-Graph", "--WGGraph"), ("JIT-Graph", "--JITGraph"), ("JIT-JIT-Competition", "--JIT-JIT-Comp"), ("Queue", "--QLT"))

  val cmd0 = s"scala -J-Xmx12g unnamed.QueueTest --timing --iters $numIters --reps $reps "

  val ErrorSignal = Experiments.ErrorSignal

  val Billion = 1000000000
  
  // Enqueueing probabilities to use
  val enqueueProbs = (0.02 to 0.98 by 0.02).toArray
 
  val params = new Experiments.Params(initReps = 50,maxRelStdErr = 0.05,minRelPrecision = 0.01)

  def main(args: Array[String]) = {

    val results = Array.ofDim[(Double, Double)](testers.size, enqueueProbs.size)
    for(i <- 0 until enqueueProbs.size){
      val ep = enqueueProbs(i)
      println("enqueue prob = "+ep)
      for(t <- 0 until testers.size){
        println(testers(t)._1)
        // Once a tester has failed at one probability, each later probability for it gets
        // ErrorSignal without being run.
        if (i > 0 && results(t)(i-1)._1 == ErrorSignal){
          println("Skipping")
          results(t)(i) = (ErrorSignal, 0.0)
        }
        else {
          // For example, with ep = 0.5 and tester Queue, the command ends "--QLT --enqueueProb
          // 0.5".
          val cmd = cmd0+testers(t)._2+" --enqueueProb "+ep
          def measure: Double = {
            val time = Experiments.timeProc(cmd)
            print(s"${time/1000000} ")
            time
          }
          val (m, s) = Experiments.iterateMeasurement(measure, params)
          println(m/1000000, s/1000000)
          // Dividing by Billion matches the seconds axis, while ErrorSignal stays unscaled so the
          // failure check above can still match it.
          if(m != ErrorSignal) results(t)(i) = (m/Billion, s/Billion)
          else results(t)(i) = (ErrorSignal, 0.0)
        }
      }
    }

    val options = Array(
      "title = \\begin{tabular}{l}Comparison of linearizability testers \\\\for a queue with different \\\\probabilities of enqueueing \\end{tabular}",
      "xlabel = Probability of enqueueing", "ylabel = Time (s)",
      "xmin = 0.0, xmax = 1.0", "legend pos = north east",
      "height = 0.6\\textheight", "width = 0.9\\textwidth"
    )
    val graphString = Graphs.makeLinearGraph(options, testers.map(_._1), enqueueProbs, results)
    println(graphString)
    val fname = "queueEnqueueProb.tex"
    Graphs.writeStandAloneFile(fname, graphString)
  }
}
