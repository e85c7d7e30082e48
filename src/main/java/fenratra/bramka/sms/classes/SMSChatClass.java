/*
 * Holds the one SMSChat that other classes write into, set through init.
 */
package fenratra.bramka.sms.classes;

import fenratra.bramka.sms.SMSChat;

public class SMSChatClass extends ClassBase {
	
	static{
		SMSChatClass.setClassLog(SMSChatClass.class.getSimpleName());
	}
	
	public static SMSChat chat;
	
	public static void init(SMSChat chat){
		SMSChatClass.chat = chat;
	}
	
	
}
