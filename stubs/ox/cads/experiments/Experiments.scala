// Stand-in for the ox.cads library: the experiment helpers that the project uses, to time a
// program as a child process, repeat a measurement until it is precise enough, and write the
// results as a pgfplots graph.
package ox.cads.experiments

import scala.sys.process.{Process, ProcessLogger}

object Experiments {
  /** The result of a measurement that failed. */
  val ErrorSignal = -1.0

  /** Measure initReps times per round, until the standard error is at most maxRelStdErr times
    * the mean, or a round moves the mean by less than minRelPrecision times it. */
  case class Params(initReps: Int, maxRelStdErr: Double, minRelPrecision: Double)

  /** Run cmd, split on white space, as a process, passing its stderr through; the number on the
    * last line it prints, or ErrorSignal if it fails or that line is no number. */
  def timeProc(cmd: String): Double = {
    var last = ""
    val code = Process(cmd.trim.split("\\s+").toSeq) ! ProcessLogger(last = _, System.err.println(_))
    if(code != 0) ErrorSignal
    else try last.trim.toDouble catch{ case _: NumberFormatException => ErrorSignal }
  }

  /** The mean and the standard error of the mean of repeated measures, as params says;
    * (ErrorSignal, 0.0) as soon as a measure gives ErrorSignal. */
  def iterateMeasurement(measure: => Double, params: Params): (Double, Double) = {
    var sum, sumSq = 0.0; var n = 0
    var mean, stdErr = 0.0; var done = false
    while(!done){
      val oldMean = mean
      for(_ <- 0 until params.initReps){
        val x = measure
        if(x == ErrorSignal) return (ErrorSignal, 0.0)
        sum += x; sumSq += x*x; n += 1
      }
      mean = sum/n
      val variance = if(n > 1) (sumSq-n*mean*mean)/(n-1) else 0.0
      stdErr = math.sqrt(math.max(variance, 0.0)/n)
      done = stdErr <= params.maxRelStdErr*mean ||
        n > params.initReps && math.abs(mean-oldMean) < params.minRelPrecision*mean
    }
    (mean, stdErr)
  }
}

/** Graphs of experiments' results, as pgfplots in LaTeX. */
object Graphs {
  /** A graph with the given axis options; for each t, a plot of results(t) against xs, with
    * error bars, named names(t). Points equal to ErrorSignal are left out. */
  def makeLinearGraph[X](options: Array[String], names: Array[String], xs: Array[X],
                         results: Array[Array[(Double, Double)]]): String = {
    val plots = for(t <- results.indices) yield {
      val points = for(i <- xs.indices; (m, s) = results(t)(i); if m != Experiments.ErrorSignal)
        yield "("+xs(i)+", "+m+") +- (0, "+s+")"
      "\\addplot+[error bars/.cd, y dir=both, y explicit] coordinates {\n"+
        points.mkString("\n")+"\n};\n\\addlegendentry{"+names(t)+"}\n"
    }
    "\\begin{tikzpicture}\n\\begin{axis}[\n"+options.mkString(",\n")+"\n]\n"+plots.mkString+
      "\\end{axis}\n\\end{tikzpicture}\n"
  }

  /** Write graph to fname as a standalone LaTeX document. */
  def writeStandAloneFile(fname: String, graph: String): Unit =
    writeFile(fname, "\\documentclass{standalone}\n\\usepackage{pgfplots}\n"+
      "\\begin{document}\n"+graph+"\\end{document}\n")

  def writeFile(fname: String, text: String): Unit = {
    val out = new java.io.PrintWriter(fname)
    try out.write(text) finally out.close()
  }
}
