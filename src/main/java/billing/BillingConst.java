/*
 * Shared constants for the billing package: integer color values written as six hex digits for
 * frames, titles, and held, open, chosen, viewed, evaluation and void items and their text, plus
 * dialog strings stored as Unicode escapes.
 */
package billing;

public class BillingConst 
{
	public final static int ItemFrame		= 0x9f9f9f;
         
         public final static int WHITE=0xffffff;
         public final static int BLACK=0x000000;
         public final static int TitleItemColor=0x353535;
         public final static int TitleStrColor=0x9f9f9f;
         public final static int HoldItemColor=0x979797;
         public final static int HoldStrColor=0x232323;
         public final static int OpenItemColor=0x0c1215;
         public final static int OpenStrColor=0xF8F8F8;
         public final static int ChooseItemColor=0xFF9A07;
         public final static int ViewItemColor=0x9ac80d;
         public final static int ViewStrColor=0xFFFFFF;
         public final static int EvaluationColor=0x7cb600;
         /**
          * Word, ViewStrColor and OpenStrColor-style white text share the value of WHITE, while
          * Behind and JQC_behind equal BLACK, so changing WHITE or BLACK does not change these.
          */
         public final static int Word=0xFFFFFF  ;
         public final static int Behind=0x0;
         public final static int BehindStrColor=0x353535;
         public final static int BehindItemColor=0xe1e1e1;
         public final static int VoidItemColor= 0x353535;   
         public final static int VoidStrColor= 0x9f9f9f;
         
         public final static int JQC_behind=0x0;
         public final static int JQC_Word=0xFFFFFF;
         public static final String STR_CONFIRM = "\u78ba\u8a8d";
         public static final String STR_OK = "\u78ba\u5b9a";
         public static final String STR_NO = "\u53d6\u6d88";
         public static final String STR_INFO = "\u8a0a\u606f";
         /**
          * STR_EMPTY is the zero-length string, so a blank dialog message needs no literal.
          */
         public static final String STR_EMPTY = "";
         public static final String STR_RECORD_STORE_FULL_EXCEPTION="\u5132\u5b58\u7a7a\u9593\u5df2\u6eff";
}
