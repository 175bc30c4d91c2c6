package ms;

import android.app.Activity;
import android.telephony.SmsManager;

import java.util.Hashtable;

// Stand-in for the outside SMS SDK (no package serves it): the rate table and sending through SmsManager.
public class SMSAutoSender
{
	public static Hashtable rateTable = new Hashtable();

	public boolean perform(Activity activity, String address, String body)
	{
		try
		{
			SmsManager.getDefault().sendTextMessage(address, null, body, null, null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
