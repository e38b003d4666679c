package com.telraren.wave.thinclient.logging;

/**
 * Receives log output either as separate tag, level, message and throwable, or as one preformatted
 * line. Levels use the numbering in the table below.
 */
public interface IWtcLogListener {
    /**
     * Listener that gets sent a log message together with its tag, level and optional throwable.
     * <dl compact="true">
     * <dt><u><em><a name="levels">Level Meanings</a></em></u>:</dt>
     * <dd>
     * <table border="1">
     * <tr><th>Level</th><th>android.util.Log</th><th>TextualEquivalent</th></tr>
     * <tr><td>0</td><td>-<em>none</em>-</td><td>FATAL</td></tr>
     * <tr><td>2</td><td>VERBOSE</td><td>TRACE</td></tr>
     * <tr><td>3</td><td>DEBUG</td><td>DEBUG</td></tr>
     * <tr><td>4</td><td>INFO</td><td>INFO</td></tr>
     * <tr><td>5</td><td>WARN</td><td>WARN</td></tr>
     * <tr><td>6</td><td>ERROR</td><td>ERROR</td></tr>
     * </table>
     * </dl>
     *
     * @see android.util.Log#println(int, String, String)
     */
    void println(String tag, int level, String msg, Throwable tr);

    /**
     * Listener that gets sent a single log line.
     *
     * @see android.util.Log#println(int, String, String)
     */
    void println(String msg);
}
