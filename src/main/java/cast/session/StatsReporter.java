/*
 * Contract for recording stat entries keyed by id and start time, plus flush.
 */
package cast.session;

public interface StatsReporter {

  void report(String rvcId, long startMs, int statId, long value, long errorCode);

  void flush();
}
