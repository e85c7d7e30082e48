/*
 * Holds the open chat's number for other screens and stores an operator chosen for a number.
 */
package fenratra.bramka.sms;

/**
 * The operator (network) of the open chat's number.
 */
public class OperatorGSM {
	// "" when no chat is open
	public static String aktualnyNumer = "";

	public static void changeOperatorByUser(String number, String operator) {
		SystemTools.operatorzy.set(number, operator);
	}
}
