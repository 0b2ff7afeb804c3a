package billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for an in-app billing library (the code names none). It reaches no store: a purchase
 * answers unpaid, unless a test has called answerPaidForTest(true).
 */
public class BillingStandIn
{
	private static boolean s_answerPaid;
	private static int s_pendingRequestCode = -1;

	public static void answerPaidForTest(boolean paid)
	{
		s_answerPaid = paid;
	}

	public static void launchPurchaseFlow(Activity activity, String sku, int requestCode)
	{
		Log.i("BillingStandIn", "no store to buy " + sku + " from");
		s_pendingRequestCode = requestCode;
	}

	// True when the activity result answers the pending purchase as paid.
	public static boolean isPaid(int requestCode, int resultCode, Intent data)
	{
		boolean paid = s_answerPaid && requestCode == s_pendingRequestCode && resultCode == Activity.RESULT_OK;
		if (requestCode == s_pendingRequestCode)
		{
			s_pendingRequestCode = -1;
		}
		return paid;
	}
}
