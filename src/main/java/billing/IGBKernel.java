/*
 * Base kernel for the billing client. The constructor stores the Activity in static state, then
 * loads the igbuc asset through Utilities into igbUcData and splits its local entry into
 * Uc_Local_Data. The static getters read those arrays, so they hold values only after an instance
 * has been built. Two HTTP calls, a TSI sync and a service authorization check, build query
 * strings against a host taken from the billing.host system property. They return the raw or
 * reassembled reply, and failures are caught and logged when Kernel_trace is set.
 */
package billing;

import android.app.Activity;

import ut.Utilities;
import ut.XMLParser;

public class IGBKernel 
{
	private static final String IGBUC = "igbuc";

	private static XMLParser xml;

	//-- igbuc
	protected static final int Uc_Local = 0;
	protected static final int Uc_Sitid = 1;
	protected static final int Uc_Gid = 2;
	protected static final int Uc_Free = 3;
	protected static final int Uc_NOT_Connection = 4;
	protected static final int Uc_AddSmbodySerial = 5;
	protected static final int Uc_Community = 6;
	/**
	 * Seven slots indexed by the Uc_ constants. KernelInit replaces this array with the result of
	 * GetFileData, passing in the current length.
	 */
	protected static String[] igbUcData = new String[7];
	
	/**
	 * Indices into Uc_Local_Data, the comma-separated pieces of igbUcData[Uc_Local]. Uc_Local_Data
	 * stays null until KernelInit splits it, so its getters throw before that.
	 */
	protected static final int Uc_Local_Country=0;
	protected static final int Uc_Local_OP	  =1;
	protected static final int Uc_Local_Sid	  =2;
	protected static final int Uc_Local_Mode  =3;
	protected static String[] Uc_Local_Data;
	//----------------------------------------------------------------------------
	static class STATUS {
		public static final int OK = 1;

		public static final int CANCEL = 2;

		public static final int WAIT = 0;
		
		private static int CHOICE_CANCEL_INDEX = 0;
		
		private static int CHOICE_OK_INDEX = 1;
	}
	//----------------------------------------------------------------------------
	protected static Activity activaty;

	protected static IGBKernel runner;
	
	protected static String UserID;
	
	protected static String Msisdn="";
	
	protected static String Qid="";
	
	protected static String OPID;
	
	protected static String UserAcc="";
	
	protected static String UserPwd="";
	
	protected static String Tsi;
	
	/**
	 * Indices into syncDara; slots 0 to 8 follow the same order as the syncData slots in
	 * BillingUserData.
	 */
	protected static final int syncDara_length	=0;
	
	protected static final int syncDara_count  =1;
	
	protected static final int syncDara_tsi    =2;
	
	protected static final int syncDara_msisdn =3;
	
	protected static final int syncDara_uid    =4;
	
	protected static final int syncDara_opid   =5;
	
	protected static final int syncDara_qid    =6;
	
	protected static final int syncDara_qname  =7;
	
	protected static final int syncDara_wellcome=8;
	
	protected static final int syncDara_siteid   =9;
	
	protected static String[] 	syncDara	=new String[9];

	/**
	 * Order matters here: activaty must be set before KernelInit, which reaches the assets through
	 * it.
	 */
	public IGBKernel(Activity app)  {
		if(Kernel_trace) System.out.println("IGBKernel");
		activaty = app;

		xml = new XMLParser();
		KernelInit();

	}

	/************************************************************************
	 * Loads the igbuc settings from the assets
	 **************************************************************************/
	private void KernelInit()  {
		// Any exception is caught and only logged, so construction completes even if loading
		// fails. Fields assigned before the failure keep their new values.
		try 
		{
				Utilities.ut_assets = activaty.getAssets();
				igbUcData = Utilities.GetFileData(IGBUC,igbUcData.length);
				if(Kernel_trace) System.out.println("igbUcData[local]="+igbUcData[Uc_Local]);
				// Example: a local entry of four comma-separated values fills Country, OP, Sid and
				// Mode, in that order.
				Uc_Local_Data = Utilities.stringTokenize(igbUcData[Uc_Local],',');  //divide Uc_Local_Data<<
				//====================
				Utilities.GetSnsData(0);
				for(int i=0;i<igbUcData.length;i++)
				{
					if(Kernel_trace) System.out.println("igbUcData["+i+"]="+igbUcData[i]);
				}
				
		} 
		catch (Exception e) {
			if(Kernel_trace) System.out.println("KernelInit-->"+e.toString());
			if(Kernel_trace) alert("KernelInit-->"+e.toString());
		}
	}
	//----------------------- API  --------------------------------
	public String kernelSyncTsi(String acc, String pwd, String amode,
			String atsi) {
		// Returns the raw server reply, or the empty string if the request throws; a null amode is
		// sent as qme.
		String result = "";
		try {
			result = Utilities.executeHttpRequest( 
					"http://" + System.getProperty("billing.host", "billing.example") + "/igb/api/index.php?do=tsi&ac=sync&ver=4.0&qmeacc="
							+ acc + "&qmepwd=" + pwd + "&mode=" + (amode == null ? "qme" : amode)
							+ "&tsi=" + atsi, 0, 1);
			if(Kernel_trace) System.out.println("result="+result);
		} catch (Exception e) {
			if(Kernel_trace) System.out.println("syncTsi-->"+e.toString());
			if(Kernel_trace) alert("syncTsi-->"+e.toString());
		}
		return result;
	}
	/***************************************************************************
	 * Method Comment: asks the server whether the service is authorized;
	 * returns "bool,status,msg"
	 **************************************************************************/
	public static String getAuthorizeResult(String auid, String aopid,
			String asid, String amode) {
		// This is the default reply if the request or parsing throws; the asid check below
		// replaces it with a different 1-prefixed message.
		String result = "1,\u9023\u7dda\u5931\u6557";
		String turnInfo = null;
		String turnstatus= null;
		String turnSuccess=null;
		if (asid == null) {
			alert("getAuthorizeResult()...> asid is null");
			result = "1,\u53c3\u6578\u932f\u8aa4";
		} else {
			try 
			{
				String temp = Utilities
						.executeHttpRequest(
								"http://" + System.getProperty("billing.host", "billing.example") + "/igb/api/index.php?do=tsi&ac=cksvc&ver=4.0&operator="
										+ aopid + "&user_id=" + auid
										+ "&service_id=" + asid, 0, 1);

				// The three values are reassembled as bool,status,msg. If extractXmlValue returns
				// null for a tag, the string concatenation writes the text null.
				turnSuccess = XMLParser.extractXmlValue(temp, "bool");
				turnInfo= XMLParser.extractXmlValue(temp, "msg");
				turnstatus=XMLParser.extractXmlValue(temp, "status");
				result=turnSuccess+","+turnstatus+","+turnInfo;
			} catch (Exception e) {
				if(Kernel_trace) System.out.println("checkAuthorize-->"+e.toString());
				if(Kernel_trace) alert("checkAuthorize-->"+e.toString());
			}
		}
		return result;
	}
    /**
     * Public and mutable, and read by the constructor and every catch block here; setKernel_trace
     * changes it for all instances.
     */
    public  static boolean Kernel_trace=true;
	/************************************************************************
	 * Method Comment: 
	 * alert hook, does nothing.
	 ************************************************************************/
	public static void alert(String info) {

	}

	/**
	 * Reads the TSI slot of syncDara, which is null until some code stores a value there.
	 */
	protected static String getTsi() {
		return syncDara[syncDara_tsi];
	}
	
	/**
	 * Parses the Uc_Community entry as a decimal int, and throws NumberFormatException if the
	 * entry is null or not numeric.
	 */
	public static int getCommunitySetting()
	{
		return Integer.parseInt(igbUcData[Uc_Community]);
	}
	
	public static String getUC_Local()
	{
		return igbUcData[Uc_Local];
	}
	
	public static String getUc_Local_Data_Country()
	{
		return Uc_Local_Data[Uc_Local_Country];
	}
	
	public static String getUc_Local_Data_OP()
	{
		return Uc_Local_Data[Uc_Local_OP];
	}
	
	public static String getUc_Local_Data_Sid()
	{
		return Uc_Local_Data[Uc_Local_Sid];
	}
	
	public static String getUc_Local_Data_Mode()
	{
		return Uc_Local_Data[Uc_Local_Mode];
	}

	/**
	 * Applies the same parsing rule as getCommunitySetting, to the Uc_Free entry.
	 */
	public static int getFreeUrl()
	{
		return Integer.parseInt(igbUcData[Uc_Free]);
	}
	
	public static void  setKernel_trace(boolean value)
	{
		Kernel_trace =value;
	}
}
