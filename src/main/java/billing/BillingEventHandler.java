/*
 * Drives the payment flow for a game client on top of IGBKernel. getStoreType builds an SMS body
 * from the SMSAutoSender rate table, queries the pay-list endpoint with the TSI, and parses the
 * '!'-separated reply into a Vector holding a type code plus a payload: an error text, a WAP store
 * value, a pay-list table or an SMS body. sendPayChoose then sends the chosen pay id and either
 * verifies a receipt with checkReceipt or falls back to sending an SMS. In each method a step
 * counter s picks the error message when an exception escapes, and the two setTestMode methods
 * append test parameters to the two request URLs.
 */
package billing;

import android.app.Activity;

import java.util.Vector;

import ms.SMSAutoSender;

import ut.Utilities;

public class BillingEventHandler extends IGBKernel
{
	/**
	 * The superclass constructor runs KernelInit, so the settings read from assets are loaded
	 * before this handler is used.
	 */
	public BillingEventHandler(Activity app)
	{
		super(app);
         }
    	/**
    	 * Filled by getsmsbody and appended to the pay-list request; it stays null until
    	 * getsmsbody succeeds.
    	 */
    	private String smsbody;
    	//============getPayList sever request=======================
	private final String getPayListUrl = "http://" + System.getProperty("billing.host", "billing.example") + "/igb/api/index.php?do=query&ac=smbody&ver=4.0&tsi=";
	//============sendPaychoose sever request============================
	private final String sendPaychooseUrl = "http://" + System.getProperty("billing.host", "billing.example") + "/igb/api/index.php?do=igb&ac=pay&ver=4.0&tsi=";
	//============getpayList ======================
	private final int PL_COUNT	=6;  // fields per pay list entry
        /**
         * Column indices of a pay-list row: each ';'-separated entry must split into at least
         * PL_COUNT ',' fields, or getStoreType fails at step 3.
         */
        public final int PL_PAYID	=0;
        public final int PL_REALPRICE	=1;
        public final int PL_REALCURRENCY=2;
        public final int PL_PAYMENT_TITLE=3;
        public final int PL_POINTS	=4;
        public final int PL_CURRENCY	=5;

	/**
	 * Positions in the '!'-split server reply: datatype 1 holds the code switched on in
	 * getStoreType, and datavalue 2 holds its payload.
	 */
	private int datalength=0,datatype=1,datavalue=2;
    /**
     * These are final ints with constant initializers, so they qualify as the case labels in
     * getStoreType.
     */
    public final int DATATYPE_ERROR=-1;
    public final int DATATYPE_WAPSTORE=0;
    public final int DATATYPE_INGAMESTORE=1;
    public final int DATATYPE_REGISTER=2; 

    public final int STORETYPEDATA_TYPE=0;
    public final int STORETYPEDATA_VAULE=1;

    /**
     * These values match the leading number of the sendPayChoose results: 2 for an SMS sent and 0
     * for a failure.
     */
    public final int STOREREQUEST_SUCCESS_INGAME=1;
    public final int STOREREQUEST_SUCCESS_SMS=2;  //class SMSAutoSender
    public final int STOREREQUEST_FAILED=0;
    //===========useDebug========================================================
    private boolean billing_trace=true;

    /**
     * Suffixes appended to the pay-list and pay-choose URLs; an empty string adds nothing.
     */
    private String testtype="";
    private String testtype_send="";
    //----------------------------------------------------------------------------------------------------
	// Builds the SMS body from the "rate-00" entry of the rate table
	public void getsmsbody()
	{
         // Example: the entry x//AB,CD yields ABCD. The first part starts two characters past the
         // first slash and ends before the first comma, and the text after that comma is appended.
         // A missing entry or a missing comma throws, and getStoreType reports that at step 0.
         String temps=(String) SMSAutoSender.rateTable.get("rate-00");
		if(billing_trace) System.out.println("temps="+temps);
		if(billing_trace) alert("temps="+temps);
 		smsbody=temps.substring(temps.indexOf("/")+2, temps.indexOf(","));
		smsbody+=temps.substring(temps.indexOf(",")+1, temps.length());
	}
	//------------------------------------------------------------------------------------
	public Vector getStoreType(String atsi) 
	{
		alert("getStoreType");

		// s counts the stages reached: 0 while building the SMS body, 1 during the request, 2
		// while parsing, 3 inside pay-list parsing and 4 inside SMS parsing. The catch block uses
		// it to pick the message.
		int s = 0;
		Vector data = new Vector();
		// A null TSI returns the same shape as the failure paths, -1 plus a message, and makes no
		// network call.
		if (atsi == null) {
			data.addElement("-1");
			data.addElement("Input Error atsi is null");
			return data;
		}

		try 
		{
			getsmsbody();
			//-------------------------------
			s++;
			String temp = Utilities.executeHttpRequest(getPayListUrl+ atsi + "&smbody=" + smsbody+testtype, 0, 1);
			//-------------------------------
			System.out.println(" getPayList sever get data -->" +temp );
            if(billing_trace) alert( " getPayList sever get data -->" +temp );

			s++;
            System.out.println(" \u9032\u5165\u6aa2\u67e5IGBKernel");
			if(billing_trace) alert( " getPayList 0001 -->");

			System.out.println(" getPayList 0001 -->");
			// Example: the reply x!1!a,b,c,d,e,f splits so that tempdata[1] is 1 and tempdata[2]
			// holds the pay list. A reply with fewer than two fields throws here, at step 2.
			String tempdata[] = Utilities.stringTokenize(temp, '!');

			if(billing_trace) alert( " getPayList 0002 -->tempdata[datatype]="+tempdata[datatype]);

			System.out.println(" getPayList 0002 -->tempdata[datatype]="+tempdata[datatype]);
            //----------------------------------------------------------
			data.addElement(tempdata[datatype]);

			if(billing_trace) alert( " getPayList 0003 -->");

			System.out.println(" getPayList 0003 -->");


            // A code outside -1 to 2 matches no case and leaves only the code in the Vector. A
            // non-numeric code throws NumberFormatException, which is caught at step 2.
            switch(Integer.parseInt(tempdata[datatype]))
            {
            	case DATATYPE_ERROR:
            		if(billing_trace) System.out.println(" getStoreType \u56de\u50b3-1;\u7db2\u8def\u9023\u7dda\u5931\u6557\u6216\u67e5\u4e0d\u5230\u61c9\u6709\u5167\u5bb9-->"+tempdata[datavalue]);
					if(billing_trace) alert( " getStoreType \u56de\u50b3-1;\u7db2\u8def\u9023\u7dda\u5931\u6557\u6216\u67e5\u4e0d\u5230\u61c9\u6709\u5167\u5bb9-->"+tempdata[datavalue]);
            		data.addElement(tempdata[datavalue]);
            		break;
            	case DATATYPE_WAPSTORE:
            		if(billing_trace) System.out.println(" getStoreType \u56de\u50b30;\u4f7f\u7528WAP\u5132\u503c-->"+tempdata[datavalue]);
					if(billing_trace) alert( " getStoreType \u56de\u50b30;\u4f7f\u7528WAP\u5132\u503c-->"+tempdata[datavalue]);
            		data.addElement(tempdata[datavalue]);
            		break;
            	case DATATYPE_INGAMESTORE:
            		if(billing_trace) System.out.println(" getStoreType \u56de\u50b31;\u4f7f\u7528INGAME\u5132\u503c-->"+tempdata[datavalue]);
					if(billing_trace) alert( " getStoreType \u56de\u50b31;\u4f7f\u7528INGAME\u5132\u503c-->"+tempdata[datavalue]);
					s++;
					// Each ';' entry becomes one row of PL_COUNT strings. Fields after the sixth
					// are ignored, and fewer than six throw at step 3.
					String templist[] = Utilities.stringTokenize(tempdata[datavalue],';');
					String paylist[][] =new String[templist.length][PL_COUNT];
					for(int i=0;i<templist.length;i++)
					{
						String tempsublist[]=Utilities.stringTokenize(templist[i], ',');
						for(int j=0;j<PL_COUNT ;j++)
						{
							paylist[i][j]=tempsublist[j];
							System.out.println("\u56de\u50b3\u7d66\u904a\u6232\u7aef\u7684\u50f9\u76ee\u7e3d\u8868["+i+"]["+j+"]="+paylist[i][j]);
        	                if(billing_trace) alert("paylist["+i+"]["+j+"]="+paylist[i][j]);
						}
					}
            		data.addElement(paylist);
					break;
				case DATATYPE_REGISTER:  //SMS
            		if(billing_trace) System.out.println(" getStoreType \u56de\u50b32;\u9700\u8981\u57f7\u884c\u7c21\u8a0a\u767c\u9001\u6a5f\u5236-->"+tempdata[datavalue]);
					if(billing_trace) alert( " getStoreType \u56de\u50b32;\u9700\u8981\u57f7\u884c\u7c21\u8a0a\u767c\u9001\u6a5f\u5236-->"+tempdata[datavalue]);
					s = 4;
					// This keeps everything from two characters past the first slash; for example,
					// ab//123 yields 123.
					String temps = tempdata[datavalue].substring(tempdata[datavalue].indexOf("/")+2, tempdata[datavalue].length());
					data.addElement(temps);
					break;
            }
        }
		catch (Exception e) {
				// Partial results are cleared so that each numbered failure case yields exactly
				// the -1 code and one message.
				data.removeAllElements();
				switch(s)
				{
					case 0:
						data.addElement("-1");
						data.addElement("Failed,Get SNS Error" + e.toString());
						break;
					case 1:
						data.addElement("-1");
						data.addElement("Failed,Connect Error" + e.toString());
						break;
					case 2:
						data.addElement("-1");
						data.addElement("Failed,Parser Error in parser sever request" + e.toString());
					break;
					case 3:
						data.addElement("-1");
						data.addElement("Failed,Parser Error in parser payList" + e.toString());
					break;
					case 4:
						data.addElement("-1");
						data.addElement("Failed,Parser Error in parser SMS" + e.toString());
					break;
					default:
						if(billing_trace) System.out.println(" getPayList error -->error code ="+s+"\n"+e.toString());
						if(billing_trace) alert( " getPayList error -->error code ="+s+"\n"+e.toString());
						data = null;
					break;
				}
		}
		return data;
	}

	//------------------------------------------------------------------------------------
	public boolean sendSMS(String asmsAddress,String asmsBody)
	{
		if(billing_trace) System.out.println(" asmsAddress-->"+asmsAddress+"asmsBody="+asmsBody);
		if(billing_trace) alert(" asmsAddress-->"+asmsAddress+"asmsBody="+asmsBody);
		// The SMS goes through a new SMSAutoSender using the kernel's static activity, and this
		// returns whatever perform reports.
		return (new SMSAutoSender()).perform(activaty,asmsAddress,asmsBody);
	}
	//------------------------------------------------------------------------------------
	public String sendPayChoose(String atsi,int apayidx) 
	{
		// Results are comma-separated strings whose first field is the status: 0 for failure, 2
		// for an SMS sent, or the server's own text on success.
		if (atsi == null){
			return "0,Failed,Input Error atsi  is null";
		}
		String result="";
		// s starts at 1 and selects the catch message: 1 means the request failed, 2 parsing
		// failed, and 3 the SMS fallback failed.
		int s=1;
		try {
			String temp = Utilities.executeHttpRequest(sendPaychooseUrl + atsi + "&gtype=idc&payid="+apayidx+testtype_send, 0, 1);
	        //------------------------------------------
			if(billing_trace) System.out.println(" sendPayChoose sever respond -->" + temp);
			if(billing_trace) alert( " sendPayChoose sever respond -->" + temp);
			s++;
			// The reply is split two ways: by '!' for the result text and by ',' for the check
			// code and receipt. Example: a first ',' field of code=1 gives checkcode 1, the text
			// after its first '='.
			String tempdata[] = Utilities.stringTokenize(temp, '!');
	     	String requestdata[] = Utilities.stringTokenize(temp,',');
			String checkcode=requestdata[0].substring(requestdata[0].indexOf("=")+1);
			// A code other than 1 or 0 leaves result empty, so the caller receives the empty
			// string.
			if(checkcode.equals("1"))
			{
				// On a valid receipt, the result is the text after the first '=' in '!' field 2.
				if(checkReceipt(requestdata[2]))
					result = tempdata[datavalue].substring(tempdata[datavalue].indexOf("=")+1, tempdata[datavalue].length());
				else
					result = "0,Failed,checkReceipt Fail";
			}
			else if(checkcode.equals("0"))  // fall back to SMS payment
			{
				alert("\u7121\u6cd5\u4f7f\u7528IN GAME\u5c0f\u984d\u4ed8\u8cbb\u65b9\u5f0f\u4ed8\u6b3e;\u6539\u4ee5\u7c21\u8a0a\u65b9\u5f0f\u4ed8\u8cbb");
				s++;
				// Field 2 carries the address and body: the address runs from two characters past
				// the first slash up to the first ';', and the body is the rest. Example:
				// x//555;PAY gives address 555 and body PAY.
				if(sendSMS(requestdata[2].substring(requestdata[2].indexOf("/")+2,requestdata[2].indexOf(";"))
						  ,requestdata[2].substring(requestdata[2].indexOf(";")+1,requestdata[2].length())))
					result="2,Success,SendSMS OK";
				else
					result="0,Failed,SendSMS Fail";
			}
         }
        catch (Exception e) {

        		// The message is joined directly to the exception's toString, with no separator
        		// between them.
        		switch(s)
        		{
        			case 1:
        				result = "0,Failed,Connect Error" + e.toString();
        				break;
        			case 2:
        				result = "0,Failed,Parser Error" + e.toString();
        				break;
        			case 3:
        				result = "0,Failed,Parser Error SMS Request or Send SMS Fail" + e.toString();
						break;
        		}
        		if(billing_trace) System.out.println(" sendPayChoose error -->error code ="+result+"\n"+e.toString());
        		if(billing_trace) alert( " sendPayChoose error -->error code ="+result+"\n"+e.toString());
         }
		 return result;
	}
	//checkReceipt: the first and last characters must match the first and last digits
	//of the sum of the characters in between
	private boolean checkReceipt(String avalue)
	{
		boolean result=false;
		String bof="",eof="",checksum="";
		int tempsum=0;

		try
		{

			// A two-character value sums nothing, so its checksum is 0 and only 00 passes.
			if((avalue!=null)&&(avalue.length() >= 2))
			{
				bof=avalue.substring(0,1);
				eof=avalue.substring(avalue.length()-1);
				if(billing_trace) System.out.println("bof="+bof);

				if(billing_trace) System.out.println("eof="+eof);
				if(billing_trace) System.out.println("avalue="+avalue);

				for(int i=1;i<avalue.length()-1;i++)
				{
					// This adds character codes, not digit values. Example: for 7ab2 the sum is
					// 97+98=195, so the first character must be 1 and the last 5; 7ab2 fails and
					// 1ab5 passes.
					tempsum+=avalue.charAt(i);
				}

				checksum=tempsum+"";
				if(billing_trace) System.out.println("checksum="+checksum);
				String chbof=checksum.substring(0,1);
				String cheof=checksum.substring(checksum.length()-1);
				if(billing_trace) System.out.println("chbof="+chbof);
				if(billing_trace) System.out.println("cheof="+cheof);
				if(bof.equals(chbof)&&eof.equals(cheof))
				{
					result=true;
				}
			}
			else
			{
				if(billing_trace) System.out.println("avalue is null or avalue is not in the correct format");
				if(billing_trace) alert("avalue is null or avalue is not in the correct format");

			}
		}
		catch(Exception e)
		{
			// Any exception makes the check return false instead of propagating.
			if(billing_trace) System.out.println(" avalue is not in the correct format");
			if(billing_trace) alert(" avalue is not in the correct format");
		}

		return result;
	}
	//------------------------------------------------------------------------------------
	public void setTrace(boolean value)
	{
		// This sets only this handler's trace flag; the superclass Kernel_trace is changed
		// separately through setKernel_trace.
		billing_trace=value;
	}
	//----------------------------------------------------------------------------------------------------
	public void setTestMode(int value)
	{
		// Values outside 0 to 4 leave the previous suffix unchanged.
		switch(value)
		{
			case 0: testtype="";  break;
			case 1: testtype="&rd=1";  break;
			case 2: testtype="&rd=2";  break;
			case 3: testtype="&rd=3";  break;
			case 4: testtype="&rd=4";  break;
		}
		System.out.println("testtype="+testtype);
	}
	public void setTestMode_sendPayChoose(int value)
	{
		// Only 0 to 2 are accepted; any other value keeps the previous suffix.
		switch(value)
		{
			case 0: testtype_send="";  break;
			case 1: testtype_send="&rd=1";  break;
			case 2: testtype_send="&rd=2";  break;
		}
	}

	//----------------------------------------------------------------------------------------------------

}
