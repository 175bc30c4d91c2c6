/*
 * Names indices 0 to 9 for the shared ten-slot syncData array, whose reference is final but whose
 * slots are writable.
 */
package billing;

public interface BillingUserData 
{
	public final static int 
		syncData_length=0,
		syncData_count	=1,
		syncData_tsi=2,
		syncData_msisdn=3,
		syncData_uid	=4,
		syncData_opid	=5,
		syncData_qid	=6,
		syncData_qname  =7,
		syncData_wellcome=8,
		syncData_QmeDataCode=9;


	public static String[] 	syncData=new String[10];

}
