/*
 * One static log tag shared by all subclasses, each of which overwrites it through setClassLog.
 */
package fenratra.bramka.sms.classes;

public class ClassBase {
	protected static String LOG_TAG = "ClassBase";

	protected static void setClassLog(String log) {
		LOG_TAG = log;
	}
}
