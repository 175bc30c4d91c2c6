/*
 * Reads asset files through the shared AssetManager, undoes a byte-wise key subtraction, and
 * splits the text into lines to give configuration values or to fill SMSAutoSender.rateTable. It
 * also fetches HTTP responses with the Apache client, following 302 redirects and capping the body
 * at a byte limit, then turns the bytes into a string in a chosen charset. ut_assets must be set
 * before any asset read. The decrypted length passes from GetDecryptData to its callers through
 * the static StreamDataLength, so each caller reads it right after the call that set it. String
 * helpers cover tokenizing, zero padding and form URL encoding and decoding.
 */
package ut;

import android.content.res.AssetManager;
import android.util.Log;

import billing.IGBKernel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

import ms.SMSAutoSender;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utilities {
	/**
	 * Default body buffer size for the HTTP helpers; longer responses are cut at this many bytes.
	 */
	private final static int MAX_PACKET_LEN = 2048;
	/**
	 * Bytes requested per read call, so the body loops read one byte at a time.
	 */
	private final static int DATA_READ_LENGTH = 1;

	public static AssetManager ut_assets = null;
	public static boolean alert_pass = false;
	public static int choice_selet;
	/**
	 * Byte count from the last GetDecryptData read; callers use it as the length when building a
	 * String from the returned bytes.
	 */
	private static int StreamDataLength = 0;
	/**
	 * Per-line rate index, filled by GetSnsData only when cityCode is 1.
	 */
	private static int[] snsratearrary = null;

	static class STATUS {
		public static final int WAIT = 0;
		public static final int OK = 1;
		public static final int CANCEL = 2;
		private static int CHOICE_CANCEL_INDEX = 0;
		private static int CHOICE_OK_INDEX = 1;
	}

	public static void sleep(long length) {
		try {
			Thread.sleep(length);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Splits on every delimiter and keeps empty pieces: "a,,b" with ',' gives {"a","","b"}, and a
	 * trailing delimiter yields a final "". Null or empty input returns null, not an empty array.
	 */
	public static final String[] stringTokenize(String str, char delimiter) {
		String strEntry;
		String[] Result;
		int i;
		Vector vc;
		int idx = 0;
		if (str == null || str.length() == 0) {
			return null;
		}
		vc = new Vector();
		while (idx != -1) {
			i = str.indexOf(delimiter, idx);
			if (i == -1) {
				strEntry = str.substring(idx);
				idx = -1;
			} else {
				strEntry = str.substring(idx, i);
				idx = i + 1;
			}
			vc.addElement(strEntry);
		}
		Result = new String[vc.size()];
		for (i = 0; i < vc.size(); i++) {
			Result[i] = (String) vc.elementAt(i);
		}
		return Result;
	}

	/**
	 * Left-pads the decimal form with zeros up to iLen: (7, 3) gives "007". Numbers already iLen
	 * long or longer come back unchanged, and for a negative number the zeros go before the sign,
	 * so (-5, 4) gives "00-5".
	 */
	public static String TurnStrNumber(int num, int iLen) {
		String str = num + "";
		String srt = "";
		int temp = 0;
		if (str.length() < iLen) {
			temp = iLen - str.length();
			for (int i = 0; i < temp; i++) {
				srt += "0";
			}
			str = srt + "" + str;
			return str;
		} else {
			return str;
		}
	}

	/**
	 * Subtracts the key cyclically from each byte, wrapping modulo 256, so result[n] = data[n] -
	 * key[n % key.length]. Full key passes run first, then the leftover prefix of the key. An
	 * empty key makes the division throw ArithmeticException.
	 */
	protected static byte[] decrypt(byte[] key, byte[] data) {
		int i;
		int j;
		int k;
		if (key == null || data == null) {
			throw new IllegalArgumentException();
		}
		k = 0;
		byte[] result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		for (i = 0; i < data.length / key.length; i++) {
			for (j = 0; j < key.length; j++) {
				result[k++] -= key[j];
			}
		}
		for (i = 0; i < data.length % key.length; i++) {
			result[k++] -= key[i];
		}
		return result;
	}

	/**
	 * Reads the whole asset fileName, then tries to decrypt it with the asset keyName. If the key
	 * cannot be opened or read, the raw bytes are returned instead. If the data asset itself fails
	 * to open, the result stays null.
	 */
	protected static byte[] GetDecryptData(String fileName, String keyName) {
		DataInputStream in = null;
		byte[] result = null;
		byte[] header = null;
		DataInputStream key_in = null;
		boolean Dodecrypt = true;
		int size = 0;

		try {
			in = openDataInputStream(fileName);

			// The buffer is sized from available() and filled by a single read; size is the count
			// that read returned.
			header = new byte[in.available()];
			size = in.read(header);

			result = new byte[size];
			try {
			key_in = openDataInputStream(keyName);
			byte[] Key_data = new byte[key_in.available()];
			key_in.read(Key_data);

			// decrypt returns a new array of header's length, which replaces the size-length array
			// made above.
			result = decrypt(Key_data, header);
			} catch (Exception ex) {
				Dodecrypt = false;
				Log.i("UT-", "Get key error: keyname=" + keyName
						+ "Exception=" + ex.toString());
			}
			SetStreamDataLength(size);
		} catch (Exception e) {
		} catch (Throwable err) {
		}
		if (in != null) {
			try {
				in.close();
				key_in.close();
			} catch (Exception e) {
			}
		}
		// When the key failed, the undecrypted bytes are the result.
		if (!Dodecrypt) {
			result = header;
		}
		return result;
	}

	private static int GetStreamDataLength() {
		return StreamDataLength;
	}

	/**
	 * Any failure, including ut_assets still being null, is logged and yields null rather than an
	 * exception, so callers must check the result.
	 */
	public static DataInputStream openDataInputStream(String key)
			throws IOException {
		Log.i("UT-openDataInputStream", "key=" + key + ":ut_assets="
				+ ut_assets);
		DataInputStream assturent = null;
		try {
			assturent = new DataInputStream(ut_assets.open(key));
		} catch (Exception xx) {
			Log.i("UT-openDataInputStream", "err=" + xx.toString());
		}
		return assturent;
	}

	private static void SetStreamDataLength(int value) {
		StreamDataLength = value;
	}

	/**
	 * Reads count "name=value" lines from the decrypted asset. Each entry is the text after the
	 * first '=' with the line's last character dropped, so "a=12\r" gives "12". A missing line
	 * ends the loop and leaves the remaining slots null.
	 */
	public static String[] GetFileData(String fileName, int count) {
		String[] result = new String[count];
		byte[] New_Data = GetDecryptData(fileName, "key");

		String str[] = stringTokenize(new String(New_Data, 0,
				GetStreamDataLength()), '\n');

		for (int i = 0; i < count; i++) {
			try {
				result[i] = str[i].substring(str[i].indexOf("=") + 1,
						str[i].length() - 1);
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "result[" + i + "]=" + result[i]);
				}
			} catch (Exception e) {
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "parameters " + fileName + " Error Exception="
							+ e.toString());
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Resets the table and delegates to GetSnsData(cityCode); itemCount and costArray are not
	 * read.
	 */
	protected static void GetSnsData(int itemCount, int[] costArray, int cityCode) {
		SMSAutoSender.rateTable = new Hashtable();
		GetSnsData(cityCode);
	}
	public static int[] getsnsratearrary()
	{
		return snsratearrary;
	}

	/**
	 * Parses the decrypted "sns" asset. Lines before the first line containing "gitem" are rate
	 * lines, stored under "rate-" plus the key after its first character, so "r3=abc" becomes
	 * "rate-3". Later lines are stored under "gameitem" plus the key from its sixth character, so
	 * "gitem5=x" becomes "gameitem5". Any exception ends parsing silently and keeps the entries
	 * added so far.
	 */
	public static void GetSnsData(int cityCode) {
		
		SMSAutoSender.rateTable = new Hashtable();
		int tempindex = -1;
		try {
			byte[] New_Data = GetDecryptData("sns", "key");
			String str[] = stringTokenize(new String(New_Data, 0,
					GetStreamDataLength()), '\n');
			// If no line contains "gitem", ItemIndex stays 0, no rate lines are read, and every
			// line goes through the gameitem loop.
			int ItemIndex = 0;
			for (int i = 0; i < str.length; i++) {
				tempindex = str[i].indexOf("gitem");
				if (tempindex != -1) {
					ItemIndex = i;
					break;
				}
			}
			
			snsratearrary = new int[ItemIndex];
			for (int i = 0; i < ItemIndex; i++) {
				// For cityCode 1, each line is tested against "r0=" through "r99=". A match stores
				// the entry and records j, so "r12=..." stores "rate-12" and sets the slot to 12.
				// A line with no match leaves its slot at 0.
				if (cityCode == 1) {
					for (int j = 0; j < 100; j++) {
						try {
							if (str[i].indexOf("r" + j + "=") != -1) {
								// trim strips surrounding whitespace from the value, such as a
								// trailing carriage return.
								SMSAutoSender.rateTable.put("rate-"
										+ str[i].substring(1, str[i]
												.indexOf("=")), new String(str[i].substring(str[i].indexOf("=") + 1, str[i].length()).trim()));
								snsratearrary[i] = j;
							}
						} catch (Exception e) {
							if (IGBKernel.Kernel_trace) {
								Log.i("UT-", "第" + i + "行rate-" + j + "不存在");
							}
						}
					}
				}
				else
					SMSAutoSender.rateTable.put(
							"rate-" + str[i].substring(1, str[i].indexOf("=")),
							new String(str[i].substring(str[i].indexOf("=") + 1, str[i].length())
									.trim()));
			}
			// Every line from the first "gitem" line to the end becomes a gameitem entry;
			// substring(5, ...) skips the five-character prefix.
			for (int i = ItemIndex; i < str.length; i++)
				SMSAutoSender.rateTable.put("gameitem"
						+ str[i].substring(5, str[i].indexOf("=")), new String(str[i].substring(str[i].indexOf("=") + 1, str[i].length()).trim()));
		} catch (Exception e) {
			
		}
		if (IGBKernel.Kernel_trace) {
			Log.i("UT-", "SMSAutoSender.rateTable="
					+ SMSAutoSender.rateTable.toString());
		}
	}
	/**
	 * Sends a GET when mode is 0 and a POST otherwise, with no request body; for a POST the query
	 * string is only logged. A 302 recurses on the Location header through the three-argument
	 * overload, which uses MAX_PACKET_LEN instead of datalength. Any code other than 200 or 302,
	 * and any exception, gives null.
	 */
	public static byte[] executeHttpRequestB(String url, int mode,
			int encode, int datalength) {
		byte[] temp = null;
		byte[] data = null;
		int rc;
		HttpResponse response = null;
		InputStream is = null;
		Log.i("UT-", "executeHttpRequestB url=" + url);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			if (mode == 0) {
				Log.i("UT-", "HttpGet");
				HttpGet httpGet = new HttpGet(url);
				Log.i("UT-", "HttpGet001");
				response = client.execute(httpGet);
				Log.i("UT-", "HttpGet002");
			} else {
				Log.i("UT-", "HttpPost");
				HttpPost httpPost = new HttpPost(url);
				response = client.execute(httpPost);

				byte[] AAtemp = url.substring(url.indexOf("?") + 1).getBytes();
				for (int i = 0; i < AAtemp.length; i++) {
					Log.i("UT-", "AAtemp[" + i + "]=" + AAtemp[i]);
				}
			}
			Log.i("UT-", "step2");
			rc = response.getStatusLine().getStatusCode();
			Log.i("UT-", "-->rc=" + rc);
			if (rc != HttpURLConnection.HTTP_OK
					&& rc != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new IOException("HTTP response code: " + rc);
			} else if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
				Header Msgheader = response.getFirstHeader("location");
				String reallyurl = Msgheader.getValue();
				return executeHttpRequestB(reallyurl, mode, encode);

			}
			HttpEntity responseEntity = response.getEntity();
			is = responseEntity.getContent();
			data = new byte[datalength];
			int total = 0;
			int length = 0;

			// read until the stream ends or the buffer is full
			do {
				// read returns -1 at end of stream, which stops the loop; a full buffer also stops
				// it, so longer bodies are cut to datalength bytes.
				length = is.read(data, total, DATA_READ_LENGTH);
				if (length > 0) {
					total += length;
				}
			} while (length > 0 && total != data.length);
			length = total;
			
			// Copies only the bytes received, so 300 bytes in a 2048 buffer give a 300-byte array.
			byte[] ddata = new byte[length];
			System.arraycopy(data, 0, ddata, 0, length);

			temp = ddata;
			ddata = null;

		} catch (Exception ex) {
			Log.i("UT-", "ex=" + ex.toString());
			temp = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// Shutting down the connection manager releases the client's connections; it is done
			// only when a response arrived.
			if (response != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		}
		return temp;
	}

	public static byte[] executeHttpRequestB(String url, int mode, int encode) {
		return executeHttpRequestB(url, mode, encode, MAX_PACKET_LEN);
	}

	/**
	 * Uses the same status, redirect and read logic as executeHttpRequestB but always sends a
	 * POST; servername and proxykey are only passed along on a redirect.
	 */
	public static byte[] executeHttpRequestpoxy(String url, String servername,
			String proxykey, int encode, int datalength) {
		byte[] temp = null;
		byte[] data = null;
		int rc;
		HttpResponse response = null;
		InputStream is = null;

		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			response = client.execute(httpPost);
			byte[] AAtemp = url.getBytes();
			for (int i = 0; i < AAtemp.length; i++) {
				Log.i("UT-", "AAtemp[" + i + "]=" + AAtemp[i]);
			}
			rc = response.getStatusLine().getStatusCode();
			if (rc != HttpURLConnection.HTTP_OK
					&& rc != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new IOException("HTTP response code: " + rc);
			} else if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {
				Header Msgheader = response.getFirstHeader("location");

				String reallyurl = Msgheader.getValue();
				return executeHttpRequestpoxy(reallyurl, servername, proxykey,
						encode);
			}
			HttpEntity responseEntity = response.getEntity();

			is = responseEntity.getContent();

			data = new byte[datalength];
			int total = 0;
			int length = 0;

			do {
				length = is.read(data, total, DATA_READ_LENGTH);

				if (length > 0) {
					total += length;
				}
			} while (length > 0 && total != data.length);
			length = total;

			byte[] ddata = new byte[length];
			System.arraycopy(data, 0, ddata, 0, length);

			temp = ddata;
			ddata = null;
		} catch (Exception ex) {
			temp = null;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (response != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}
		}
		return temp;
	}

	public static byte[] executeHttpRequestpoxy(String url, String servername,
			String proxykey, int encode) {
		return executeHttpRequestpoxy(url, servername, proxykey, encode,
				MAX_PACKET_LEN);
	}

	public static String executeHttpRequest(String url, int mode, int encode) {
		return executeHttpRequest(url, mode, null, null, encode, MAX_PACKET_LEN);
	}
	public static String executeHttpRequest(String url, int mode, int encode, int datalength) {
		return executeHttpRequest(url, mode, null, null, encode, datalength);
	}
	
	public static String executeHttpRequest(String url, int mode,
			String servername, String proxykey, int encode) {
		return executeHttpRequest(url, mode, servername, proxykey, encode,
				MAX_PACKET_LEN);
	}

	/**
	 * A non-null servername picks the proxy variant, and mode is then not used. The encode value
	 * selects the charset: 0 default, 1 UTF-8, 2 BIG5, 3 ISO-8859-1, and any other value the
	 * charset named by the "microedition.encoding" property. If that property is unset, the
	 * constructor throws and the result is "-1". Null or empty data gives null, and any decoding
	 * failure gives "-1".
	 */
	public static String executeHttpRequest(String url, int mode,
			String servername, String proxykey, int encode, int datalength) {
		byte[] data = null;
		String result = null;

		if (servername != null) {
			data = executeHttpRequestpoxy(url, servername, proxykey, encode,
					datalength);
		} else {
			data = executeHttpRequestB(url, mode, encode, datalength);
		}

		if (data != null && data.length != 0) {
			int length = data.length;

			try {
				switch (encode) {
				case 0:
					result = new String(data, 0, length);
					break;
				case 1:
					result = new String(data, 0, length, "UTF-8");
					break;
				case 2:
					result = new String(data, 0, length, "BIG5");
					break;
				case 3:
					result = new String(data, 0, length, "ISO8859_1");
					break;
				default:
					result = new String(data, 0, length, System
							.getProperty("microedition.encoding"));
					break;
				}
				Log.i("UT-", "-->result=" + result);
			} catch (Exception e) {
				result = "-1";
			}
		}
		return result;
	}

	/**
	 * Keeps letters, digits and ". - * _", turns space into '+', and writes every other char as
	 * %XX.
	 */
	private static String URLencode(String s) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (((('0' <= ch) && (ch <= '9')) || (('a' <= ch) && (ch <= 'z'))
					|| (('A' <= ch) && (ch <= 'Z')) || (ch == '.') || (ch == '-')
					|| (ch == '*') || (ch == '_'))) {
				result.append(ch);
			} else {
				if (ch == ' ') {
					result.append('+');
				} else {
					// The shift round trip keeps only the low 8 bits of ch, so '~' gives "%7E" and
					// U+00E9 gives "%E9".
					ch = (char) (((((char) (ch << 8)) >>> 8)));
					int b = ch;
					result.append('%');
					// Pads to two hex digits, so '\n' (10) gives "%0A".
					if (b < 16) {
						result.append('0');
					}
					result.append(Integer.toHexString(b).toUpperCase());
				}
			}
		}
		return result.toString();
	}

	/**
	 * writeUTF writes a two-byte big-endian length and then modified UTF-8, so "ab" gives {0, 2,
	 * 'a', 'b'}.
	 */
	public static byte[] getUTF8Bytes(String s) {
		byte[] bs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(s);
			bs = baos.toByteArray();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			bs = "SHIT".getBytes();
		} finally {
			try {
				dos.close();
				baos.close();
			} catch (IOException ioe) {
			}
		}
		return bs;
	}

	/**
	 * Each char becomes a URL-encoded HTML numeric entity: 'A' gives "%26%2365%3B", which is
	 * "&#65;" once decoded.
	 */
	public static String doUNCode(String s) {
		StringBuffer stringbuffer = new StringBuffer(s.length());
		int i;
		for (i = 0; i < s.length(); i++) {
			int j = s.charAt(i);
			stringbuffer.append("%26%23");
			// This is the decimal value of one UTF-16 unit, so a surrogate pair becomes two
			// entities.
			stringbuffer.append(String.valueOf(j));
			stringbuffer.append("%3B");
		}

		return stringbuffer.toString();
	}

	/**
	 * Chars accepted by dontNeedEncoding are copied, with space (32) turned into '+' (43). Every
	 * other char is converted to bytes in enc, or in the default charset if enc fails, and each
	 * byte is written as uppercase %HH, so "é" in UTF-8 gives "%C3%A9".
	 */
	public static String dojaURLEncode(String s, String enc) {
		StringBuffer stringbuffer = new StringBuffer(s.length());
		int i;
		for (i = 0; i < s.length(); i++) {
			int j;
			if (dontNeedEncoding(j = s.charAt(i))) {
				if (j == 32) {
					j = 43;
				}
				stringbuffer.append((char) j);
			} else {
				byte bytes[];
				try {
					bytes = s.substring(i, i + 1).getBytes(enc);
				}// if the given encoding fails, convert to default encoding
				catch (Exception e0) {
					bytes = s.substring(i, i + 1).getBytes();
				}

				for (int k = 0; k < bytes.length; k++) {
					stringbuffer.append('%');
					// >> sign-extends negative bytes, and & 0xf keeps only the high nibble: 0xC3
					// gives 12, written as 'C' (12 + 65 - 10).
					int l = bytes[k] >> 4 & 0xf;
					char c;
					if (l < 10) {
						c = (char) (l + 48);
					} else {
						c = (char) (l + 65 - 10);
					}
					stringbuffer.append(c);
					l = bytes[k] & 0xf;
					if (l < 10) {
						c = (char) (l + 48);
					} else {
						c = (char) (l + 65 - 10);
					}
					stringbuffer.append(c);
				}

			}
		}

		return stringbuffer.toString();
	}

	/**
	 * Accepts ASCII letters, digits, space, '-', '_', '.' and '*'.
	 */
	static boolean dontNeedEncoding(int i) {
		return i >= 97 && i <= 122 || i >= 65 && i <= 90 || i >= 48 && i <= 57
				|| i == 32 || i == 45 || i == 95 || i == 46 || i == 42;
	}

	/**
	 * Reverses form encoding: '+' becomes a space, "%HH" becomes one byte, and printable ASCII
	 * passes through. The bytes are then decoded as enc, or in the default charset if enc is
	 * unsupported. Any other char, or a bad hex pair, throws IllegalArgumentException. A '%' fewer
	 * than two chars from the end throws StringIndexOutOfBoundsException from substring.
	 */
	public static String dojaURLDecode(String s, String enc) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				bytearrayoutputstream.write(32);
				break;

			case '%':
				try {
					bytearrayoutputstream.write(Integer.parseInt(s.substring(
							i + 1, i + 3), 16));
					i += 2;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(
							"String is not x-www-form-urlencoded");
				}
				break;

			default:
				if (c < ' ' || c > '~')
					throw new IllegalArgumentException(
							"String is not x-www-form-urlencoded");
				bytearrayoutputstream.write(c);
				break;
			}
		}

		String decoded;
		try {
			decoded = new String(bytearrayoutputstream.toByteArray(), enc);
		} catch (IOException ioexception) {
			decoded = new String(bytearrayoutputstream.toByteArray());
		}
		return decoded;
	}

}
