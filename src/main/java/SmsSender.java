import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String smsAddress = null;
	private String messageText = null;

	public SmsSender(String number, String message) {
		StringBuffer sb = new StringBuffer();
		// keep only digits and a leading '+'
		if (number != null) {
			for (int i = 0; i < number.length(); i++) {
				if ((Character.isDigit(number.charAt(i))) || (number.charAt(i) == '+' && i == 0)) {
					sb.append(number.charAt(i));
				}
			}
		}
		number = sb.toString();
		smsAddress = "sms://" + number;
		messageText = message;
	}

	public final void startSending() {
		Util.runInBackground(this);
	}

	public final void run() {
		MessageConnection smsConnection = null;
		try {
			smsConnection = (MessageConnection) Connector.open(smsAddress);
			TextMessage smsMessage = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			smsMessage.setPayloadText(messageText);
			smsConnection.send(smsMessage);
			Browser.controller.showAlert("SMS", Util.getString(71));
		} catch (Exception t) {
			Browser.controller.showAlert("SMS", Util.getString(55));
		} finally {
			// Runs after success or failure, so the connection is always released.
			Util.closeQuietly(smsConnection);
		}
	}

}
